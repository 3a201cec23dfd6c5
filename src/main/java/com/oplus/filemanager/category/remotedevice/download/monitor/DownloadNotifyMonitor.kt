/*
 * Shows download state as system notifications and keeps the owning service in the foreground
 * during a download. startMonitor builds a silent progress notification and promotes the service
 * under id 2000. Later callbacks show progress, success, failure or pause notices. cancelMonitor
 * removes the notification unless the download finished, then detaches the service from the
 * foreground. The shared showProgress flag allows only one foreground promotion until the service
 * resets it.
 */
package com.oplus.filemanager.category.remotedevice.download.monitor

import android.app.Service
import android.content.pm.ServiceInfo
import com.velvatra.common.utils.FileManagerLog
import com.oplus.filemanager.category.remotedevice.download.service.DownloadTaskInfo
import download.notify.DownloadNotifyManager

private const val TAG = "DownloadNotifyMonitor"

class DownloadNotifyMonitor(context: Service) : DownloadMonitor(context) {
    companion object {
        /**
         * Shared by all instances. The first startMonitor that promotes the service clears it, and
         * DownloadRemoteFileService.stop sets it back to true.
         */
        var showProgress = true

    }

    /**
     * Built lazily, so the notify manager is created only when a notification is first needed.
     */
    private val notifier: DownloadNotifyManager by lazy { DownloadNotifyManager(context) }
    override fun onDownloadFinished(info: DownloadTaskInfo?) {
        info ?: return
        // Uses the first local path, so the task needs at least one entry in downloadFiles.
        notifier.showDownloadSuccess(info.localPaths()[0], info)
    }


    override fun onDownloadFailed(info: DownloadTaskInfo?, failMsg: String) {
        info ?: return

        notifier.showDownloadFailure(info.deviceId, info.taskId, failMsg)
    }

    override fun onDownloadCancelled(info: DownloadTaskInfo?) {
        super.onDownloadCancelled(info)
    }

    override fun onDownloadPaused(info: DownloadTaskInfo?) {
        super.onDownloadPaused(info)
        info ?: return
        notifier.showDownloadPause(info.deviceId, info.taskId)
    }

    override fun onProgressUpdate(progress: Float, info: DownloadTaskInfo?) {
        info ?: return
        notifier.showDownloadProgress(
            info.deviceId,
            info.taskId,
            info.localPaths()[0],
            progress,
            info.downloadFiles.size
        )
        onDownloadCancelled(info)
    }

    override fun startMonitor(taskInfo: DownloadTaskInfo) {
        super.startMonitor(taskInfo)
        FileManagerLog.debugWithTag(TAG, "startMonitor showProgress $showProgress")

        // Later calls still record the task through super but skip channel creation and the
        // foreground start.
        if (!showProgress) {
            return
        }

        showProgress = false
        notifier.createChannel(silent = true)
        val notification = notifier.buildProgressNotification(
            taskInfo.deviceId,
            taskInfo.taskId,
            taskInfo.downloadFiles[0].first,
            1F,
            taskInfo.downloadFiles.size
        )
        // The id 2000 is the same one that cancelMonitor cancels. The notification starts with a
        // progress value of 1 and shows the first source path.
        service.startForeground(
            2000,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        )
    }

    override fun cancelMonitor() {
        FileManagerLog.debugWithTag(TAG, "cancelMonitor isSuccess:$isFinished")
        // A finished download keeps its success notification; in any other state the notification
        // with id 2000 is cancelled.
        if (!isFinished) {
            notifier.cancelNotification(2000)

        }
        // STOP_FOREGROUND_DETACH ends the foreground state without removing whatever notification
        // is still shown.
        service.stopForeground(Service.STOP_FOREGROUND_DETACH)
    }

}
