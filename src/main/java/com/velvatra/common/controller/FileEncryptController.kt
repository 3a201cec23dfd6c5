/*
 * Base for controllers that link an activity to a file-encryption service. A subclass implements
 * bindService, which hands an EncryptService, possibly null, to a ServiceConnector, and release.
 * The controller observes the activity's lifecycle, and onDestroy calls release.
 */
package com.velvatra.common.controller

import android.os.RemoteException
import com.velvatra.common.base.BaseVMActivity

abstract class FileEncryptController(val activity: BaseVMActivity) : BaseLifeController {

    init {
        activity.lifecycle.addObserver(this)
    }

    abstract fun bindService(listener: ServiceConnector)

    abstract fun release()

    interface ServiceConnector {
        fun onConnected(service: EncryptService?)
    }
    interface EncryptCallback {
        fun onProgress(progress: Int)
        fun onFinished()
        fun onError(error: Int, encryptFlags: Int)
    }
    interface EncryptService {
        @Throws(RemoteException::class)
        fun setEncryptEnabled(enabled: Boolean)

        @Throws(RemoteException::class)
        fun encryptFiles(filePaths:  List<String>, encryptFlags: IntArray, dropFileSystem: Boolean, callback: EncryptCallback?): Int
    }

    override fun onDestroy() {
        release()
    }
}
