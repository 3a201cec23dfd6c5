/*
 * Extracts an archive into a destination folder and reports progress and outcomes to observers
 * through numbered messages. run() calls startDecompress, which checks the paths, free space and
 * archive type, then picks a DecompressHelper. A 7z archive on a DFM path is first copied to a
 * temporary file. If the archive is encrypted and has no stored password, the calling thread asks
 * for a password and blocks on lock. Password dialog clicks add guesses to passwordQueue, a
 * background task checks them, and notifyLockReleased wakes the thread once one passes.
 * reallyDecompressFile then hands the archive to the helper with a listener and polls
 * decompressing until the listener or a cancel ends it.
 */
package com.velvatra.fileoperate.decompress

import android.content.DialogInterface
import android.text.TextUtils
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.fileutils.FileUtils2
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.utils.AppState
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.StorageUtils
import com.velvatra.fileoperate.FileOperateUtil
import com.velvatra.fileoperate.base.BaseFileNameDialog
import com.velvatra.fileoperate.compress.CompressErrorHelper
import app.compat.MediaScannerCompat
import app.fileaction.ActionNotifier
import app.fileaction.BaseFileActionObserver
import app.filelist.FileItem2
import app.fileinfo.DestPathHolder
import org.koin.core.component.inject
import file.transfer.FileTransferHandler
import java.io.File
import java.net.URLDecoder

/**
 * sameDirAsSource is read only when a successful extraction builds its result path. Non-empty
 * selectedFiles are summed for the space check and passed to the helper.
 */
