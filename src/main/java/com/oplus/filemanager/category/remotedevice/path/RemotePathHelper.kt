/*
 * Handles paths for a remote device's virtual root. It reports itself as a virtual root that can't
 * be navigated, with no storage volumes and no internal, SD card or DFM paths. The device name and
 * remote root come from the DeviceManager that Injector supplies. getParentPath trims the last
 * segment unless the path is a root.
 */
package com.oplus.filemanager.category.remotedevice.path

import app.fileops.path.FilePathHelper
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import remotedevice.DeviceManager
import java.io.File

/**
 * RemotePathHelper
 *
 * @description 远程设备虚拟RootPath的路径处理
 */
class RemotePathHelper(currentPath: String) : FilePathHelper(currentPath) {

    /**
     * Fixed answer: paths under this helper are never reported as navigable.
     */
    override fun isNavigable(): Boolean {
        return false
    }

    override fun getStorageVolumes(): List<String>? {
        return null
    }

    companion object {
        private const val TAG = "RemotePathHelper"
    }

    override fun isVirtualRoot(): Boolean {
        return true
    }

    override fun isInternalRootPath(path: String): Boolean {
        return false
    }

    override fun isSdcardRootPath(path: String): Boolean {
        return false
    }

    /**
     * Null when no DeviceManager is injected or no device is connected.
     */
    fun getRemoteMacDeviceName(): String? {
        return Injector.injectFactory<DeviceManager>()?.getConnectedDevice()?.deviceName
    }

    /**
     * Cuts at the last separator: "abc/def/x" gives "abc/def". A path with no separator
     * comes back unchanged, and so does a root path.
     */
    override fun getParentPath(path: String): String {
        if (isRootPath(path)) {
            FileManagerLog.debugWithTag(
                TAG,
                "getParentPath path $path, is RootPath return"
            )
            return path
        }
        val indexOf = path.lastIndexOf(File.separator)
        val result = if (indexOf != -1) path.substring(0, indexOf) else path
        FileManagerLog.debugWithTag(
            TAG,
            "getParentPath path $path, currentPath $currentPath, result $result"
        )
        return result
    }

    override fun getSdcardRootPath(): String? {
        return null
    }

    override fun getDfmPath(): String? {
        return null
    }

    override fun getInternalRootPath(): String? {
        return null
    }

    override fun getDfmDeviceName(): String? {
        return null
    }

    /**
     * Gives the fixed "/remote_mac" root only while DeviceManager reports a connected device,
     * otherwise null.
     */
    override fun getRemoteMacPath(): String? {
        return Injector.injectFactory<DeviceManager>()?.getConnectedDevice()?.let {
            "/remote_mac"
        }
    }

    /**
     * Set from the constructor argument; in this class it is read only by the log in
     * getParentPath.
     */
    private var currentPath: String = currentPath
}
