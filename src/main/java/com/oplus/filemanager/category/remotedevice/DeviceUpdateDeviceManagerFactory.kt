/*
 * Resolves a DeviceManager from Koin each time it is invoked. It uses the component's own scope
 * when the component is a KoinScopeComponent, and the root scope of its Koin otherwise. The
 * qualifier and the lazy parameters go to Koin unchanged, so the Koin definition decides which
 * instance is returned.
 */
package com.oplus.filemanager.category.remotedevice

import remotedevice.DeviceManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class DeviceUpdateDeviceManagerFactory(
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
