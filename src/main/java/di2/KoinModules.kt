/*
 * Declares one Koin module that binds RemoteDeviceManager to the RemoteDeviceManagerImpl object,
 * built eagerly when Koin starts.
 */
package di2

import app.remote.RemoteDeviceManager
import remotedevice.RemoteDeviceManagerImpl
import org.koin.core.module.Module
import org.koin.dsl.module

object KoinModules {
    val module: Module = module {
        single<RemoteDeviceManager>(createdAtStart = true) { RemoteDeviceManagerImpl }
    }
}
