/*
 * A bound service that cancels one running request and answers every message it receives with a
 * fixed reply. When a client binds with a "requestId" extra, the service asks FileServiceImpl to
 * cancel that request and stops itself in the completion callback. It then returns a Messenger
 * whose handler replies to each incoming message through replyResult.
 */
package com.oplus.fileservice.operate

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.HansFreezeManager
import fileservice.FileServiceImpl

class FileCancelOperateService : Service() {

    companion object {
        @JvmStatic
        fun replyResult(msg: Message): Boolean {
            val data = Bundle()
            data.putString("result", "true")
            val message = Message.obtain()
            message.data = data
            try {
                msg.replyTo.send(message)
            } catch (re: RemoteException) {
                re.printStackTrace()
            }
            return true
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        FileManagerLog.debugWithTag("FileCancelOperateService", "onBind")
        // Paired with cancelFrozenDelay in onUnbind, so the background hold lasts only while a
        // client is bound.
        HansFreezeManager.getInstance().keepBackgroundRunning()
        // With no "requestId" extra nothing is cancelled, but the client still gets a working
        // Messenger binder.
        val requestId = intent?.extras?.getString("requestId")
        requestId?.let {
            FileManagerLog.debugWithTag(
                "FileCancelOperateService", "onStartCommand -> cancel unique request $it"
            )
            // stopSelf is only requested from the completion callback, so the service stays alive
            // until FileServiceImpl reports that the cancel has finished.
            FileServiceImpl.instance.cancelUniqueRequest(applicationContext, it) {
                stopSelf()
            }
        }
        // The handler runs on the main looper, so every reply is sent from the main thread.
        val handler = Handler(Looper.getMainLooper()) { replyResult(it) }
        val messenger = Messenger(handler)
        return messenger.binder
    }

    override fun onCreate() {
        FileManagerLog.debugWithTag("FileCancelOperateService", "onCreate")
        super.onCreate()
    }

    override fun onDestroy() {
        super.onDestroy()
        FileManagerLog.debugWithTag("FileCancelOperateService", "onDestroy")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        FileManagerLog.debugWithTag("FileCancelOperateService", "onStartCommand")
        // Being started does nothing here, and START_NOT_STICKY means the system will not recreate
        // the service after it is killed.
        return START_NOT_STICKY
    }

    override fun onUnbind(intent: Intent?): Boolean {
        FileManagerLog.debugWithTag("FileCancelOperateService", "onUnbind")
        HansFreezeManager.getInstance().cancelFrozenDelay()
        return super.onUnbind(intent)
    }
}
