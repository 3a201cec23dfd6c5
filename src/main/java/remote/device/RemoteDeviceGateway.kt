/*
 * Forwards remote-device calls to one of two back ends, MockRomoteDeviceManager or
 * RemoteDeviceManager, chosen per call by mockEnabled. Arguments and callbacks pass through
 * unchanged. Several methods map to back-end calls with other names, so the interface name does
 * not tell which RemoteDeviceManager method runs. loginDevice, getDeviceCode and isSameAccount
 * skip the flag and always use RemoteDeviceManager. The flag is read on each call rather than
 * once, so an init or a listener registered under one setting is seen only by that back end.
 */
package remote.device

import android.app.Activity
import android.content.Context
import com.oplus.filemanager.remotedevice.mock.MockRomoteDeviceManager
import remotedevice.DeviceManager
import remotedevice.DeviceStatusListener
import remotedevice.DownloadCallback
import remotedevice.FileListConsumer
import remotedevice.OperationCallback
import remotedevice.RootPath
import remote.device2.TransferTask
import remote.device2.RemoteDeviceInfo

object RemoteDeviceGateway : DeviceManager {
    /**
     * Each branching method reads this at call time; when it is false, calls go to
     * RemoteDeviceManager.
     */
    private var mockEnabled = false

    override fun initialize(context: Context) {
        if (mockEnabled) {
            MockRomoteDeviceManager.initialize(context)
        } else {
            RemoteDeviceManager.init(context)
        }
    }

    override fun startInstructionActivity(activity: Activity) {
        if (mockEnabled) {
            MockRomoteDeviceManager.startInstructionActivity(activity)
            return
        }
        RemoteDeviceManager.startInstructionActivity(activity)
    }

    override fun jumpPasswordPage(context: Context, deviceId: String?) {
        if (mockEnabled) {
            MockRomoteDeviceManager.jumpPasswordPage(context, deviceId)
        } else {
            RemoteDeviceManager.jumpToPasswordPage(context, deviceId)
        }
    }

    /**
     * Results come back through the callback rather than a return value.
     */
    override fun queryDeviceList(callback: (List<RemoteDeviceInfo>) -> Unit) {
        if (mockEnabled) {
            MockRomoteDeviceManager.queryDeviceList(callback)
        } else {
            RemoteDeviceManager.queryDeviceList(callback)
        }
    }

    override fun loginDevice(deviceId: String, passwd: String, callback: (Int) -> Unit) {
        // There is no mock branch: the login always goes to RemoteDeviceManager's password
        // connection, even when mockEnabled is set.
        RemoteDeviceManager.connectDeviceWithPassword(deviceId, passwd, callback)
    }

    override fun getConnectedDevice(): RemoteDeviceInfo? {
        if (mockEnabled) {
            return MockRomoteDeviceManager.getConnectedDevice()
        }
        return RemoteDeviceManager.getCurrentLinkDeviceInfo()
    }

    override fun openDeviceDetail(activity: Activity, deviceId: String) {
        if (mockEnabled) {
            MockRomoteDeviceManager.openDeviceDetail(activity, deviceId)
            return
        }
        // Outside mock mode, opening a device's detail means connecting to it.
        RemoteDeviceManager.connectDevice(activity, deviceId)
    }

    override fun isDeviceConnected(deviceId: String): Boolean {
        if (mockEnabled) {
            return MockRomoteDeviceManager.isDeviceConnected(deviceId)
        }
        // The connection state here comes from whether the device's file channel is occupied.
        return RemoteDeviceManager.isFileChannelOccupied(deviceId)
    }

    fun getDeviceCode(deviceId: String): String? {
        // This has no mock branch and is not a DeviceManager override, so callers reach it through
        // this object directly.
        return RemoteDeviceManager.getDeviceCode(deviceId)
    }

