/*
 * Connects a file-encryption controller to an external encryption service through a bound Android
 * service, and adapts that service's calls and progress listener to the controller's own
 * interfaces. A caller hands bindService a connector. If the service proxy is already held, the
 * connector gets the wrapper at once. Otherwise the connector waits in a field until
 * ServiceConnection2 stores the proxy and notifies it. Release unbinds and clears both fields, and
 * every disconnect-type callback clears them too.
 */
package com.oplus.encrypt

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.controller.FileEncryptController
import com.velvatra.common.utils.LogUtils
import com.coloros.encryption.EncyptionInterface
import com.coloros.encryption.IEncryptProgressListener
import com.oplus.filemanager.interfaze.privacy.CollectPrivacyUtils
import app.compat.FeatureCompat

class EncryptControllerS(activity: BaseVMActivity) : FileEncryptController(activity) {
    private var mEncryptService: EncyptionInterface? = null
    private var callback: FileEncryptController.ServiceConnector? = null
    /**
     * Created once and given to every connector, so all callers share one wrapper that reads the
     * host's current proxy on each call.
     */
    private val mFileManagerEncryptionInterface: FileManagerEncryptionInterface by lazy { FileManagerEncryptionInterface(this) }
    /**
     * One instance is kept for the object's whole life, because unbindService must receive the
     * same ServiceConnection object that bindService registered.
     */
    private val serviceConnection: ServiceConnection2 by lazy { ServiceConnection2(this) }

    override fun release() {
        unbindEncryptService()
    }

    /**
     * Only the latest waiting connector is kept: a second call before the connection completes
     * replaces the first, and the first is then never notified.
     */
    override fun bindService(callback: FileEncryptController.ServiceConnector) {
        if (mEncryptService != null) {
            callback.onConnected(mFileManagerEncryptionInterface)
        } else {
            LogUtils.debugWithTag("FileEncryptController", "runEncryptTask: EncryptService need rebind")
            this.callback = callback
            bindEncryptService()
        }
    }

    /**
     * Bind failures are only logged, so a stored connector stays waiting and is not told of the
     * failure.
     */
    fun bindEncryptService() {
        LogUtils.debugWithTag("FileEncryptController", "bindEncryptService")
        try {
            val intent = Intent().apply {
                action = "com.oplus.encryption.EncyptionService"
                `package` = "com.oplus.encryption"
            }
            CollectPrivacyUtils.collectPackage("com.oplus.encryption")
            // On SDK 34 and later the extra flag lets the bound service start activities while
            // bound, which the platform otherwise restricts.
            if (FeatureCompat.isSdk34OrLater()) {
                activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE or Context.BIND_ALLOW_ACTIVITY_STARTS)
            } else {
                activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
            }
        } catch (e: Exception) {
            LogUtils.debugWithTag("FileEncryptController", "bindService error: " + e.message)
        }
    }

    private fun unbindEncryptService() {
        LogUtils.debugWithTag("FileEncryptController", "unbindEncryptService")
        try {
            // If unbindService throws, for example when nothing is bound, the two fields below
            // keep their current values.
            activity.unbindService(serviceConnection)
            mEncryptService = null
            callback = null
        } catch (e: Exception) {
            LogUtils.debugWithTag("FileEncryptController", "unbindService error: " + e.message)
        }
    }

    private class FileManagerEncryptionInterface(private val host: EncryptControllerS) : FileEncryptController.EncryptService {
        override fun encryptFiles(filePaths: List<String>, encryptFlags: IntArray, dropFileSystem: Boolean, callback: FileEncryptController.EncryptCallback?): Int {
            // Returns the service's result, or 0 when no proxy is held; in that case the callback
            // receives nothing at all.
            return host.mEncryptService?.encryptFiles(filePaths, encryptFlags, dropFileSystem, object : IEncryptProgressListener.Stub() {
                // The callback's onFinished tells the start (the action shows its progress from 0).
                override fun onStart() {
                    callback?.onFinished()
                }

                override fun onProgress(progress: Int) {
                    callback?.onProgress(progress)
                }

                // The service reports the end once, with error 0 on success; the callback's onError
                // takes every end, as the action ends its batch there.
                override fun onComplete(error: Int, result: Int) {
                    callback?.onError(error, result)
                }
            }) ?: 0
        }

        /**
         * Does nothing while no proxy is held.
         */
        override fun setEncryptEnabled(enabled: Boolean) {
            host.mEncryptService?.setEncryptionEnabled(enabled)
        }
    }

    private class ServiceConnection2(private val host: EncryptControllerS) : ServiceConnection {
        /**
         * Binding death, a null binding and disconnection all drop both the service and the
         * connector. A later reconnect stores the service but notifies no one, and the next
         * bindService then answers at once.
         */
        override fun onBindingDied(componentName: ComponentName) {
            LogUtils.debugWithTag("FileEncryptController", "onBindingDied")
            host.mEncryptService = null
            host.callback = null
        }

        override fun onNullBinding(componentName: ComponentName) {
            LogUtils.debugWithTag("FileEncryptController", "onNullBinding")
            host.mEncryptService = null
            host.callback = null
        }

        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
            // asInterface yields null for a null binder, so the connector is notified only when a
            // usable proxy exists. It is not cleared after being notified.
            val encryptService = EncyptionInterface.Stub.asInterface(iBinder)
            host.mEncryptService = encryptService
            if (encryptService != null) {
                host.callback?.onConnected(host.mFileManagerEncryptionInterface)
            }
            LogUtils.debugWithTag("FileEncryptController", "onServiceConnected mEncryptService is null: ${host.mEncryptService == null}")
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            LogUtils.debugWithTag("FileEncryptController", "onServiceDisconnected")
            host.mEncryptService = null
            host.callback = null
        }
    }
}
