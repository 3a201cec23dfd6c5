/*
 * Declares a Koin module that serves CategoryRemoteDeviceApi as the DownloadManager singleton and
 * RemoteDeviceGateway as the DeviceManager singleton.
 */
package app.remotedevice.di

import com.oplus.filemanager.category.remotedevice.CategoryRemoteDeviceApi
import download.DownloadManager
import org.koin.core.module.Module
import org.koin.dsl.module
import remote.device.RemoteDeviceGateway
import remotedevice.DeviceManager

object RemoteDeviceModule {

    val module: Module = module {
        single<DownloadManager> { CategoryRemoteDeviceApi }
        single<DeviceManager> { RemoteDeviceGateway }
    }
}
