/*
 * Runs an archive preview as a notifier action. run makes the source readable as a local file
 * where needed, picks a decompress helper by archive type and calls previewArchive. It stores the
 * outcome in pendingResult, which afterRun turns into observer codes. For an encrypted type-5
 * archive, run blocks on lock while the password flow runs through observer codes.
 * showPasswordInputDialog fills passwordQueue, doVerifyPwdStep checks it on a background thread,
 * and notifyLockReleased wakes run. Progress and loading dialogs are posted with a 500 ms delay
 * and withdrawn by removeMessage, so steps that finish quickly never show them.
 */
package app.preview

import android.content.DialogInterface
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import app.fileaction.ActionNotifier
import app.fileaction.BaseFileActionObserver
import app.filelist.BaseFileBean
import com.velvatra.common.MyApplication
import com.velvatra.common.R
import com.velvatra.common.fileutils.FileUtils2
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.StorageUtils
import com.velvatra.common.utils.ToastUtils
import com.velvatra.fileoperate.FileOperateUtil
import com.velvatra.fileoperate.base.BaseFileNameDialog
import com.velvatra.fileoperate.compress.CompressErrorHelper
import com.velvatra.fileoperate.decompress.DecompressHelper
import com.velvatra.fileoperate.decompress.FileDecompressObserver
import com.velvatra.fileoperate.decompress.P7ZipDecompressHelper
import com.velvatra.fileoperate.decompress.PasswordQueue
import java.io.File

/**
 * 压缩文件预览处理类
 */