open class FileActionDecompress(
    lifecycle: LifecycleOwner,
    sourceFile: FileItem2,
    var destParentFile: FileItem2,
    private val sameDirAsSource: Boolean,
    selectedFiles: List<BaseDecompressFile>? = null,
    extraInfo: String? = null,
    /*
     * * 自定义的解压目标名字，为空时使用源文件名
     */
    private var customName: String? = null
) : ActionNotifier(lifecycle) {
    /**
     * Replaced by the temporary copy when a DFM-hosted 7z archive is copied, so every later step,
     * password checks included, reads that copy.
     */
    var sourceFile: FileItem2 = sourceFile
        private set
    var decompressHelper: DecompressHelper? = null
    private var destFileName: String? = null
    /**
     * A mutable copy, so clearSelectedFiles empties this list and not the one the caller passed
     * in.
     */
    val selectedFiles: MutableList<BaseDecompressFile>? = selectedFiles?.toMutableList()
    /**
     * Null until the listener's onStart, true while extracting, and false after onResult or
     * onCancel. The wait loop in reallyDecompressFile keeps polling while it is null or true.
     */
    var decompressing: Boolean? = null
    /**
     * Current password step, 1 or 2. runVerifyPwdSteps releases the waiting thread only while this
     * is still 2.
     */
    private var pwdStep = 0

    /**
     * Written by the verification worker and read by the dialog callback. It stops doVerifyPwdStep
     * from starting a second worker while one is draining the queue.
     */
    @Volatile
    private var verifyingPwd = false

    /**
     * Monitor that startDecompress waits on and notifyLockReleased signals. It carries no
     * condition flag, so a notify reaches only a thread that is already waiting.
     */
    private val lock = Object()

    val passwordQueue = PasswordQueue()

    /**
     * Runs when the verify loading dialog is cancelled. Dropping to step 1 means a verification
     * still in flight will not wake the waiting thread even if it succeeds. The password dialog is
     * requested again with the last guess, and clearing pending guesses ends the worker loop after
     * its current one.
     */
    private fun onPwdDialogCancel(di: DialogInterface?) {
        FileManagerLog.errorWithTag(
            TAG,
            "doVerifyPwdStep cancel verify password, reshow password dialog"
        )
        pwdStep = 1
        sendMessage(16, passwordQueue.lastPassword())
        passwordQueue.clearPending()
    }

    /*
     * * 这里可能会连续输入多个密码，会一直弹重新mPwdStep1,在loading dialog消失的时候
     * * 再显示密码框
     * */
    private fun runVerifyPwdSteps() {
        // Only the result of the last polled password survives. For queued guesses "a" then "b"
        // where only "a" is right, hasRight ends false.
        var hasRight = false
        while (passwordQueue.hasPending()) {
            val pwd = passwordQueue.poll()
            hasRight = verifyPassword(pwd)
            FileManagerLog.debugWithTag(
                TAG,
                "doVerifyPwdStep verify result:" + hasRight + " 剩余:" + passwordQueue.pendingCount()
            )
        }
        // Cleared before the dialogs are touched, so the next positive click starts a new worker.
        verifyingPwd = false
        if (hasRight) {
            FileManagerLog.debugWithTag(
                TAG,
                "doVerifyPwdStep verify success, step should is 2 current:" + pwdStep
            )
            dismissVerifyPwdLoading(false)
            // A step of 1 here means the loading dialog was cancelled meanwhile. The waiting
            // thread stays blocked, and the reshown password dialog handles the next guess.
            if (pwdStep == 2) {
                notifyLockReleased()
            }
        } else {
            FileManagerLog.errorWithTag(TAG, "doVerifyPwdStep verify password failed")
            dismissVerifyPwdLoading(true)
            sendMessage(5)
        }
    }

    /**
     * Blocks the caller until notifyLockReleased. An interrupt or other exception while waiting
     * returns false, which startDecompress treats as a failed verification.
     */
    private fun waitForLock(): Boolean =
        try {
            synchronized(lock) {
                lock.wait()
            }
            true
        } catch (e: Exception) {
            false
        }

    /**
     * Wakes a thread still blocked on the password wait, and cancels the helper only once onStart
     * has marked extraction as running.
     */
    override fun onDestroy() {
        notifyLockReleased()
        if (decompressing == true) {
            decompressHelper?.cancelDecompress()
        }
        super.onDestroy()
    }

    open fun onVisibilityChanged(visible: Boolean) {
    }

    open fun clearSelectedFiles() {
        selectedFiles?.clear()
    }

    override fun onReset() = clearSelectedFiles()

    /**
     * Returns true once reallyDecompressFile runs, and false on any earlier stop.
     */
    override fun run(): Boolean = startDecompress()

    /*
     * * 开始解压操作
     *
     * * @return true for decompress has started, false for not
     * */
    open fun startDecompress(): Boolean {
        val sourcePath = sourceFile.path
        val destPath = destParentFile.path
        // A missing path or a missing source file ends the task with message 13 before any dialog
        // is scheduled.
        if (sourcePath.isNullOrEmpty() || destPath.isNullOrEmpty() || !JavaFileHelper.fileExists(
                sourceFile
            )
        ) {
            FileManagerLog.debugWithTag(
                TAG,
                "Select file size: ${selectedFiles?.size}, sourceFile: ${sourceFile.path}, destFile: ${destParentFile.path}"
            )
            sendMessage(13)
            return false
        }
        // Posted with a 200 ms delay. Because resetState removes message -2000, a check that fails
        // quickly withdraws it before it is delivered.
        sendDelayed(
            -2000,
            BaseFileActionObserver.ProgressDialogBean(
                context.getString(StringRes.dialog_open_compress_file),
                true
            ),
            200L
        )

        // A true result means the space check failed and its message has already been sent.
        if (checkDestSpaceEnough()) {
            return false
        }

        val compressType = FileUtils2.getCompressFileType(sourceFile)
        decompressHelper = CompressErrorHelper.getDecompressHelper(compressType)
        if (decompressHelper == null) {
            resetState()
            sendMessage(10)
            FileManagerLog.debugWithTag(
                TAG,
                "getDecompressHelper is null, compressType=$compressType"
            )
            return false
        }
        // An unsupported archive falls back to the helper for type 5 instead of ending the task.
        if (decompressHelper?.isSupportDecompress(sourceFile) == false) {
            FileManagerLog.debugWithTag(TAG, " checkIsSupport false")
            decompressHelper = CompressErrorHelper.getDecompressHelper(5)
        }
        // dfs上的文件用7z解压时，先复制为临时文件
        val tmpHelper = decompressHelper
        // 7z extraction on a DFM path works from a temporary copy. A failed or null copy ends the
        // task with message 8.
        if (StorageUtils.isDfmPath(sourcePath) && tmpHelper is P7ZipDecompressHelper) {
            FileManagerLog.debugWithTag(TAG, "decompress dfs 7z copyToTempFileByDfm")
            val copyResult =
                FileOperateUtil.copyToTempFileByDfm(sourceFile, FileItem2())
            if (!copyResult.first || copyResult.second == null) {
                resetState()
                sendMessage(8)
                FileManagerLog.debugWithTag(TAG, "checkDestStorageSpace false")
                return false
            } else {
                sourceFile = copyResult.second as FileItem2
                FileManagerLog.debugWithTag(TAG, "dfs compress copy success " + sourceFile)
            }
        }
        var decompressResult = true
        // Must follow the helper choice and any temporary copy, since needsPwdVerify dereferences
        // decompressHelper and reads sourceFile.path.
        if (needsPwdVerify()) {
            doVerifyPwdStep(1)
            // If the task is already cancelled, the wait is skipped so the thread is not parked.
            if (!isCancelled()) {
                // 线程等待
                val waitResult = waitForLock()
                if (!waitResult) {
                    FileManagerLog.errorWithTag(TAG, "VerifyPwd wait error")
                    decompressResult = false
                }
            }
            FileManagerLog.debugWithTag(TAG, "VerifyPwd finish $decompressResult")
        }
        FileManagerLog.debugWithTag(TAG, "decompress File $decompressResult")
        // A cancel during the password wait lands here. resetState drops the progress message
        // instead of extracting.
        if (decompressResult && !isCancelled()) {
            // 不需要检验密码或者检验正确后执行解压
            return reallyDecompressFile()
        } else {
            resetState()
        }
        return false
    }

    /**
     * Removes the delayed message -2000 and sends -2002. Called on each early exit and before the
     * password dialog.
     */
    fun resetState() {
        removeMessage(-2000)
        sendMessage(-2002)
    }

    /**
     * True only when the helper reports encryption and P7ZipDecompressHelper holds no password for
     * this path. A stored password skips the dialog entirely.
     */
    fun needsPwdVerify(): Boolean =
        decompressHelper!!.isEncrypted(sourceFile) && TextUtils.isEmpty(
            P7ZipDecompressHelper.getPassword(
                sourceFile.path!!
            )
        )

    /**
     * @param showPwdDialog false 不继续显示输入密码对话框
     * true 继续显示输入密码对话框
     */
    fun dismissVerifyPwdLoading(showPwdDialog: Boolean) {
        FileManagerLog.errorWithTag(
            TAG,
            "dismissVerifyPwdLoading hide loading dialog，show password dialog：$showPwdDialog"
        )
        // Drops the delayed message 14 and its cancel action if it has not been delivered yet, for
        // example when verification finishes within 200 ms.
        removeMessage(14)
        sendMessage(15)
        if (showPwdDialog) {
            sendMessage(16, passwordQueue.lastPassword())
        }
    }

    /**
     * 分步骤校验密码
     * - checkStep:1 显示输入密码对话框
     * -- 点击确定 checkStep:2
     * -- 点击取消 结束任务
     * - checkStep:2 显示校验密码loading，在后台线程校验密码
     * -- 取消loading 重新显示密码框
     * -- 正确 关闭loading，通知解压任务
     * -- 不正确 重新显示密码框
     */
    fun doVerifyPwdStep(checkStep: Int) {
        FileManagerLog.errorWithTag(
            TAG,
            "doVerifyPwdStep " + Thread.currentThread()
                .getName() + " step:" + checkStep
        )
        // Stored before branching so that runVerifyPwdSteps and onPwdDialogCancel see the step
        // this call entered.
        pwdStep = checkStep
        when (checkStep) {
            1 -> {
                showFileNameDialog()
            }

            2 -> {
                showVerifyPwdLoading { di: DialogInterface -> onPwdDialogCancel(di) }
                // A positive click while a worker runs only reshows loading. Its password is
                // already in the queue, and the running loop picks it up.
                if (verifyingPwd) {
                    FileManagerLog.errorWithTag(
                        TAG,
                        "doVerifyPwdStep Current is verifying pwd, only show loading dialog"
                    )
                } else {
                    verifyingPwd = true
                    runInBackground(Runnable { this.runVerifyPwdSteps() })
                }
            }

            else -> {}
        }
    }

    /**
     * Uses customName when set. Otherwise it takes the display name without its extension and
     * URL-decodes it, so "My+Archive.zip" becomes "My Archive". A malformed escape such as
     * "50%off.zip" throws IllegalArgumentException, and the undecoded "50%off" is used instead.
     */
    fun getDefaultName(): String =
        customName
            ?: try {
                URLDecoder.decode(
                    StorageUtils.getFileNameWithoutExtension(sourceFile.displayName!!),
                    "UTF-8"
                )
            } catch (e: IllegalArgumentException) {
                StorageUtils.getFileNameWithoutExtension(sourceFile.displayName!!)
            }

    /**
     * Wakes one thread in waitForLock. Called after a step-2 success and from onDestroy; failures
     * are only logged.
     */
    fun notifyLockReleased() {
        runCatching {
            synchronized(lock) {
                lock.notify()
            }
        }.onFailure {
            FileManagerLog.errorWithTag(TAG, "notifyLockReleased ${it.message}")
        }
    }

    /*
     * * 解压操作
     */
    open fun reallyDecompressFile(): Boolean {
        val defaultName = getDefaultName()
        // destFileName comes from the bean that FileUtils2.createUniqueFileBean builds from
        // destParentFile and the default name. Every destination path below is built from it.
        val destFileBean =
            FileUtils2.createUniqueFileBean(destParentFile, defaultName, "")
        destFileName = destFileBean?.displayName
        if (!isCancelled()) {
            if (isCancelled()) {
                return false
            }
            val destFile =
                DestPathHolder(
                    destParentFile.path + File.separator + destFileName
                )
            val listener: DecompressHelper.DecompressListener =
                object : DecompressHelper.DecompressListener {
                    // Repeated calls, such as those from the retry in onFailure that reuses this
                    // listener, are ignored once decompressing is true. The first call sends -2000
                    // at once with a new ProgressDialogBean.
                    override fun onStart() {
                        if (decompressing == true) {
                            return
                        }
                        decompressing = true
                        sendMessage(
                            -2000,
                            BaseFileActionObserver.ProgressDialogBean(
                                context
                                    .getString(StringRes.decompressing),
                                false
                            )
                        )
                    }

                    // A helper failure retries through the helper for type 5 with the same
                    // destination, password, selection and listener. decompressing is left
                    // unchanged, so the wait loop keeps polling through the retry.
                    override fun onFailure() {
                        FileManagerLog.debugWithTag(
                            TAG,
                            "reallyDecompressFile: decompress onTryAgain"
                        )
                        decompressHelper = CompressErrorHelper.getDecompressHelper(5)
                        if (decompressHelper is P7ZipDecompressHelper) {
                            (decompressHelper as P7ZipDecompressHelper)
                                .decompress(
                                    sourceFile,
                                    destFile,
                                    passwordQueue.currentPassword(),
                                    selectedFiles,
                                    this
                                )
                        }
                    }

                    override fun onProgress(progress: Int) {
                        sendMessage(
                            -2001,
                            progress
                        )
                    }

                    // Setting decompressing to false ends the polling loop in
                    // reallyDecompressFile.
                    override fun onCancel() {
                        FileManagerLog.debugWithTag(
                            TAG,
                            "reallyDecompressFile: decompress cancelled"
                        )
                        removeMessage(-2000)
                        decompressing = false
                    }

                    override fun onResult(isSuccess: Boolean) {
                        FileManagerLog.debugWithTag(
                            TAG,
                            "reallyDecompressFile: decompress finished: $isSuccess"
                        )
                        removeMessage(-2000)
                        if (isSuccess) {
                            // True when sameDirAsSource is false and the source's parent equals
                            // destParentFile. The path is then rebuilt from the source's parent:
                            // source /sdcard/a/x.zip, destParent /sdcard/a and destFileName x give
                            // /sdcard/a/x.
                            val inSelfDir =
                                !sameDirAsSource &&
                                    (sourceFile.path?.let {
                                        File(it).parentFile?.equals(
                                            destParentFile.path?.let { dest -> File(dest) }
                                        )
                                    } ?: false)
                            val realFilePath: String?
                            if (inSelfDir) {
                                realFilePath =
                                    sourceFile.path?.let {
                                        File(it).parent?.plus(File.separator) + destFileName
                                    }
                            } else {
                                realFilePath =
                                    destParentFile.path +
                                    File.separator +
                                    destFileName
                            }
                            sendMessage(
                                -1000,
                                realFilePath
                            )
                            // Handler is read inside runCatching, so a failure to obtain it is
                            // logged and the cleanup skipped instead of throwing from the
                            // listener.
                            val result = runCatching {
                                val handler: FileTransferHandler by Injector.inject()
                                handler
                            }
                            result.onFailure {
                                FileManagerLog.errorWithTag(
                                    "Injector",
                                    "inject has error:${it.message}"
                                )
                            }
                            val loadModel = result.getOrNull()
                            loadModel?.removeIds(
                                6,
                                hashSetOf(destParentFile.path)
                            )
                            OptimizeStatisticsUtil.reportDecompressFile(sourceFile.path ?: "")
                        } else {
                            sendMessage(-1001)
                        }
                        decompressing = false
                    }
                }
            // The four known helper types receive the same arguments. Any other type returns true
            // at once, without waiting or a media scan.
            when (decompressHelper!!) {
                is ZipDecompressHelper -> {
                    (decompressHelper as ZipDecompressHelper).decompress(
                        sourceFile,
                        destFile,
                        passwordQueue.currentPassword(),
                        selectedFiles,
                        listener
                    )
                }

                is JarDecompressHelper -> {
                    (decompressHelper as JarDecompressHelper).decompress(
                        sourceFile,
                        destFile,
                        passwordQueue.currentPassword(),
                        selectedFiles,
                        listener
                    )
                }

                is RarDecompressHelper -> {
                    (decompressHelper as RarDecompressHelper).decompress(
                        sourceFile,
                        destFile,
                        passwordQueue.currentPassword(),
                        selectedFiles,
                        listener
                    )
                }

                is P7ZipDecompressHelper -> {
                    (decompressHelper as P7ZipDecompressHelper).decompress(
                        sourceFile,
                        destFile,
                        passwordQueue.currentPassword(),
                        selectedFiles,
                        listener
                    )
                }

                else -> {
                    return true
                }
            }
            // Polls every 200 ms. Both null (before onStart) and true keep it waiting, and an
            // interrupt breaks out early while the method still returns true.
            while (!this.isCancelled() && decompressing != false) {
                try {
                    Thread.sleep(200L)
                } catch (e: Exception) {
                    FileManagerLog.errorWithTag(
                        TAG,
                        "reallyDecompressFile: Wait decompress result failed: " + e.message
                    )
                    break
                }
            }
            // Runs after the loop whether extraction succeeded, failed or was cancelled, whenever
            // AppState.isDatabaseOperation accepts the destination path.
            if (AppState.isDatabaseOperation(MyApplication.appContext, destFile.path)) {
                MediaScannerCompat.sendMediaScanner(destFile.path, "_decompress")
            }

            FileManagerLog.debugWithTag(
                TAG,
                "reallyDecompressFile: decompress done, return"
            )
            return true
        }
        return true
    }

    /**
     * Calls resetState, then sends a PasswordDialogBean as message 3. A positive click queues the
     * input, using "" for null, and moves to step 2. Any other button clears the queue, drops the
     * callback and cancels the action.
     */
    fun showFileNameDialog() {
        resetState()
        val pwdBean = FileDecompressObserver.PasswordDialogBean(null)
        pwdBean.callback =
            object : BaseFileNameDialog.OnDialogButtonClickListener {
                override fun onClick(
                    dialog: AlertDialog,
                    whickButton: Int,
                    customNameInput: String?
                ) {
                    if (whickButton == DialogInterface.BUTTON_POSITIVE) {
                        passwordQueue.offer(customNameInput ?: "")
                        doVerifyPwdStep(2)
                    } else {
                        passwordQueue.clear()
                        pwdBean.clearCallback()
                        cancel()
                    }
                }
            }
        sendMessage(3, pwdBean)
    }

    /**
     * Message 4 is sent at once. Message 14 with the cancel listener follows after 200 ms unless
     * dismissVerifyPwdLoading removes it first.
     */
    fun showVerifyPwdLoading(cancelAction: DialogInterface.OnCancelListener) {
        FileManagerLog.debugWithTag(TAG, "showVerifyPwdLoading show loading dialog")
        sendMessage(4)
        sendDelayed(
            14,
            cancelAction,
            200L
        )
    }

    /*
     * * 检查目标文件盘符
     *
     * * @return true 检测不通过
     * */
    fun checkDestSpaceEnough(): Boolean {
        // Sums the selected entries' sizes, or uses the whole archive size when none are selected.
        // For example, selections of 10, 20 and 30 bytes check for 60 bytes.
        val selectedFiles = this.selectedFiles
        val totalSizes: Long =
            if (selectedFiles.isNullOrEmpty()) {
                sourceFile.size
            } else {
                selectedFiles.sumOf { it.size }
            }
        val spaceResult =
            FileUtils2.checkStorageSpace(
                destParentFile,
                totalSizes
            )
        // A true first element fails the check, and the second element goes out with message 8.
        if (spaceResult.first) {
            resetState()
            sendMessage(
                8,
                spaceResult.second
            )
            return true
        }
        return false
    }

    /**
     * Uses the current sourceFile and needs decompressHelper already set. It runs on the
     * verification worker thread.
     */
    fun verifyPassword(pwd: String?): Boolean =
        decompressHelper!!.verifyPassword(sourceFile, pwd)

    companion object {
        private const val TAG = "FileActionDecompress"
    }
}
