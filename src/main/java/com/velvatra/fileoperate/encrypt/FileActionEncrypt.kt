/*
 * Moves a list of files into encrypted storage through an EncryptService and reports the reminder
 * dialog, progress and outcome to observers as action codes. doRun blocks its calling thread in
 * two places: while an optional reminder dialog waits for a button, and while each batch of
 * encryption waits for its callback. After the dialog it turns off the service's encryption state,
 * collects the file paths and starts batches of at most BATCH_SIZE files. Each batch's onError
 * callback either schedules the next batch on an IO coroutine or, on the last batch, reports the
 * result and lets the after-run step go ahead, which turns the encryption state back on.
 */
package com.velvatra.fileoperate.encrypt

import app.activity.ActivityCallbacks
import android.content.DialogInterface
import android.os.RemoteException
import androidx.lifecycle.LifecycleOwner
import com.velvatra.common.R
import com.velvatra.common.controller.FileEncryptController
import com.velvatra.common.utils.FeatureFlags
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.FileTraceUtil
import com.velvatra.common.utils.FileNameUtils
import com.velvatra.common.utils.SafeFileUtils
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.PreferenceUtils
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.VersionUtils
import app.compat.MediaScannerCompat
import app.compat.MediaStoreCompat
import app.compat.StoragePathUtil
import dialog.EncryptDialog
import app.fileaction.ActionNotifier
import app.fileaction.BaseFileActionObserver
import app.filelist.FileItem2
import file.transfer.FileTransferHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.common.scheduler.TaskScheduler
import kotlin.math.min