class PreviewCompressController(
    lifecycle: Lifecycle,
    sourceFile: BaseFileBean,
    observer: FileDecompressObserver? = null,
    var targetFile: BaseFileBean? = null,
    private val checkStorage: Boolean = true,
) : ActionNotifier(lifecycle) {

    companion object {
        private const val TAG = "FileActionPreviewCompress"
        /**
         * Equals 524288 bytes. copyToTempFileByUri passes true to copyUriToFile only for sources
         * larger than this.
         */
        private const val SOURCE_COPY_THRESHOLD = 512L * 1024L
    }

    /**
     * Filled by the dialog callback and drained by the background verify loop. lastPassword
     * refills the dialog after a failure or a cancel.
     */
    val passwordQueue = PasswordQueue()
    private var decompressHelper: DecompressHelper? = null

    protected var sourceFile = sourceFile
    protected var observer: FileDecompressObserver? = observer
    private var lifecycle: Lifecycle? = lifecycle
    /**
     * Written by run and read by afterRun. For code 111, afterRun also needs a non-null second
     * value.
     */
    private var pendingResult: Pair<Int, Any?>? = null

    private val lock = Object()

    /**
     * Makes a second step-2 call during a running loop only show the loading dialog. Its password
     * stays queued for that loop.
     */
    @Volatile
    private var isVerifying = false

    // 记录当前校验流程到哪一步了
    private var verifyStep = 0

    /**
     * Returns false only when the file at a given path is missing, no helper fits, or there is
     * neither path nor uri. A failed temp copy returns true and leaves its code in pendingResult.
     */
    override fun run(): Boolean {
        val path = sourceFile.filePath
        // A source given only by uri skips this existence check.
        if (!path.isNullOrEmpty() && !JavaFileHelper.fileExists(sourceFile)) {
            FileManagerLog.d(TAG, "Source file not exist")
            if (StorageUtils.isMissingDfmPath(sourceFile.filePath)) {
                notifyObserver(118)
            } else {
                notifyObserver(117)
            }
            return false
        }
        if (!path.isNullOrEmpty() || sourceFile.uri != null) {
            // The opening-progress dialog is delayed 500 ms, and every exit after this point
            // removes it.
            postResult(
                -2000,
                BaseFileActionObserver.ProgressDialogBean(
                    context.getString(R.string.dialog_open_compress_file), true),
                500
            )
            FileUtils2.deleteUriTempDir()
            //预览压缩文件，判断一下压缩文件类型，用哪个解压缩
            val compressType = FileUtils2.getCompressFileType(sourceFile)
            decompressHelper = CompressErrorHelper.getDecompressHelper(compressType)
            if (decompressHelper == null) {
                removeMessage(-2000)
                notifyObserver(116)
                FileManagerLog.d(TAG, "getDecompressHelper is null, compressType=$compressType")
                return false
            }
            // A uri-only source is copied into the temp dir, and the copy's path and size are
            // written back so the helper can read it as a file.
            if (path.isNullOrEmpty() && targetFile != null) {
                val uri = sourceFile.uri!!
                val result = copyToTempFileByUri(uri, targetFile!!)
                if (!result.first || result.second == null) {
                    removeMessage(-2000)
                    pendingResult = Pair(result.third, null);
                    FileManagerLog.d(TAG, "checkDestStorageSpace false")
                    return true
                }
                sourceFile.filePath = result.second!!.filePath
                sourceFile.size = result.second!!.size
            } else if (StorageUtils.isDfmPath(sourceFile.filePath) && compressType == 5) {
                FileManagerLog.d(TAG, "previewDecompress dfs 7z copyToTempFileByDfm")
                val result = FileOperateUtil.copyToTempFileByDfm(sourceFile, BaseFileBean())
                if (!result.first || result.second == null) {
                    removeMessage(-2000)
                    pendingResult = Pair(result.third, null);
                    FileManagerLog.d(TAG, "checkDestStorageSpace false")
                    return true
                }
                sourceFile = result.second as BaseFileBean
                FileManagerLog.d(
                    TAG,
                    "dfs compress copy success " + sourceFile.filePath + "," + sourceFile.size
                )
            }
            // Types other than 5 preview at once. For type 5, checkPreviewNeedEncrypted may block
            // for the password flow; if it returns false, pendingResult stays null.
            if (compressType != 5 || checkPreviewNeedEncrypted()) {
                pendingResult = applyPassword(passwordQueue.currentPassword())
                // A 114 from a non-P7Zip helper triggers a second attempt with the type-5 helper
                // after the encryption check. If that check fails, the earlier 114 stays.
                if (pendingResult != null && pendingResult!!.first == 114 && decompressHelper !is P7ZipDecompressHelper) {
                    decompressHelper = CompressErrorHelper.getDecompressHelper(5)
                    if (checkPreviewNeedEncrypted()) {
                        pendingResult = applyPassword(passwordQueue.currentPassword())
                    }
                }
            }
            removeMessage(-2000)
            return true
        }
        FileManagerLog.d(TAG, "Source is null");
        return false
    }

    /**
     * 弹出密码输入框
     */
    fun showPasswordInputDialog() {
        abort()
        val b = FileDecompressObserver.PasswordDialogBean(null)
        // Positive queues any non-null input and starts step 2. Any other button empties the
        // queue, detaches the callback and cancels, and onCancelled then wakes a blocked run.
        b.callback = object : BaseFileNameDialog.OnDialogButtonClickListener {
            override fun onClick(dialog: AlertDialog, which: Int, input: String?) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    input?.let { passwordQueue.offer(it) }
                    doVerifyPwdStep(2);
                } else {
                    passwordQueue.clear()
                    b.clearCallback()
                    cancel()
                }
            }
        }
        notifyObserver(3, b)
    }

    fun abort() {
        removeMessage(-2000)
        notifyObserver(-2002)
    }

    /**
     * 解压预览的时候，预览接口可能返回其实需要输入密码
     */
    fun checkPreviewNeedEncrypted(): Boolean {
        Log.d(TAG, "checkPreviewNeedEncrypted start")
        // Only the P7Zip helper is asked about encryption. With any other helper, or an
        // unencrypted archive, the method just aborts and returns true.
        if (decompressHelper is P7ZipDecompressHelper) {
            val p7ZipDecompressHelper = (decompressHelper as P7ZipDecompressHelper)
            if (p7ZipDecompressHelper.isEncrypted(sourceFile)) {
                doVerifyPwdStep(1)
                // A cancel before the wait skips it. Otherwise run blocks until
                // notifyLockReleased, and a cancel seen after waking returns false.
                if (!isCancelled()) {
                    if (waitLockReleased()) {
                        if (isCancelled()) {
                            FileManagerLog.e(TAG, "checkPreviewNeedEncrypted cancel")
                            return false
                        }
                    } else {
                        FileManagerLog.e(TAG, "checkPreviewNeedEncrypted wait error")
                        return false
                    }
                }
                FileManagerLog.d(TAG, "checkPreviewNeedEncrypted finish")
            }
        }
        abort()
        return true
    }

    /**
     * A failure or a missing result sends -1001 with 114. Code 111 with data sends -1000 with the
     * path and data, and without data falls back to -1001. Codes 112 to 115 are forwarded as they
     * are, with a storage toast first for 115. Other codes send nothing.
     */
    override fun afterRun(success: Boolean) {
        if (!success || pendingResult == null) {
            notifyObserver(
                -1001,
                114
            )
        } else {
            when (pendingResult!!.first) {
                111 -> {
                    if (pendingResult!!.second != null) {
                        notifyObserver(
                            -1000,
                            Pair(sourceFile.filePath!!, pendingResult!!.second!!)
                        )
                    } else {
                        notifyObserver(
                            -1001,
                            114
                        )
                    }
                }

                112, 113 -> {
                    notifyObserver(pendingResult!!.first)
                }

                114 -> {
                    notifyObserver(
                        114
                    )
                }

                115 -> {
                    ToastUtils.show(R.string.storage_space_not_enough)
                    notifyObserver(115)
                }
            }
        }
    }

    override fun release() {
        super.release()
        this.lifecycle = null
        this.observer = null
    }

    /**
     * 显示校验密码的弹窗
     */
    fun showVerifyPwdLoading(cancelAction: DialogInterface.OnCancelListener) {
        FileManagerLog.d(TAG, "showVerifyPwdLoading show loading dialog")
        // Code 4 hides the password dialog. The loading dialog (code 14) waits 500 ms, so a quick
        // check withdraws it before it appears.
        notifyObserver(4);
        postResult(14, cancelAction, 500L)
    }


    /**
     * Setting verifyStep to 1 stops a later successful verify from waking run. The dialog is then
     * refilled with the last password, and the queued passwords are dropped.
     */
    private val onVerifyCancel = DialogInterface.OnCancelListener { _ ->
        FileManagerLog.e(TAG, "doVerifyPwdStep cancel verify password, reshow password dialog")
        verifyStep = 1
        notifyObserver(
            16,
            passwordQueue.lastPassword()
        )
        passwordQueue.clearPending()
    }

    /**
     * 校验密码
     * 注意：此处需要考虑多次校验密码进入的情况
     */
    fun doVerifyPwdStep(step: Int) {
        FileManagerLog.e(TAG, "doVerifyPwdStep " + Thread.currentThread().name + " step:" + step)
        // Recorded before branching so the background loop can tell at its end whether a cancel
        // moved the flow back to step 1.
        verifyStep = step
        when (step) {
            1 -> {
                showPasswordInputDialog()
            }

            2 -> {
                showVerifyPwdLoading(onVerifyCancel)
                if (isVerifying) {
                    FileManagerLog.e(
                        TAG,
                        "doVerifyPwdStep Current is verifying pwd, only show loading dialog"
                    )
                    return
                }
                isVerifying = true
                // Checks every queued password in order, including ones added while it runs, and
                // keeps only the last result. For example, queue [a, b] with a right and b wrong
                // ends as a failure, and an empty queue also fails.
                runInBackground {
                    var result = false
                    while (passwordQueue.hasPending()) {
                        val pwd = passwordQueue.poll()
                        result = verifyPassword(pwd)
                        FileManagerLog.d(
                            TAG,
                            "doVerifyPwdStep verify result:$result 剩余:${passwordQueue.pendingCount()}"
                        )
                    }
                    isVerifying = false
                    if (result) {
                        FileManagerLog.d(
                            TAG,
                            "doVerifyPwdStep verify success, step should is 2 current:$verifyStep"
                        )
                        dismissVerifyPwdLoading(false)
                        // A success after the loading dialog was cancelled leaves run waiting,
                        // since verifyStep is then 1.
                        if (verifyStep == 2) {
                            notifyLockReleased()
                        }
                    } else {
                        FileManagerLog.e(
                            TAG,
                            "doVerifyPwdStep verify password failed"
                        )
                        // Failure reopens the password dialog with the last password and then
                        // sends 5, so the observer marks it incorrect.
                        dismissVerifyPwdLoading(true)
                        notifyObserver(5)
                    }
                }
            }
        }
    }

    /**
     * 校验密码结束，隐藏校验密码的弹框，展示密码输入框
     */
    fun dismissVerifyPwdLoading(showPasswordInput: Boolean) {
        FileManagerLog.e(
            TAG,
            "dismissVerifyPwdLoading hide loading dialog，show password dialog：$showPasswordInput"
        )
        // Removing message 14 first keeps a still-delayed loading dialog from appearing after code
        // 15 closes it.
        removeMessage(14);
        notifyObserver(15);
        if (showPasswordInput) {
            notifyObserver(
                16,
                passwordQueue.lastPassword()
            )
        }
    }

    /**
     * 校验密码
     */
    fun verifyPassword(pwd: String?): Boolean {
        return decompressHelper!!.verifyPassword(sourceFile, pwd)
    }

    /**
     * 应用密码后再次尝试预览
     */
    fun applyPassword(password: String?): Pair<Int, Any?>? {
        // A non-empty password is registered with P7ZipDecompressHelper under the source path. A
        // null or empty one previews without registering.
        if (!TextUtils.isEmpty(password)) {
            P7ZipDecompressHelper.putPassword(
                sourceFile.filePath!!, password!!
            )
        }
        return decompressHelper!!.previewArchive(sourceFile);
    }

    override fun onCancelled() {
        // Wakes run if it is blocked in checkPreviewNeedEncrypted, so it sees the cancel.
        notifyLockReleased()
        super.onCancelled()
    }


    fun copyToTempFileByUri(
        fileUri: Uri,
        targetFileBean: BaseFileBean
    ): Triple<Boolean, BaseFileBean?, Int> {
        try {
            val pfd = MyApplication.appContext.contentResolver.openFileDescriptor(fileUri, "r")
            // A null descriptor counts as size 0.
            val fileSize = pfd?.statSize ?: 0L
            pfd?.close()
            val storageState = FileUtils2.checkStorageSpace(
                targetFileBean,
                fileSize
            )
            FileManagerLog.d(TAG, "copyToTempFileByUri storageState.first = " + storageState.first)
            // A true first value ends the copy with 115, which afterRun shows as a storage toast.
            if (storageState.first) {
                return Triple(false, null, 115);
            }
            //压缩包文件名最长保留127个字符
            var fileName = fileUri.toString().let {
                return@let FileUtils2.getFileNameFromPath(it)
            }
            // A 200-character name keeps its first 127 characters.
            if (fileName.length > 127) {
                fileName = fileName.substring(0, 127)
            }
            val descFile = File(FileUtils2.getUriTempDir()).resolve(fileName)
                .toPath();

            // For example, a 1048576-byte source passes true and a 100000-byte one passes false.
            val copyResult = FileUtils2.copyUriToFile(fileUri, descFile, fileSize > SOURCE_COPY_THRESHOLD);
            if (copyResult) {
                val fileItem = BaseFileBean()
                fileItem.filePath = descFile.toString()
                fileItem.size = fileSize
                // 111 marks success. An exception or a failed copy falls through to 114.
                return Triple(true, fileItem, 111);
            }
        } catch (e: java.lang.Exception) {
            FileManagerLog.e(TAG, "copyFileWithUri e=$e")
        }
        return Triple(false, null, 114)
    }

    fun notifyLockReleased() {
        try {
            synchronized(lock) {
                // notify wakes one thread already waiting on lock and is not remembered otherwise,
                // so it only matters while run is inside waitLockReleased.
                lock.notify()
            }
        } catch (e: Exception) {
            FileManagerLog.d(TAG, "notifyLockReleased: " + e.message)
        }
    }

    /**
     * Returns true once woken and false if wait throws, for example on interruption. Any single
     * wake-up ends the wait.
     */
    fun waitLockReleased(): Boolean {
        return try {
            synchronized(lock) {
                lock.wait()
            }
            true
        } catch (e: Exception) {
            false
        }
    }
}
