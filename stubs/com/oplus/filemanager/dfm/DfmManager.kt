// Stands in for the distributed file manager (DFM) service connection, which can't be had:
// no remote device is ever connected, so nothing is available, mounted or listed.
package com.oplus.filemanager.dfm

import android.content.Context
import android.os.Bundle
import dfm.DfmCallback
import dfmlistener.DfmDisconnectListener
import dfmlistener.DfmFileChangeListener
import dfmlistener.RemoteFileReadListener
import java.util.concurrent.atomic.AtomicBoolean
import java.util.function.BiConsumer
import java.util.function.Consumer

object DfmManager {
    /** State 0: the device has no DFM support. */
    private const val STATE_NOT_SUPPORTED = 0

    private val fileReady = AtomicBoolean(false)

    var currentPath: String? = null

    @JvmStatic fun init(context: Context, needInit: Boolean) {}
    @JvmStatic fun exit() {}
    @JvmStatic fun getDfmManagerState(): Int = STATE_NOT_SUPPORTED
    @JvmStatic fun isDfmAvailable(): Boolean = false
    @JvmStatic fun isAvailable(): Boolean = false
    @JvmStatic fun isDeviceConnected(): Boolean = false
    @JvmStatic fun isSupportDfmSearch(): Boolean = false
    @JvmStatic fun isPeerSupportDmp(): Boolean = false
    @JvmStatic fun getFileReady(): AtomicBoolean = fileReady
    @JvmStatic fun openP2pConnectAndWaitDFSReady(wait: Boolean): Boolean = false
    @JvmStatic fun refreshConnection() {}
    @JvmStatic fun checkDfsState() {}
    @JvmStatic fun confirmConflict() {}

    @JvmStatic fun getConnectedDevice(): Bundle? = null
    @JvmStatic fun getDeviceInfo(): Bundle? = null
    @JvmStatic fun getDeviceBundle(): Bundle? = null
    @JvmStatic fun getDfsDevice(consumer: Consumer<Boolean>): Bundle? = null
    @JvmStatic fun getDeviceName(): String? = null
    @JvmStatic fun getDfmDeviceName(): String? = null
    @JvmStatic fun getConnectedDeviceName(): String? = null
    @JvmStatic fun getMountPath(): String? = null
    @JvmStatic fun getDfmPath(): String? = null
    @JvmStatic fun getDfsPath(): String? = null
    @JvmStatic fun getDfmRootPath(): String? = null
    @JvmStatic fun getDfsRootPath(): String? = null
    @JvmStatic fun getDfmDeviceRootPath(): String? = null
    @JvmStatic fun getTotalSize(): Long = 0L
    @JvmStatic fun getAvailableSize(): Long = 0L
    @JvmStatic fun listFileNames(path: String): Array<String>? = null

    @JvmStatic fun register(callback: DfmCallback) {}
    @JvmStatic fun unregister(callback: DfmCallback) {}
    @JvmStatic fun registerDfmStateCallback(callback: DfmCallback) {}
    @JvmStatic fun unregisterDfmStateCallback(callback: DfmCallback?) {}
    @JvmStatic fun registerListener(listener: BiConsumer<Int, Int>) {}
    @JvmStatic fun unregisterListener(listener: BiConsumer<Int, Int>) {}
    @JvmStatic fun registerDfmFileChangeListener(listener: DfmFileChangeListener) {}
    @JvmStatic fun unregisterDfmFileChangeListener(listener: DfmFileChangeListener) {}
    @JvmStatic fun registerRemoteFileReadListener(listener: RemoteFileReadListener?) {}
    @JvmStatic fun registerDfmDisconnectListener(listener: DfmDisconnectListener?) {}
}
