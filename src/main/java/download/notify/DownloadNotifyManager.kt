/*
 * Builds and posts the system notices for a remote-device download task, all on one channel id and
 * under one notification id, so a progress, pause, failure or success notice replaces whichever
 * was shown before. Each show method builds through its matching build method, then hands the
 * result to notifyNotification, which posts only when notification permission is held. Pause and
 * failure attach a service PendingIntent from the dispatcher's continue intent, progress opens a
 * task deep link, and success opens the task's own PendingIntent or a file deep link. Nothing here
 * creates the channel before posting, so createChannel must have run earlier for notices to appear
 * on Android 8 and later.
 */
package download.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.velvatra.common.DrawableResIds
import com.velvatra.common.StringRes
import com.velvatra.common.StringResIds
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.PermissionUtils
import com.velvatra.common.utils.ResourceUtils
import com.oplus.filemanager.category.remotedevice.download.service.DownloadTaskInfo
import com.oplus.filemanager.category.remotedevice.download.service.RemoteFileDownloadDispatcher
import com.oplus.filemanager.interfaze.remotedevice.DownloadTransferCard

/**
 * Holds only the context it was built with; because every notice goes out under NOTIFY_DOWNLOAD, a
 * newer notice from this class replaces the older one instead of stacking.
 */
class DownloadNotifyManager(private val context: Context) {

    /**
     * 取消某ID的Notification
     * @param notificationId Int
     */
    fun cancelNotification(notificationId: Int) {
        // Failures from the notification service are logged and swallowed, so a cancel never
        // throws to the caller; cancelling an id with nothing posted does nothing.
        try {
            FileManagerLog.debugWithTag(TAG, "cancelNotification $notificationId")
            NotificationManagerCompat.from(context)
                .cancel(notificationId)
        } catch (throwable: Throwable) {
            FileManagerLog.errorWithTag(
                TAG,
                "cancelNotification:$notificationId -> error cause ${throwable.message}"
            )
        }
    }

    /**
     * 是否已存在通知渠道
     *
     * @param notificationManager NotificationManager
     * @param channelId String
     * @return Boolean
     */
    private fun hasChannel(notificationManager: NotificationManager, channelId: String): Boolean {
        // Linear scan over every channel the app has registered; a null list is treated as no
        // channels and yields false.
        val channelList = notificationManager.notificationChannels
        if (channelList != null) {
            for (channel in channelList) {
                if (channel.id == channelId) {
                    return true
                }
            }
        }
        return false
    }

    fun buildFailureNotification(deviceId: String, taskId: Int, msg: String): Notification {
        // The retry action fires the same continue intent, built from deviceId and taskId, that
        // the pause notice uses.
        val intent = RemoteFileDownloadDispatcher.createContinueIntent(context, deviceId, taskId)
        val pendingIntent = getServicePendingIntent(context, intent)
        val channelFlag = getChannelFlag(NOTIFY_FLAG_FAILURE)
        // Only the action button carries an intent; no content intent is set for the body of the
        // notice.
        return NotificationCompat.Builder(context, FILE_DOWNLOAD_NEW)
            .setSmallIcon(DrawableResIds.ic_launcher_filemanager)
            .setContentTitle(context.getString(StringRes.download_failure_toast))
            .setPriority(channelFlag)
            .addAction(
                DrawableResIds.ic_launcher_filemanager,
                context.getString(StringRes.retry_string),
                pendingIntent
            )
            .setAutoCancel(true)
            .build()
    }

    fun buildPauseNotification(deviceId: String, taskId: Int): Notification {
        val intent = RemoteFileDownloadDispatcher.createContinueIntent(context, deviceId, taskId)
        val pendingIntent = getServicePendingIntent(context, intent)
        val channelFlag = getChannelFlag(NOTIFY_FLAG_PAUSE)
        // Same shape as the failure notice, differing only in title and action label, and sharing
        // its service PendingIntent path.
        return NotificationCompat.Builder(context, FILE_DOWNLOAD_NEW)
            .setSmallIcon(DrawableResIds.ic_launcher_filemanager)
            .setContentTitle(context.getString(StringRes.download_paused))
            .setPriority(channelFlag)
            .addAction(
                DrawableResIds.ic_launcher_filemanager,
                context.getString(StringRes.cut_dialog_confirm_message_continue),
                pendingIntent
            )
            .setAutoCancel(true)
            .build()
    }