    override fun pauseDownload(deviceId: String, handle: Int, listener: OperationCallback?) {
        if (mockEnabled) {
            MockRomoteDeviceManager.pauseDownload(deviceId, handle, listener)
            return
        }
        // Pause, cancel and continue map to sendCommandA, sendCommandB and sendCommandC in that
        // order. The handle and listener pass through unchanged.
        RemoteDeviceManager.sendCommandA(deviceId, handle, listener)
    }

    override fun cancelDownload(deviceId: String, handle: Int, listener: OperationCallback?) {
        if (mockEnabled) {
            MockRomoteDeviceManager.cancelDownload(deviceId, handle, listener)
            return
        }
        RemoteDeviceManager.sendCommandB(deviceId, handle, listener)
    }

    override fun continueDownload(deviceId: String, handle: Int, listener: OperationCallback?) {
        if (mockEnabled) {
            MockRomoteDeviceManager.continueDownload(deviceId, handle, listener)
            return
        }
        RemoteDeviceManager.sendCommandC(deviceId, handle, listener)
    }

    override fun isSameAccount(deviceId: String?): Boolean {
        // This also skips the mock branch, so account checks always query RemoteDeviceManager.
        return RemoteDeviceManager.isSameAccount(deviceId)
    }

    override fun addDeviceStatusListener(callback: DeviceStatusListener) {
        if (mockEnabled) {
            MockRomoteDeviceManager.addDeviceStatusListener(callback)
        } else {
            RemoteDeviceManager.addCallback(callback)
        }
    }

    override fun removeDeviceStatusListener(callback: DeviceStatusListener) {
        if (mockEnabled) {
            MockRomoteDeviceManager.removeDeviceStatusListener(callback)
        } else {
            RemoteDeviceManager.removeCallback(callback)
        }
    }

    override fun getRootDirInfo(deviceId: String?, forceRefresh: Boolean): RootPath {
        if (mockEnabled) {
            return MockRomoteDeviceManager.getRootDirInfo(deviceId, forceRefresh)
        }
        return RemoteDeviceManager.getUserPath(deviceId, forceRefresh)
    }

    /**
     * offset and limit pass through unchanged. Results arrive through the FileListConsumer, not as
     * a return value.
     */
    override fun getFileList(deviceId: String, dirpath: String, offset: Long, limit: Int, callback: FileListConsumer) {
        if (mockEnabled) {
            MockRomoteDeviceManager.getFileList(deviceId, dirpath, offset, limit, callback)
        } else {
            RemoteDeviceManager.getFileList(deviceId, dirpath, offset, limit, callback)
        }
    }

    override fun startDownload(
        deviceId: String,
        downloadFilePaths: List<String>,
        savePath: String,
        callback: DownloadCallback?
    ): Int {
        if (mockEnabled) {
            return MockRomoteDeviceManager.startDownload(deviceId, downloadFilePaths, savePath, callback)
        }
        return RemoteDeviceManager.downloadFiles(deviceId, downloadFilePaths, savePath, callback)
    }

    /**
     * Only the back end that the flag selects at this moment is destroyed; the other is left
     * alone.
     */
    override fun destroy() {
        if (mockEnabled) {
            MockRomoteDeviceManager.destroy()
        } else {
            RemoteDeviceManager.destroy()
        }
    }

    override fun disconnect() {
        if (mockEnabled) {
            MockRomoteDeviceManager.disconnect()
        } else {
            RemoteDeviceManager.disconnect()
        }
    }

    /**
     * Search maps to searchFiles. Both the list and its entries may be null, as the return type
     * allows.
     */
    override fun listRemoteFiles(deviceId: String, keyword: String?, currentPage: Int, pageSize: Int): List<TransferTask?>? {
        if (mockEnabled) {
            return MockRomoteDeviceManager.listRemoteFiles(deviceId, keyword, currentPage, pageSize)
        }
        return RemoteDeviceManager.searchFiles(deviceId, keyword, currentPage, pageSize)
    }
}