class FileActionEncrypt(
    lifecycle: LifecycleOwner,
    encryptService: FileEncryptController.EncryptService,
    fileList: List<FileItem2>
) : ActionNotifier(lifecycle) {

    /**
     * 用于跟踪标记为加密的文件路径的集合。
     */
    private var encryptedPaths: HashSet<String>? = null

    /**
     * Monitor shared by waitLockRelease and notifyLockReleased. The thread running doSendPrivacy
     * sleeps on it until a button in the reminder dialog wakes it.
     */
    private val lock = Object()

    /**
     * Holds the callback of the batch most recently started. reset clears it.
     */
    private var progressListener: FileEncryptController.EncryptCallback? = null

    private var mEncryptService: FileEncryptController.EncryptService? = null

    /**
     * 需要加密的文件列表。
     */
    private var pendingFiles: ArrayList<FileItem2> = arrayListOf()

    /**
     * Files that already report isEncrypted are dropped here, so doRun sees only files that still
     * need work. If every file is already encrypted, pendingFiles is empty and doRun returns
     * false.
     */
    init {
        this.mEncryptService = encryptService
        this.encryptedPaths = hashSetOf()
        // 过滤出尚未加密的文件
        pendingFiles.addAll(fileList.filter { !it.isEncrypted() })
    }

    /**
     * Wakes the thread blocked in waitLockRelease. Any exception is only logged, so the dialog
     * callback that calls this never throws.
     */
    private fun notifyLockReleased() {
        try {
            synchronized(lock) {
                lock.notify()
            }
        } catch (e: Exception) {
            FileManagerLog.debugWithTag(TAG, "notifyLockReleased e = $e")
        }
    }

    /**
     * Handles a reminder-dialog button. Each branch wakes the waiting thread last, so that
     * cancel() or the saved preference is already in place when doSendPrivacy checks
     * isCancelled().
     */
    private fun onPrivacyDialogResult(which: Int, doNotAskAgain: Boolean) {
        when (which) {
            DialogInterface.BUTTON_NEGATIVE -> {
                cancel()
                notifyLockReleased()
            }

            DialogInterface.BUTTON_POSITIVE -> {
                // If "Don't ask again" is checked, disable the reminder
                setEncryptRemind(!doNotAskAgain)
                notifyLockReleased()
            }
        }
    }

    /**
     * Blocks until notifyLockReleased is called. It returns false only if the wait throws, for
     * example when the thread is interrupted, and doSendPrivacy then gives up.
     */
    private fun waitLockRelease(): Boolean {
        try {
            synchronized(lock) {
                lock.wait()
            }
        } catch (e: Exception) {
            FileManagerLog.debugWithTag(TAG, "waitLockRelease e = $e")
            return false
        }
        return true
    }


    /**
     * Turns encryption back on through the service, undoing changeEncryptionState(false) in
     * doSendPrivacy, before the base after-run work.
     */
    override fun afterRun() {
        changeEncryptionState(true)
        super.afterRun()
    }


    /**
     * Drops the file list and the service. A later doRun then fails its first check and returns
     * false.
     */
    override fun reset() {
        progressListener = null
        pendingFiles.clear()
        mEncryptService = null
    }

    /**
     * With an empty list or no service, the method returns false before any statistics, dialog or
     * service call.
     */
    override fun doRun(): Boolean {
        if (pendingFiles.isEmpty() || mEncryptService == null) {
            FileManagerLog.debugWithTag(TAG, "source file/directory is null or empty")
            return false
        }

        StatisticsUtils.statisticsCommonEvent(context, "move_into_safe_pressed")
        onBeforeEncrypt()
        // The finally block runs when doSendPrivacy returns, which for more than BATCH_SIZE files
        // is after the first batch only. Later batches run on coroutines after this cleanup has
        // already happened.
        try {
            return doSendPrivacy()
        } finally {
            releaseResources()
            clearProgress(ACTION_GO_PRIVACY)
        }
    }

    fun onBeforeEncrypt() {

    }

    /**
     * Cancels every TaskScheduler task, but only below SDK 30.
     */
    fun releaseResources() {
        if (!VersionUtils.isSdkAtLeast30()) {
            TaskScheduler.cancelAll()
        }
    }

    /**
     * The starting position of files currently being encrypted
     */
    private var startIndex: Int = 0

    /**
     * Whether encryption is split into batches, set when the number of
     * files to be encrypted exceeds [BATCH_SIZE].
     */
    private var batchEncrypt = false

    /**
     * Count the number of failures in file encryption.
     */
    private var failedCount = 0

    /**
     * Batch initiation of encryption tasks.
     * @param sourcePath A collection of paths for the encrypted files.
     * @param hasImgOrVideo Set to true if it contains image or video files.
     * @param imgList A collection of files for images or videos.
     */
    fun startBatchEncryption(
        sourcePath: ArrayList<String>,
        hasImgOrVideo: Boolean,
        imgList: ArrayList<FileItem2>
    ) {
        // Counters are reset here because they carry over from one batch to the next through the
        // callbacks in doEncryptionTasks.
        failedCount = 0
        startIndex = 0
        batchEncrypt = false
        if (sourcePath.size > BATCH_SIZE) {
            batchEncrypt = true
        }
        // The media scan is requested for more than 50 paths. The broadcast is sent once, when the
        // last batch finishes.
        val scanMedia = (sourcePath.size > 50)
        FileManagerLog.debugWithTag(
            TAG,
            "batchDoEncryptionTasks: hasImgOrVideo = $hasImgOrVideo,  imgListSize = ${imgList.size}"
        )
        doEncryptionTasks(sourcePath, scanMedia, hasImgOrVideo, imgList)
    }

    /**
     * Forwards the flag to the remote service. A RemoteException is logged and not rethrown, so
     * callers in doRun and afterRun go on either way.
     */
    fun changeEncryptionState(enable: Boolean) {
        FileManagerLog.debugWithTag(TAG, "changeEncryptionState: $enable, $mEncryptService")
        try {
            mEncryptService?.setEncryptEnabled(enable)
        } catch (e: RemoteException) {
            FileManagerLog.errorWithTag(TAG, "changeEncryptionState: ${e.message}")
        }

    }

    /**
     * Initiate file encryption task, split into batches of [BATCH_SIZE] files.
     */
    private fun doEncryptionTasks(
        sourcePath: ArrayList<String>,
        shouldScanMedia: Boolean,
        hasImgOrVideo: Boolean,
        imgList: ArrayList<FileItem2>
    ) {
        // Works on the slice [startIndex, endIndex). For example, with 4500 paths the slices are
        // 0–2000, 2000–4000 and 4000–4500.
        val realSize = sourcePath.size
        val endIndex = min(
            startIndex + BATCH_SIZE,
            realSize
        )
        val isLastBatch = (endIndex == realSize)
        // Zero-based number of this batch. With 4500 paths the third batch ends at 4500, so
        // (4499)/2000 = 2.
        val batchIndex = (endIndex - 1) / BATCH_SIZE
        FileManagerLog.debugWithTag(
            TAG,
            "doEncryptionTasks pathSize = $realSize, " +
                    "mediaScanState = $shouldScanMedia, totalSize = $realSize, " +
                    "isLastBatch = $isLastBatch, " +
                    "startIndex = $startIndex, " +
                    "endIndex = $endIndex, batchIndex = $batchIndex"
        )
        val executeList = sourcePath.subList(startIndex, endIndex)
        if (executeList.isEmpty()) return
        val result = IntArray(sourcePath.size)
        result.fill(-1)
        val currSize: Int = executeList.size

        // Stays null until this batch's onError runs, and the polling loop below waits on it.
        var resultCode: Int? = null
        val callback = object : FileEncryptController.EncryptCallback {
            override fun onProgress(progress: Int) {
                // Maps this batch's 0–100 progress onto the whole job. For example, with 4500
                // paths, batch 2 at progress 50 gives 2·(2000/4500)·100 + (500/4500)·50 ≈ 88.9 +
                // 5.6, which becomes 94; at progress 100 it reaches 100.
                val rate =
                    batchIndex * (BATCH_SIZE.toFloat() / realSize) * 100 + (currSize.toFloat() / realSize) * progress
                val realProgress = rate.toInt()
                FileManagerLog.debugWithTag(TAG, "progress = $progress, realProgress = $realProgress")
                notifyObserver(ACTION_GO_PRIVACY_PROGRESS, realProgress)
            }

            override fun onFinished() {
                FileManagerLog.debugWithTag(TAG, "encryptionTasks start")
                notifyObserver(ACTION_GO_PRIVACY_PROGRESS, 0)

            }

            override fun onError(result: Int, failedCount: Int) {
                FileManagerLog.debugWithTag(
                    TAG,
                    "Encrypt finish: result=$result, "
                            + "failedCount=$failedCount, isLastBatch = $isLastBatch"
                )
                markEncrypted(hasImgOrVideo, imgList)
                // Adds this batch's failures to the running total for the whole job. The parameter
                // with the same name shadows the field, hence the qualified name.
                this@FileActionEncrypt.failedCount += failedCount
                if (isLastBatch) {
                    if (shouldScanMedia) {
                        MediaScannerCompat.sendMediaScanner(null, "_encryption")
                    }
                    encryptDone(result, this@FileActionEncrypt.failedCount, sourcePath)
                    // Clearing the flag before interceptAfterRun lets the override below pass the
                    // call on to the base class.
                    batchEncrypt = false
                    interceptAfterRun()
                } else {
                    // The next batch starts after a 200 ms delay on an IO coroutine, not on this
                    // callback's thread. It reads the updated startIndex.
                    startIndex += BATCH_SIZE
                    MainScope().launch(Dispatchers.IO) {
                        delay(200)
                        doEncryptionTasks(sourcePath, shouldScanMedia, hasImgOrVideo, imgList)
                    }
                }
                // Set last, which ends the polling loop in the thread that started this batch.
                resultCode = result
            }
        }
        this.progressListener = callback
        FileManagerLog.debugWithTag(TAG, "encryptionTasks ${executeList.size}")
        mEncryptService?.encryptFiles(executeList, result, shouldScanMedia, callback)
        // Polls every 200 ms until this batch reports back or the action is cancelled. This is
        // what keeps doRun blocked during the first batch.
        while (!isCancelled() && resultCode == null) {
            Thread.sleep(200)
        }
    }

    fun doSendPrivacy(): Boolean {
        // The reminder only appears when the feature flag is on and the user has not turned it
        // off. If the action is already cancelled, the wait is skipped.
        if (FeatureFlags.INSTANCE.isFeatureEnabled() && isEncryptRemindEnabled()) {
            showEncryptReminder()
            val waitResult = isCancelled() || waitLockRelease()
            if (!waitResult) FileManagerLog.errorWithTag(TAG, "doSendPrivacy wait error")
            FileManagerLog.debugWithTag(TAG, "doSendPrivacy wait finish $waitResult")
            if (!waitResult) return false
        }
        if (isCancelled()) return false
        // Encryption is turned off in the service before any file is processed, and afterRun turns
        // it back on.
        changeEncryptionState(false)
        MediaStoreCompat.classifyFiles(pendingFiles)
        if (FeatureFlags.INSTANCE.isFeatureEnabled()) {
            notifyObserver(ACTION_GO_PRIVACY, pendingFiles.size)
        } else {
            sendDelayed(
                ACTION_GO_PRIVACY,
                BaseFileActionObserver.ProgressDialogBean(
                    context.getString(R.string.encryp_progress_text), false
                ),
                200L
            )
        }
        val sourcePath = ArrayList<String>()
        val imgList = ArrayList<FileItem2>()
        var hasImgOrVideo = false
        pendingFiles.forEach { item ->
            val filePath = item.path
            if (filePath != null) {
                sourcePath.add(filePath)
                // fileType 4 items go to imgList for tracing. A type 4 or 16 item under the
                // internal storage path sets hasImgOrVideo, which later triggers the gallery
                // database sync.
                if (item.fileType == 4) {
                    imgList.add(item)
                }
                if (!hasImgOrVideo
                    && (item.fileType == 4
                            || item.fileType == 16)
                    && filePath.startsWith(StoragePathUtil.getInternalPath(context))
                ) {
                    hasImgOrVideo = true
                }
                encryptedPaths?.add(filePath)
            }
        }
        // Items with a null path are skipped above. If none is left, the job ends as RESULT_FAILED
        // with the whole pending count as failures. For example, 3 such files send
        // ACTION_EXCEPTION with 3, and the method still returns true.
        if (sourcePath.isEmpty()) {
            FileManagerLog.debugWithTag(TAG, "doSendPrivacy failed: path list empty")
            clearProgress(ACTION_GO_PRIVACY)
            encryptDone(RESULT_FAILED, pendingFiles.size)
            return true
        }

        for (
        path in sourcePath
        ) {
            StatisticsUtils.statisticsMapEvent(
                context, "encryption_file",
                mapOf("file_type" to FileNameUtils.getFileExtension(path))
            )
        }

        FileManagerLog.debugWithTag(
            TAG,
            "doSendPrivacy: hasImgOrVideo = $hasImgOrVideo,  imgListSize = ${imgList.size}"
        )
        startBatchEncryption(sourcePath, hasImgOrVideo, imgList)
        return true
    }

    /**
     * Clears the progress display, then maps the service result to an observer action. Results
     * other than 0, 1, 2 and 3 clear the progress and send nothing.
     */
    private fun encryptDone(
        result: Int,
        failedCount: Int,
        encryptPaths: ArrayList<String>? = null
    ) {
        clearProgress(ACTION_GO_PRIVACY)
        when (result) {
            0,
            RESULT_FAILED -> {
                if (failedCount > 0) {
                    notifyObserver(ACTION_EXCEPTION, failedCount)
                } else {
                    // Only a full success (result 0 with no failures) removes the recorded
                    // encryptedPaths from the transfer handler and submits the batch's paths. A
                    // RESULT_FAILED with zero failures still sends ACTION_OK.
                    if (result != RESULT_FAILED) {
                        Injector.injectFactory<FileTransferHandler>()?.removeIds(
                            7,
                            encryptedPaths
                        )
                    }
                    notifyObserver(ACTION_OK)
                    if (result != RESULT_FAILED && encryptPaths != null) {
                        Injector.injectFactory<ActivityCallbacks>()?.submitList(encryptPaths)
                    }
                }
            }

            1 -> {
                notifyObserver(ACTION_ERROR_NO_SUPPORT, result)
            }

            3 -> {
                notifyObserver(ACTION_EXCEPTION)
            }
        }
    }


    /**
     * The reminder is on unless the user checked "don't ask again", since the stored value
     * defaults to true.
     */
    fun isEncryptRemindEnabled(): Boolean {
        return PreferenceUtils.getBoolean(key = KEY_ENCRYPT_REMIND, defaultValue = true)
    }

    fun setEncryptRemind(enabled: Boolean) {
        PreferenceUtils.putValue(key = KEY_ENCRYPT_REMIND, value = enabled)
    }

    /**
     * Show the encryption reminder dialog.
     */
    fun showEncryptReminder() {
        // The dialog bean carries the file count and a listener that routes the button press to
        // onPrivacyDialogResult, which wakes the waiting thread.
        val callback: EncryptDialog.OnClickListener =
            EncryptDialog.OnClickListener { which, doNotAskAgain -> onPrivacyDialogResult(which, doNotAskAgain) }
        val bean =
            FileEncryptObserver.PrivacyDialogBean(pendingFiles.size, callback)
        notifyObserver(ACTION_SHOW_PRIVACY_DIALOG, bean)
    }

    /**
     * Runs after every batch: it requests a gallery database sync when needed, then takes one
     * trace snapshot and logs one mark_encrypt entry per image item.
     */
    private fun markEncrypted(needScanGalleryDb: Boolean, encryptFiles: ArrayList<FileItem2>) {
        if (needScanGalleryDb) {
            SafeFileUtils.notifyGalleryDbSync(context)
        }
        if (encryptFiles.isNotEmpty()) {
            FileTraceUtil.getInstance().traceAtThisMoment()
        }
        for (it in encryptFiles) {
            FileTraceUtil.getInstance().traceAction(
                "mark_encrypt",
                4, it.path
            )
        }
    }


    /**
     * While batchEncrypt is true, the base after-run handling is held back. The last batch clears
     * the flag and calls this again to finish.
     */
    override fun interceptAfterRun() {
        FileManagerLog.debugWithTag(
            TAG,
            "interceptAfterRun batchEncrypt = $batchEncrypt"
        )
        if (!batchEncrypt) {
            super.interceptAfterRun()
        }
    }


    companion object {

        private const val TAG = "FileActionEncrypt"

        /**
         * Maximum number of files encrypted in one batch.
         */
        private const val BATCH_SIZE: Int = 2000
        private const val KEY_ENCRYPT_REMIND = "preference_encrypt_remind"

        /**
         * Action codes passed to notifyObserver. Observers tell the dialog, progress and outcome
         * events apart by these values.
         */
        private const val ACTION_GO_PRIVACY = -2000
        private const val ACTION_GO_PRIVACY_PROGRESS = -2001
        private const val ACTION_SHOW_PRIVACY_DIALOG = -4
        private const val ACTION_OK = -1000
        private const val ACTION_EXCEPTION = -1001
        private const val ACTION_ERROR_NO_SUPPORT = -2

        /**
         * Service result code for failure. encryptDone also uses it when no usable path was found.
         */
        private const val RESULT_FAILED = 2
    }
}
