/*
 * Runs a download of remote-device files on a background action thread, checking limits and asking
 * the user before handing the work to RemoteFileDownloadDispatcher. run() goes through fixed
 * steps: item count and total size, free storage, whether the device channel is busy, an optional
 * mobile-data prompt, an optional notification prompt, then the download itself. At each prompt
 * and during the download the thread blocks on a shared lock. A dialog callback, the dispatcher's
 * callback, an ON_RESUME event or a cancel releases it. All results reach the UI through the
 * notifyObserver codes defined in RemoteFileDownloadObserver.
 */
package com.oplus.filemanager.category.remotedevice.operate

import android.Manifest
import android.app.PendingIntent
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.fileaction.ActionNotifier
import app.fileaction.BaseFileActionObserver
import com.velvatra.common.R
import com.velvatra.common.fileutils.FileUtils2
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.NetworkUtils
import com.velvatra.common.utils.PermissionUtils
import com.velvatra.common.utils.PreferenceUtils
import com.velvatra.common.utils.VersionUtils
import com.oplus.filemanager.category.remotedevice.download.service.RemoteFileDownloadDispatcher
import com.oplus.filemanager.category.remotedevice.operate.RemoteFileDownloadObserver.Companion.RESULT_BREAK_BY_CHANNEL_OCCUPIED
import com.oplus.filemanager.category.remotedevice.operate.RemoteFileDownloadObserver.Companion.RESULT_BREAK_BY_ERROR
import com.oplus.filemanager.category.remotedevice.operate.RemoteFileDownloadObserver.Companion.RESULT_BREAK_BY_FAILURE
import com.oplus.filemanager.category.remotedevice.operate.RemoteFileDownloadObserver.Companion.RESULT_BREAK_BY_REMOTE_TOO_MANY_FILES
import com.oplus.filemanager.category.remotedevice.operate.RemoteFileDownloadObserver.Companion.RESULT_BREAK_BY_STORAGE_IS_NOT_ENOUGH
import com.oplus.filemanager.category.remotedevice.operate.RemoteFileDownloadObserver.Companion.RESULT_BREAK_BY_TOO_BIG_FOR_DOWNLOAD
import com.oplus.filemanager.category.remotedevice.operate.RemoteFileDownloadObserver.Companion.RESULT_BREAK_BY_TOO_BIG_FOR_SHARE
import com.oplus.filemanager.category.remotedevice.operate.RemoteFileDownloadObserver.Companion.RESULT_BREAK_BY_TOO_MANY_FILES
import com.oplus.filemanager.category.remotedevice.operate.RemoteFileDownloadObserver.Companion.RESULT_DISMISS_WAIT_PROGRESS_DIALOG
import com.oplus.filemanager.category.remotedevice.operate.RemoteFileDownloadObserver.Companion.RESULT_DOWNLOADING_PROGRESS_UPDATE
import com.oplus.filemanager.category.remotedevice.operate.RemoteFileDownloadObserver.Companion.RESULT_DOWNLOAD_PROGRESS_UPDATE
import com.oplus.filemanager.category.remotedevice.operate.RemoteFileDownloadObserver.Companion.RESULT_DOWNLOAD_START
import com.oplus.filemanager.category.remotedevice.operate.RemoteFileDownloadObserver.Companion.RESULT_SHOW_CALCULATE_DOWNLOAD_FILE_SIZE_DIALOG
import com.oplus.filemanager.category.remotedevice.operate.RemoteFileDownloadObserver.Companion.RESULT_SHOW_MOBILE_TRAFFIC_DIALOG
import com.oplus.filemanager.category.remotedevice.operate.RemoteFileDownloadObserver.Companion.RESULT_SHOW_NOTIFY_PERMISSION_DIALOG
import com.oplus.filemanager.category.remotedevice.operate.RemoteFileDownloadObserver.MobileTrafficDialogBean
import com.oplus.filemanager.category.remotedevice.operate.RemoteFileDownloadObserver.NotifyPermissionDialogBean
import app.fileinfo.DestPathHolder
import java.util.function.Consumer
import remote.device.OperateBase
import download.item.DownloadItem
import remotedevice.DeviceManager
import remotedevice.DownloadCallback