    fun buildSuccessNotification(filePath: String, taskInfo: DownloadTaskInfo): Notification {
        // A PendingIntent already held by the task wins; only when it is null is a file deep link
        // built from filePath and wrapped as an activity PendingIntent.
        val pendingIntent = if (taskInfo.pendingIntent != null) {
            FileManagerLog.debugWithTag(
                TAG,
                "createDownloadSuccessNotification pendingIntent not null"
            )
            taskInfo.pendingIntent
        } else {
            val fileIntent = createFileIntent(filePath)
            getActivityPendingIntent(context, fileIntent)
        }
        val flag = getChannelFlag(NOTIFY_FLAG_SUCCESS)
        return NotificationCompat.Builder(context, FILE_DOWNLOAD_NEW)
            .setSmallIcon(DrawableResIds.ic_launcher_filemanager)
            .setPriority(flag)
            .setContentTitle(context.getString(StringRes.download_success_notify))
            .setAutoCancel(true)
            .addAction(
                DrawableResIds.ic_launcher_filemanager,
                context.getString(StringRes.card_view),
                pendingIntent
            )
            .build()
    }

    fun buildProgressNotification(
        deviceId: String,
        taskId: Int,
        filePath: String,
        progress: Float,
        fileCount: Int
    ): Notification {
        // Tapping the body opens the download task page through the deep link from
        // createTaskIntent.
        val intent = createTaskIntent(taskId)
        val pendingIntent = getActivityPendingIntent(context, intent)
        val flag = getChannelFlag(NOTIFY_FLAG_DOWNLOADING)
        // Progress uses a fixed 0 to 100 scale and the float is truncated, so 42.9f shows as 42.
        // Ongoing with auto-cancel off keeps the notice until another notice replaces it under the
        // same id or it is cancelled. fileCount is both the plural selector and the format
        // argument, so 3 picks the plural form and prints 3.
        return NotificationCompat.Builder(context, FILE_DOWNLOAD_NEW)
            .setSmallIcon(DrawableResIds.ic_launcher_filemanager)
            .setContentTitle(context.resources.getString(StringRes.downloading_dialog_title))
            .setContentText(
                context.resources.getQuantityString(
                    StringResIds.download_file_count,
                    fileCount,
                    fileCount
                )
            )
            .setContentIntent(pendingIntent)
            .setProgress(100, progress.toInt(), false)
            .setPriority(flag)
            .setAutoCancel(false)
            .setOngoing(true)
            .build()
    }

    /**
     * 创建通知渠道
     *
     * @param channelId String
     * @param channelName String
     * @param channelImportance Int
     * @param silent 是否静音
     */
    fun createChannel(
        channelId: String = FILE_DOWNLOAD_NEW,
        channelName: String = ResourceUtils.getString2(
            StringRes.remote_computer_file
        ),
        channelImportance: Int = NotificationManager.IMPORTANCE_HIGH,
        silent: Boolean = false
    ) {
        // If the channel id is already registered the method returns before touching it, so a
        // later call with another name, importance or silent flag changes nothing.
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        //渠道已经存在的话，不在重复创建
        if (hasChannel(
                notificationManager,
                channelId
            )
        ) {
            return
        }
        val notificationChannel =
            NotificationChannel(channelId, channelName, channelImportance)

        // Clearing the sound only matters on the first creation, because an existing channel is
        // never rebuilt here.
        if(silent){
            notificationChannel.setSound(null, null)
        }
        notificationManager.createNotificationChannel(notificationChannel)
    }

