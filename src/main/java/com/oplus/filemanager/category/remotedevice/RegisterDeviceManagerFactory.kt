/*
 * Produces a DeviceManager on demand by asking Koin. A KoinScopeComponent supplies its own scope,
 * and any other component falls back to its Koin root scope. The qualifier and parameter supplier
 * are passed through untouched.
 */
package com.oplus.filemanager.category.remotedevice

import remotedevice.DeviceManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class RegisterDeviceManagerFactory(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<DeviceManager?> {
    override operator fun invoke(): DeviceManager? {
        val scope =
            (if (component is KoinScopeComponent) (component as KoinScopeComponent).scope else component.getKoin().scopeRegistry.rootScope)
        return scope.get(DeviceManager::class, qualifier, parameters)
    }
}
