/*
 * Looks up ActivityCallbacks through Koin on every call. Components with their own scope resolve
 * there, and all others resolve from the root scope. The qualifier and the deferred parameters
 * pass straight into Scope.get.
 */
package com.oplus.filemanager.category.remotedevice

import app.activity.ActivityCallbacks
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class PressBackActivityCallbacksFactory(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<ActivityCallbacks?> {
    override operator fun invoke(): ActivityCallbacks? {
        val scope =
            (if (component is KoinScopeComponent) (component as KoinScopeComponent).scope else component.getKoin().scopeRegistry.rootScope)
        return scope.get(ActivityCallbacks::class, qualifier, parameters)
    }
}
