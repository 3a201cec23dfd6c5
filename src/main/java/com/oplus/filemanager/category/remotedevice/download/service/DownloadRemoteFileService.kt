/*
 * Service that owns one RemoteFileDownloadDispatcher, hands each start intent to it and tears
 * everything down on a stop action. The dispatcher is created in onCreate or on the next start
 * command. RemoteDownloadManager gets a callback that clears the dispatcher's tasks. Stopping
 * unregisters that callback, resets the notification flag, cancels monitoring and may queue a
 * disconnect check. Both paths return START_NOT_STICKY, so the system does not restart the service
 * after killing it.
 */
package com.oplus.filemanager.category.remotedevice.download.service

import android.app.Service
import android.content.Intent
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.InjectorUtils
import com.oplus.filemanager.category.remotedevice.disconect.DisconnectHelper
import com.oplus.filemanager.category.remotedevice.download.RemoteDownloadManager
import com.oplus.filemanager.category.remotedevice.download.monitor.DownloadNotifyMonitor
import remotedevice.DeviceManager

/**
 * 下载远端文件的service
 */
class DownloadRemoteFileService : LifecycleService() {

    companion object {
        private const val TAG = "DownloadRemoteFileService"
        private const val ACTION_STOP_SERVICE = "action_stop_service"
    }


    /**
     * Receives the service's lifecycleScope, which is cancelled when the service is destroyed.
     */
    private var dispatcher: RemoteFileDownloadDispatcher? = null


    /**
     * stopSelf only requests the stop, so the rest of the cleanup still runs in this call.
     * Resetting showProgress lets the next run promote the service to the foreground again.
     */
    private fun stop() {
        this.stopSelf()
        DownloadNotifyMonitor.showProgress = true
        dispatcher?.cancelMonitor()
        dispatcher = null
        RemoteDownloadManager.register(null)
        FileManagerLog.errorWithTag(TAG, "stop service")
        checkNeedToTrigDisconnect()
    }

    /**
     * Queues disconnect work only when the app is in the background and a device is still
     * connected. A null isAppBackground counts as not background, and a missing DeviceManager
     * counts as no device.
     */
    private fun checkNeedToTrigDisconnect() {
        val deviceManager = InjectorUtils.injectFactory<DeviceManager>()
        val currentLinkInfo = deviceManager?.getConnectedDevice()
        FileManagerLog.debugWithTag(
            TAG,
            "checkNeedToTrigDisconnect, isAppBackground ${MyApplication.isAppBackground()}, " +
                    "currentLinkInfo: $currentLinkInfo"
        )
        if (MyApplication.isAppBackground() == true && currentLinkInfo != null) {
            DisconnectHelper.checkAndEnqueueWork()
        }
    }


    /**
     * Runs from onCreate and from every start command. It creates the dispatcher only when it is
     * missing, but it registers the clear callback on every call.
     */
    private fun initDownloadDispatcher() {
        FileManagerLog.debugWithTag(TAG, "initDownloadDispatcher $dispatcher")
        if (dispatcher == null) {
            dispatcher = RemoteFileDownloadDispatcher(this, lifecycleScope)
        }
        RemoteDownloadManager.register { dispatcher?.clearAllTasks() }
    }


    override fun onCreate() {
        super.onCreate()
        FileManagerLog.debugWithTag(TAG, "onCreate $this")
        initDownloadDispatcher()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        FileManagerLog.debugWithTag(TAG, "onStartCommand $intent")
        // A stop intent is handled before the dispatcher, so it never reaches handleCommand.
        if (ACTION_STOP_SERVICE == intent?.action) {
            stop()
            return Service.START_NOT_STICKY
        }
        // Re-creates the dispatcher if an earlier stop cleared it while this service instance is
        // still alive.
        initDownloadDispatcher()
        intent?.let {
            dispatcher?.handleCommand(it)
        }
        return START_NOT_STICKY
    }
}
