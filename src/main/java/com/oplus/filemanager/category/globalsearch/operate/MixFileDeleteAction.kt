/*
 * Deletes a mixed selection of search results once the user confirms in a dialog. beforeRun sorts
 * the selection into local and dfm lists. run then posts a dialog bean and parks the worker thread
 * on a lock until the neutral button or onCancelled wakes it. If the action is still not
 * cancelled, reallyExecuteAction hands each list to a delete handle from the injected
 * FileActionProvider and posts the cloud notifier. It then checks that the per-group counts add up
 * to the selection size, and afterRun reports the outcome by message code.
 */
package com.oplus.filemanager.category.globalsearch.operate

import android.content.DialogInterface
import androidx.activity.ComponentActivity
import cloud.CloudDocumentApi
import cloud.CloudDriveNotifier
import com.velvatra.common.StringRes
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.ResourceUtils
import com.oplus.filemanager.category.globalsearch.bean.DfmFileBean
import com.oplus.filemanager.category.globalsearch.bean.LabelFileBean
import app.fileaction.ActionNotifier
import app.fileaction.BaseFileActionObserver
import app.filelist.CursorFileItem
import app.filelist.FileItem2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import fileaction.FileActionProvider

class MixFileDeleteAction(
    val activity: ComponentActivity,
    private val selectFiles: List<FileItem2>,
) : ActionNotifier(activity) {

    /**
     * Built by setupDialog at the start of run and sent with message 0; it carries the file count
     * and the button handler.
     */
    private var dialogObserver: MixFileDeleteObserver.FileDeleteBean? = null
    private val lock = Object() //锁，等待用户在弹窗中确认后继续执行

    var localFiles = mutableListOf<FileItem2>()
    var dfmFiles = mutableListOf<FileItem2>()
    var sdFiles = mutableListOf<FileItem2>()

    /**
     * Releases the lock so a worker thread parked in run does not stay blocked after cancellation.
     */
    override fun onCancelled() {
        notifyLockReleased()
        super.onCancelled()
    }

    override fun run(): Boolean {
        setupDialog(selectFiles.size)
        sendMessage(0, dialogObserver)
        // A cancel that arrives before the wait returns at once without parking the thread.
        if (isCancelled()) return false
        try {
            synchronized(lock) {
                lock.wait()
            }
        } catch (e: InterruptedException) {
            FileManagerLog.errorWithTagAndThrowable(TAG, "run interrupted", e)
            return false
        }
        // Rechecked after waking because onCancelled also releases the lock, and the dialog's
        // non-neutral buttons go through cancel.
        val cancelled = isCancelled()
        FileManagerLog.debugWithTag(TAG, "Continue to execute: isCancelled=$cancelled")
        if (cancelled) return false
        return reallyExecuteAction(selectFiles)
    }

    fun onDeleteComplete() {
        // Clears the same -2000 progress code that showDeletingDialog posts.
        clearProgress(-2000)
        sendMessage(-2002)
    }

    /**
     * 根据文件类型对文件进行分类，方便后续处理
     */
    private fun classifyFiles() {
        for (file in selectFiles) {
            // A file of any other type goes into no list, so it is missing from the count sum and
            // reallyExecuteAction returns false.
            when (file) {
                is DfmFileBean -> {
                    dfmFiles.add(file)
                }

                is LabelFileBean, is CursorFileItem -> {
                    localFiles.add(file)
                }

            }

        }
    }


    private fun directDeleteCloudFiles() : Int{

        val cloudDoc = Injector.injectFactory<CloudDocumentApi>()

        CloudDriveNotifier.notifyResult(cloudDoc)

        // Always 0, so cloud files contribute nothing to the count check in reallyExecuteAction.
        return 0
    }

    private fun directDeleteDfmFiles(): Int {


        val actionProvider = Injector.injectFactory<FileActionProvider>()

        val handle = actionProvider?.getFileActionDelete(
            activity,
            dfmFiles,
            false,
            2054,
            0,
            true
        )
        handle?.execute(object : BaseFileActionObserver(activity) {
            override fun onFailed(success: Boolean, data: Any?) {
                super.onFailed(success, data)
                FileManagerLog.debugWithTag(
                    TAG,
                    "directDeleteLocalFiles result:$success data:$data"
                )
            }
        })

        // Returns the size of the list handed to the handle, not a count of confirmed deletions;
        // the observer only logs failures.
        return dfmFiles.size
    }

    private fun directDeleteLocalFiles(): Int {

        val actionProvider = Injector.injectFactory<FileActionProvider>()

        val handle = actionProvider?.getFileActionDelete(
            activity,
            localFiles,
            false,
            1002,
            0,
            true
        )

        handle?.execute(object : BaseFileActionObserver(activity) {
            override fun onFailed(success: Boolean, data: Any?) {
                super.onFailed(success, data)
                FileManagerLog.debugWithTag(
                    TAG,
                    "directDeleteLocalFiles result:$success data:$data"
                )
            }
        })

        // As with dfm files, this is the list size rather than a confirmed result.
        return localFiles.size
    }


    private fun setupDialog(fileSize: Int) {
        dialogObserver = MixFileDeleteObserver.FileDeleteBean(fileSize) { dialog, which ->
            FileManagerLog.debugWithTag(TAG, "onDialogClick $which")
            // Only the neutral button lets run continue to the deletion; every other button
            // cancels the action.
            when (which) {
                DialogInterface.BUTTON_NEUTRAL -> {
                    notifyLockReleased()
                }

                else -> {
                    cancel()
                }
            }
        }
    }

    private fun notifyLockReleased() {
        FileManagerLog.debugWithTag(TAG, "notifyLockReleased")
        synchronized(lock) {
            lock.notify()
        }
    }

    fun reallyExecuteAction(files: List<FileItem2>): Boolean {

        FileManagerLog.debugWithTag(TAG, "reallyExecuteAction")

        showDeletingDialog()

        val deleteValue = files.size

        // runBlocking holds the worker thread until all three steps finish, and the local and dfm
        // handles are created and executed on the main dispatcher, local first. For example, two
        // CursorFileItem and one DfmFileBean give 2 + 0 + 1 = 3, which matches a size of 3, so the
        // result is true.
        val result = runBlocking(Dispatchers.IO) {

            val localDeleteValue = withContext(Dispatchers.Main) {
                directDeleteLocalFiles()
            }

            val cloudDeleteValue = directDeleteCloudFiles()

            val dfmDeleteValue = withContext(Dispatchers.Main){
                directDeleteDfmFiles()
            }

            FileManagerLog.warnWithTag(
                TAG,
                "reallyExecuteAction result-> " +
                        "all:${deleteValue} local:$localDeleteValue cloud:$cloudDeleteValue, dfm:$dfmDeleteValue"
            )

            deleteValue == localDeleteValue + cloudDeleteValue + dfmDeleteValue
        }

        onDeleteComplete()

        return result
    }

    private fun showDeletingDialog() {
        val progressData = BaseFileActionObserver.ProgressDialogBean(
            title = ResourceUtils.getString2(StringRes.dialog_deleting),
            indeterminate = true
        )

        // Posted after a 200 ms delay, and cleared by the -2000 code in onDeleteComplete.
        sendDelayed(
            -2000,
            progressData,
            200
        )
    }

    override fun afterRun(success: Boolean) {
        super.afterRun(success)
        if (success) {
            sendMessage(-1000)
        } else {
            sendMessage(-1001)
        }
    }

    override fun beforeRun() {
        super.beforeRun()
        // Classification has to happen before run, because reallyExecuteAction reads localFiles
        // and dfmFiles without rebuilding them.
        classifyFiles()
    }

    companion object {
        private const val TAG = "MixFileDeleteAction"
    }
}