    private fun getServicePendingIntent(context: Context, intent: Intent): PendingIntent {
        // The request code is always 0, so any two intents equal under Intent.filterEquals map to
        // one PendingIntent; FLAG_UPDATE_CURRENT swaps in the newest extras and FLAG_IMMUTABLE
        // keeps the sender from altering them.
        return PendingIntent.getService(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun getActivityPendingIntent(context: Context, intent: Intent): PendingIntent {
        // Same request code and flags as the service variant, applied to activity launches.
        return PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Returns 1, the compat high priority, when DownloadTransferCard reports support and the flag
     * is one of the four notice kinds, otherwise 0, the default priority. Every builder here
     * passes one of those four, so the result turns on support alone: pause (2003) gives 1 when
     * supported and 0 when not.
     */
    private fun getChannelFlag(channelFlag: Int): Int {
        if (DownloadTransferCard.isSupported()) {
            if (channelFlag == NOTIFY_FLAG_SUCCESS ||
                channelFlag == NOTIFY_FLAG_PAUSE ||
                channelFlag == NOTIFY_FLAG_DOWNLOADING ||
                channelFlag == NOTIFY_FLAG_FAILURE
            ) {
                return 1
            }
        }
        return 0
    }

    /**
     * 发送通知
     * @param notificationId 通知类型
     * @param notification Notification
     */
    private fun notifyNotification(notificationId: Int, notification: Notification) {
        // Without notification permission the notice is dropped with no log; send errors are
        // logged and not rethrown.
        if (PermissionUtils.hasNotificationPermission(context)) {
            try {
                FileManagerLog.debugWithTag(
                    TAG,
                    "notifyNotification -> $notificationId"
                )
                NotificationManagerCompat.from(context)
                    .notify(
                        notificationId,
                        notification
                    )
            } catch (throwable: Throwable) {
                FileManagerLog.errorWithTag(
                    TAG,
                    "notifyNotification ->  $notificationId error cause ${throwable.message}"
                )
            }
        }
    }

    /**
     * 显示失败通知
     * @param deviceId String
     * @param msg String
     */
    fun showDownloadFailure(deviceId: String, taskId: Int, msg: String) {
        FileManagerLog.errorWithTag(
            TAG,
            "showDownloadFailureNotification"
        )
        val notification =
            buildFailureNotification(deviceId, taskId, msg)
        // Posting under NOTIFY_DOWNLOAD replaces a progress or pause notice already on screen.
        notifyNotification(NOTIFY_DOWNLOAD, notification)
    }

    /**
     * 显示暂停通知
     * @param deviceId String
     */
    fun showDownloadPause(deviceId: String, taskId: Int) {
        FileManagerLog.errorWithTag(
            TAG,
            "showDownloadPauseNotification"
        )
        val notification =
            buildPauseNotification(deviceId, taskId)
        notifyNotification(NOTIFY_DOWNLOAD, notification)
    }

    /**
     * 显示进度通知
     * @param deviceId String
     * @param filePath String
     * @param progress Float
     */
    fun showDownloadProgress(
        deviceId: String,
        taskId: Int,
        filePath: String,
        progress: Float,
        fileCount: Int,
    ) {
        FileManagerLog.debugWithTag(
            TAG,
            "showDownloadProgressNotification：$progress"
        )
        // Each call rebuilds the whole notice, PendingIntent included, and reposts it under the
        // shared id.
        val notification =
            buildProgressNotification(deviceId, taskId, filePath, progress, fileCount)
        notifyNotification(NOTIFY_DOWNLOAD, notification)
    }

    /**
     * 显示成功通知
     * @param filePath String
     */
    fun showDownloadSuccess(filePath: String, task: DownloadTaskInfo) {
        FileManagerLog.errorWithTag(
            TAG,
            "showDownloadSuccessNotification"
        )
        val notification =
            buildSuccessNotification(filePath, task)
        notifyNotification(NOTIFY_DOWNLOAD, notification)
    }

    companion object {
        private const val TAG = "DownloadNotifyManager"
        private const val FILE_DOWNLOAD_NEW = "remote-file-downloading-channel-id"
        /**
         * Notification id shared by every notice posted here; it equals NOTIFY_FLAG_DOWNLOADING
         * only by value, since the flags are inputs to getChannelFlag and are never posted as ids.
         */
        private const val NOTIFY_DOWNLOAD = 2000
        private const val NOTIFY_FLAG_DOWNLOADING = 2000
        private const val NOTIFY_FLAG_FAILURE = 2001
        private const val NOTIFY_FLAG_SUCCESS = 2002
        private const val NOTIFY_FLAG_PAUSE = 2003

        fun createTaskIntent(taskId: Int): Intent {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setData(Uri.parse("filemanager://deeplink.remotedevice.download"))
            // The task id travels as a String extra, not an Int.
            intent.putExtra("P_task_id", taskId.toString())
            intent.putExtra("from", "self")
            // NEW_TASK is set because an activity PendingIntent starts the activity outside any
            // existing activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return intent
        }

        fun createFileIntent(path: String): Intent {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setData(Uri.parse("filemanager://deeplink.super.remotepc"))
            // The path is passed unchanged as the extra for the success notice's fallback deep
            // link.
            intent.putExtra("file_path", path)
            intent.putExtra("from", "self")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return intent
        }

    }

}
