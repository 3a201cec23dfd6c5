/*
 * Returns a DeviceManager resolved by Koin at call time. It uses the scope of a scoped component,
 * or the root scope for a plain KoinComponent. The qualifier and lazy parameters are handed to the
 * lookup exactly as stored.
 */
package com.oplus.filemanager.category.remotedevice

import remotedevice.DeviceManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class ShowConnectableDeviceManagerFactory(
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