class RemoteFileDownloadAction(
    lifecycle: ComponentActivity,
    private val deviceId: String,
    private val downloadFiles: List<DownloadItem>,
    private val destPath: String,
    private val downloadType: Int,
    private var pendingIntent: PendingIntent?,
) : ActionNotifier(lifecycle) {

    companion object {
        /**
         * More than 99 items breaks at once, before any size is summed; 100 items gives
         * RESULT_BREAK_BY_TOO_MANY_FILES.
         */
        private const val LIMIT_SELECT_MAX_SIZE = 99
        /**
         * The check is a strict greater-than, so a total of exactly 1073741824 is allowed and
         * 1073741825 breaks.
         */
        private const val DOWNLOAD_MAX_SIZE = 1073741824L
        /**
         * Totals below this never trigger the mobile-data prompt.
         */
        private const val DOWNLOAD_NO_TIP_SIZE_ONE_TIME = 20971520L
        private const val TYPE_DOWNLOAD = 79

        /**
         * Result codes from the download callback; STATE_CANCEL ends the run as a failure, and
         * TOO_MANY_FILES is picked out from the other failure codes.
         */
        private const val DOWNLOAD_EXCEPTION = 1000
        private const val STATE_CANCEL = 1001
        private const val TOO_MANY_FILES = -2
    }

    private val activity: ComponentActivity = lifecycle
    private val lock = Object()
    /**
     * Set by notifyLockReleased and cleared by resetLockRelease and waitForLockRelease; always
     * read and written while holding lock.
     */
    private var lockReleased = false
    /**
     * Running total filled by isFileSizeTooLarge and read later by isMobileTrafficRequired and the
     * mobile-data dialog, so the size check must run first.
     */
    private var fileSize: Long = 0

    private val downloadObserver = object : DownloadCallback {

        // Last value from onProgress, reused when a result code asks for a progress update.
        var totalProgress: Float = 0F

        override fun onResult(type: Int, code: Int) {
            // Only type 1 results are handled; other types are ignored.
            if (type == 1) {
                // Lock codes release the waiting syncDownload first, so the thread moves on while
                // the matching result below is still being posted.
                if (OperateBase.isLockCode(code)) {
                    notifyLockReleased()
                }
                when {
                    // Order matters: DOWNLOAD_EXCEPTION is matched before the generic failure
                    // test, and among failures -2 gets its own too-many-files result.
                    code == DOWNLOAD_EXCEPTION -> {
                        notifyObserver(RESULT_BREAK_BY_ERROR)
                    }
                    OperateBase.isFailureCode(code) -> {
                        if (TOO_MANY_FILES == code) {
                            notifyObserver(RESULT_BREAK_BY_REMOTE_TOO_MANY_FILES)
                        } else {
                            notifyObserver(RESULT_BREAK_BY_FAILURE)
                        }
                    }
                    STATE_CANCEL == code -> {
                        notifyObserver(RESULT_BREAK_BY_FAILURE)
                    }
                    // Total-progress codes post type 2 and download-progress codes post type 1,
                    // both carrying the last stored percentage.
                    OperateBase.isTotalProgressCode(code) -> {
                        updateDownloadTotalProgress(2, totalProgress)
                    }
                    OperateBase.isDownloadProgressCode(code) -> {
                        updateDownloadTotalProgress(1, totalProgress)
                    }
                }
            }
        }

        override fun onProgress(progress: Int) {
            totalProgress = progress * 1.0f
            updateDownloadTotalProgress(1, totalProgress)
        }

        override fun onFileProgress(file: String?, total: Int, progress: Float) {
            // A null file name is sent as an empty string; the per-file progress value is not
            // forwarded.
            updateDownloadingProgress(file ?: "", total)
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        super.onStateChanged(source, event)
        // Returning to the screen, for example from the notification settings, wakes whichever
        // wait is pending at that moment.
        if (event == Lifecycle.Event.ON_RESUME) {
            notifyLockReleased()
        }
    }

    /** A cancel (a declined dialog, or the screen going away) wakes the blocked run, which then stops. */
    override fun onCancelled() {
        notifyLockReleased()
    }

    override fun release() {
        super.release()
        FileManagerLog.warnWithTag("RemoteFileDownloadAction", "recycle")
        // Stops the dispatcher from reporting into this action once it is released.
        RemoteFileDownloadDispatcher.removeCallback(downloadObserver)
    }

    override fun run(): Boolean {
        if (downloadFiles.isEmpty()) {
            FileManagerLog.warnWithTag("RemoteFileDownloadAction", "run -> select file is empty!!!")
            return false
        }
        // Each break check posts its own result to the observer before returning true, so run only
        // has to stop.
        if (isFileSizeTooLarge()) {
            FileManagerLog.warnWithTag("RemoteFileDownloadAction", "run -> file size too large!!!")
            return false
        }
        if (isFileChannelOccupied(deviceId)) {
            FileManagerLog.warnWithTag(
                "RemoteFileDownloadAction", "run -> device:$deviceId file channel is occupied!!!"
            )
            return false
        }
        if (isMobileTrafficRequired()) {
            FileManagerLog.warnWithTag("RemoteFileDownloadAction", "run -> show mobile traffic dialog")
            val bean = createMobileTrafficDialogBean(fileSize)
            // Reset before posting the dialog, so a click that lands before the wait begins is
            // kept and not lost.
            resetLockRelease()
            notifyObserver(RESULT_SHOW_MOBILE_TRAFFIC_DIALOG, bean)
            waitForLockRelease()
        }
        // Clears any release left over from the mobile-data step or from an ON_RESUME, so the
        // notification wait below really blocks.
        resetLockRelease()
        // A cancelled run skips the notification check. The notification callback ignores its
        // Boolean, so a refused permission still goes on to the download.
        if (!isCancelled() && !checkNotifyPermission()) {
            FileManagerLog.warnWithTag("RemoteFileDownloadAction", "run -> show notify permission dialog")
            waitForLockRelease()
        }
        val isCancelled = isCancelled()
        FileManagerLog.debugWithTag(
            "RemoteFileDownloadAction",
            "run -> Continue to execute: isCancelled=$isCancelled"
        )
        return if (!isCancelled) {
            reallyDownloadFile()
        } else {
            false
        }
    }

    private fun isFileSizeTooLarge(): Boolean {
        if (downloadFiles.size > LIMIT_SELECT_MAX_SIZE) {
            notifyObserver(RESULT_BREAK_BY_TOO_MANY_FILES)
            return true
        }

        // The calculating dialog is posted with a 300 delay and removed once summing ends, so it
        // shows only when the sum outlasts that delay; the dismiss result covers the case where it
        // was already shown.
        sendDelayed(
            RESULT_SHOW_CALCULATE_DOWNLOAD_FILE_SIZE_DIALOG,
            BaseFileActionObserver.ProgressDialogBean(context.getString(R.string.string_being_calculated), true),
            300
        )

        for (file in downloadFiles) {
            fileSize += when (file) {
                is DownloadItem -> {
                    file.size
                }
                else -> {
                    JavaFileHelper.getFileSize(file)
                }
            }
        }
        removeMessage(RESULT_SHOW_CALCULATE_DOWNLOAD_FILE_SIZE_DIALOG)
        notifyObserver(RESULT_DISMISS_WAIT_PROGRESS_DIALOG)
        // downloadType decides which message the too-big result carries: 79 gives the download
        // text, and any other value gives the share text.
        if (fileSize > DOWNLOAD_MAX_SIZE) {
            if (TYPE_DOWNLOAD == downloadType) {
                notifyObserver(RESULT_BREAK_BY_TOO_BIG_FOR_DOWNLOAD)
            } else {
                notifyObserver(RESULT_BREAK_BY_TOO_BIG_FOR_SHARE)
            }
            return true
        }

        val pair = FileUtils2.checkStorageSpace(
            DestPathHolder(destPath),
            fileSize
        )
        // A true first element is treated as not enough space at destPath.
        if (pair.first) {
            notifyObserver(RESULT_BREAK_BY_STORAGE_IS_NOT_ENOUGH)
            return true
        }

        return false
    }

    private fun checkNotifyPermission(): Boolean {
        val hasShowDialog = PreferenceUtils.getBoolean(key = "download_notify_remind", defaultValue = false)
        FileManagerLog.warnWithTag("RemoteFileDownloadAction", "checkNotifyPermission: hasShowDialog $hasShowDialog")
        // Returns true, meaning no wait, when the checkbox flag is saved, on SDK below 33, or when
        // the permission is held. Only a false result makes run wait.
        if (hasShowDialog) {
            return true
        }

        if (!VersionUtils.isSdkAtLeast33()) {
            FileManagerLog.warnWithTag("RemoteFileDownloadAction", "checkNotifyPermission: OS < T")
            return true
        }

        val hasNotifyPermission = PermissionUtils.hasNotificationPermission(context)
        FileManagerLog.warnWithTag("RemoteFileDownloadAction", "checkNotifyPermission -> has notify permission:$hasNotifyPermission")
        if (!hasNotifyPermission) {
            // Only logged; it does not change which dialog is posted.
            val showRequestUI = activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
            FileManagerLog.warnWithTag(
                "RemoteFileDownloadAction", "checkNotifyPermission -> showRequestUI:$showRequestUI"
            )
            notifyObserver(
                RESULT_SHOW_NOTIFY_PERMISSION_DIALOG,
                NotifyPermissionDialogBean(Consumer {
                    // Any answer wakes run, granted or not.
                    notifyLockReleased()
                })
            )
        }
        return hasNotifyPermission
    }

    private fun isMobileTrafficRequired(): Boolean {
        val hasShowDialog = PreferenceUtils.getBoolean(key = "download_traffic_remind", defaultValue = false)
        FileManagerLog.warnWithTag(
            "RemoteFileDownloadAction", "checkIsMobileTraffic: hasShowDialog $hasShowDialog fileSize:$fileSize"
        )
        if (hasShowDialog) {
            return false
        }

        // Example: a total of 10485760 returns false here, while 31457280 on a mobile network
        // returns true.
        if (fileSize < DOWNLOAD_NO_TIP_SIZE_ONE_TIME) {
            return false
        }

        if (NetworkUtils.isMobileNetwork(context)) {
            return true
        }

        return false
    }

    private fun createMobileTrafficDialogBean(fileSize: Long): MobileTrafficDialogBean {
        val size = CommonUtils.formatFileSize(fileSize)
        return MobileTrafficDialogBean(size).apply {
            // Accepting wakes run. Declining resets progress and drops the callback so the bean no
            // longer holds this action. It then cancels, after which run skips the remaining
            // steps.
            callback = Consumer {
                FileManagerLog.warnWithTag("RemoteFileDownloadAction", "trafficDialog click -> continue download: $it")
                if (it) {
                    notifyLockReleased()
                } else {
                    resetDownloadStatus()
                    clearCallback()
                    cancel()
                }
            }
        }
    }

    private fun isFileChannelOccupied(deviceId: String): Boolean {
        val deviceManager: DeviceManager? = Injector.injectFactory<DeviceManager>()
        // With no DeviceManager available, the channel counts as free.
        val isOccupied = deviceManager?.isChannelOccupied(deviceId) ?: false
        FileManagerLog.debugWithTag(
            "RemoteFileDownloadAction",
            "isFileChannelOccupied ->device $deviceId is occupied: $isOccupied"
        )
        if (isOccupied) {
            notifyObserver(RESULT_BREAK_BY_CHANNEL_OCCUPIED)
        }
        return isOccupied
    }

    /**
     * Sets a flag before notifying, so a release that comes before wait is called is kept.
     */
    private fun notifyLockReleased() {
        FileManagerLog.debugWithTag("RemoteFileDownloadAction", "notifyLockReleased")
        synchronized(lock) {
            lockReleased = true
            lock.notify()
        }
    }

    private fun resetLockRelease() {
        synchronized(lock) {
            lockReleased = false
        }
    }

    // Blocks the action thread until notifyLockReleased is called
    private fun waitForLockRelease() {
        try {
            synchronized(lock) {
                // If a release already came, this returns at once without waiting. The flag is
                // cleared on the way out, so the next wait needs a new release.
                if (!lockReleased) {
                    lock.wait()
                }
                lockReleased = false
            }
        } catch (e: InterruptedException) {
            FileManagerLog.debugWithTag("RemoteFileDownloadAction", "Action interrupted")
        }
    }

    private fun reallyDownloadFile(): Boolean {
        notifyObserver(RESULT_DOWNLOAD_START)
        val start = System.currentTimeMillis()
        FileManagerLog.debugWithTag("RemoteFileDownloadAction", "reallyDownloadFile -> start ....")
        val sources = ArrayList<String>()
        val sizes = ArrayList<Long>()
        // sources and sizes are filled in the same order, so index i in both describes the same
        // item.
        for (download in downloadFiles) {
            sources.add(download.getSourcePath())
            sizes.add(download.size)
        }
        syncDownload(sources, sizes)
        val end = System.currentTimeMillis()
        FileManagerLog.warnWithTag("RemoteFileDownloadAction", "reallyDownloadFile -> end , cost ${end-start} ms")
        // Returns true once the wait ends; failures are reported through the callback results, not
        // through this value.
        return true
    }

    private fun resetDownloadStatus() {
        FileManagerLog.debugWithTag("RemoteFileDownloadAction", "resetDownloadStatus")
        updateDownloadTotalProgress(0, 0F)
    }

    private fun syncDownload(sources: ArrayList<String>, sizes: ArrayList<Long>) {
        FileManagerLog.debugWithTag("RemoteFileDownloadAction", "syncDownload")
        RemoteFileDownloadDispatcher.apply {
            // The flag is reset and the callback registered before the start request, so a lock
            // code that arrives before the wait begins is not missed.
            resetLockRelease()
            addCallback(downloadObserver)
            createStartIntent(context, deviceId, sources, sizes, destPath, downloadType, pendingIntent)
        }
        waitForLockRelease()
    }

    private fun updateDownloadTotalProgress(type: Int, progress: Float) {
        FileManagerLog.debugWithTag(
            "RemoteFileDownloadAction", "updateDownloadTotalProgress $progress"
        )
        // The Pair carries the progress type (0 after a reset, 1 or 2 from the callback) together
        // with the percentage.
        notifyObserver(RESULT_DOWNLOAD_PROGRESS_UPDATE, Pair(type, progress))
    }

    private fun updateDownloadingProgress(file: String, total: Int) {
        FileManagerLog.debugWithTag(
            "RemoteFileDownloadAction", "updateDownloadingProgress $file->$total"
        )
        notifyObserver(RESULT_DOWNLOADING_PROGRESS_UPDATE, Pair(file, total))
    }
}
