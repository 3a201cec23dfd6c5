/*
 * A bound service that gives each client a Messenger backed by a FileOperateHandler, so binding is
 * the only way in. Background running is kept while a client is bound and released on unbind,
 * which also drops the handler.
 */
package com.oplus.fileservice.operate

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.Messenger
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.HansFreezeManager
import app.fileoperate.FileOperateHandler

class FileOperateService : Service() {

    private var rebindAllowed: Boolean = false
    private var messageHandler: FileOperateHandler? = null

    override fun onCreate() {
        FileManagerLog.debugWithTag("FileOperateService", "onCreate")
        super.onCreate()
    }

    override fun onBind(intent: Intent?): IBinder? {
        FileManagerLog.debugWithTag("FileOperateService", "onBind")
        HansFreezeManager.getInstance().keepBackgroundRunning()
        // Each bind creates a new handler and replaces the one held before.
        messageHandler = FileOperateHandler(applicationContext)
        return Messenger(messageHandler).binder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        FileManagerLog.debugWithTag("FileOperateService", "onUnbind")
        HansFreezeManager.getInstance().cancelFrozenDelay()
        messageHandler = null
        // rebindAllowed is only ever false in this class, so the system never calls onRebind and
        // later binds go through onBind.
        return rebindAllowed
    }

    override fun onRebind(intent: Intent?) {
        FileManagerLog.debugWithTag("FileOperateService", "onRebind -> ${intent?.extras}")
        super.onRebind(intent)
    }

    override fun onDestroy() {
        FileManagerLog.debugWithTag("FileOperateService", "onDestroy")
        super.onDestroy()
    }
}
