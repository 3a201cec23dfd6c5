/*
 * Resolves an ActivityCallbacks from Koin each time it is invoked. It looks in the component's own
 * scope when the component is a KoinScopeComponent, and otherwise in the root scope. The stored
 * qualifier and parameters are passed straight to scope.get.
 */
package com.oplus.filemanager.category.audiovideo.ui

import app.activity.ActivityCallbacks
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class CheckPermissionInjectFactory(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> ActivityCallbacks? {
    override fun invoke(): ActivityCallbacks? {
        val scope = if (component is KoinScopeComponent) {
            component.scope
        } else {
            component.getKoin().scopeRegistry.rootScope
        }
        return scope.get(ActivityCallbacks::class, qualifier, parameters)
    }
}
