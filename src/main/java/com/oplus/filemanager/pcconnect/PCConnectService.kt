/*
 * Bound service whose binder answers canConnect by delegating to
 * PCConnectDataHelper.canOpenOnRemote; the stub is created lazily, once per service instance, and
 * returned for every bind.
 */
package com.oplus.filemanager.pcconnect

import android.app.Service
import android.content.Intent
import android.os.IBinder

class PCConnectService : Service() {
    private val binderLazy = lazy {
        object : PCConnectServiceInterface.Stub() {
            override fun canConnect(filePath: String?, fileName: String?): Boolean {
                return PCConnectDataHelper.canOpenOnRemote(filePath, fileName)
            }
        }
    }

    fun getBinder(): PCConnectServiceInterface.Stub {
        return binderLazy.value
    }

    override fun onBind(intent: Intent): IBinder {
        return getBinder()
    }

}
