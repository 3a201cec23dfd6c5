/*
 * Restores selected recycle-bin items through RecycleFileManager and reports the outcome to a
 * FileRestoreObserver. execute keeps only FileItem2 entries and needs the observer's context to be
 * a ComponentActivity. It then clears its fields, so a second call finds no files and returns
 * after a warning. The private listener turns the operation result into a success flag and plays
 * the delete sound and vibration only on success.
 */
package com.velvatra.recyclebin.operation.action

import androidx.activity.ComponentActivity
import androidx.lifecycle.LifecycleOwner
import app.filelist.FileItem2
import app.recyclebin.api.RecycleFileManager
import com.velvatra.common.utils.DeleteSoundUtil
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.VibratorUtil
import com.velvatra.recyclebin.operation.BaseOperation
import com.velvatra.recyclebin.operation.OperationCallback
import app.recyclebin.dialog.FileRestoreObserver

class RecycleBinDeleteAction(
    lifecycle: LifecycleOwner,
    selectFiles: List<Any?>,
    requestCode: Int,
) {
    private var lifecycle: LifecycleOwner? = lifecycle
    private var selectFiles: List<Any?>? = selectFiles
    private var requestCode = requestCode
    private class RecycleBinDeleteListener(private val observer: FileRestoreObserver) :
        OperationCallback {
        override fun onOperationResult(
            opType: Int,
            result: BaseOperation.OperationResult
        ) {
            FileManagerLog.debugWithTag(
                TAG,
                "RecycleBinOperationListener total = ${result.totalCount} failed = ${result.failedCount}"
            )
            // Success means at least one item did not fail: total 5 with 2 failed gives true,
            // while total 5 with 5 failed, or total 0, gives false.
            if (result.totalCount > result.failedCount) {
                DeleteSoundUtil.onSoundRequested()
                VibratorUtil.vibrateIfEnabled()
            }
            observer.onActionDone(result.totalCount > result.failedCount)
        }
    }

    fun execute(uiObserver: FileRestoreObserver) {
        val files = selectFiles
        if (files.isNullOrEmpty()) {
            FileManagerLog.warnWithTag(TAG, "executeRecycleBinRestore, Failed to execute: select file is empty")
            return
        }
        val context = uiObserver.getContext()
        if (context is ComponentActivity) {
            FileManagerLog.debugWithTag(TAG, "executeRecycleBinRestore,  Use recycle bin delete function to execute")
            // Items that are not FileItem2 are dropped silently, so the list handed over may be
            // empty.
            RecycleFileManager.instance
                .restoreFiles(context, ArrayList(files.filterIsInstance<FileItem2>()), RecycleBinDeleteListener(uiObserver),
                    requestCode)
        } else {
            FileManagerLog.warnWithTag(TAG, "executeRecycleBinRestore,  Failed to execute: context is null or not an activity")
        }
        // Fields are cleared whether or not the restore was started.
        lifecycle = null
        selectFiles = null
        requestCode = -1
    }

    companion object {
        private const val TAG = "FileActionDelete"
    }
}
