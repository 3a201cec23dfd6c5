/*
 * Copies files, adding a storage-size check to the base detection. detectException sums the source
 * sizes and asks FileUtils2 whether the target has room. workRun decides, per target, whether the
 * media database is touched. onDealFile copies recursively through FileCopyHelper with a listener
 * that reports cancellation and per-file success back to this object. Destination paths are
 * batched into dbHelper and flushed in finishDatabase.
 */
package com.oplus.fileservice.operate.internal.copy

import android.content.Context
import app.activity.ActivityCallbacks
import com.velvatra.common.fileutils.FileUtils2
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.utils.AppState
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.oplus.fileservice.operate.internal.ConflictPolicy
import app.fileinfo.DestPathHolder
import app.fileops.operate.FileInfo
import app.fileops.operate.NotifyMediaScannerBatchAction
import operate.OperationResult
import app.transfer.FileCopyListener
import app.transfer.toDownloadTask
import java.io.File

open class CopyFileOperate(val context: Context) : BaseCopyCutOperate() {

    /**
     * The sum of FileCopyHelper.computeSize over all sources, built up in detectException.
     */
    private var totalLength = 0L
    private var fileDealt = false
    private var skipped = false

    /**
     * Set in workRun for each run, and checked before every addPath and before flush.
     */
    private var isOperateDatabase = true

    private val dbHelper: NotifyMediaScannerBatchAction by lazy { NotifyMediaScannerBatchAction("_copy") }

    private var callback = object : FileCopyListener {
        // A lambda is returned rather than a value, so the copy reads isCancelled afresh each time
        // it checks.
        override fun cancelCheck(): () -> Boolean = { isCancelled }

        // Once the operation is cancelled, this returns false without asking the overridable
        // checkCopyFile.
        override fun checkCopyFile(sourceFile: File, destFile: File): Boolean {
            return if (isCancelled) {
                false
            } else {
                this@CopyFileOperate.checkCopyFile(sourceFile, destFile)
            }
        }

        override fun dealFileSuccess(sourceFile: File, destFile: File) = onDealFileSuccess(sourceFile, destFile)
    }

    override fun detectException(sourceInfos: List<FileInfo>, targetInfo: FileInfo): Any? {
        // Any base failure is returned first, so sizes are only computed after the base checks
        // pass.
        super.detectException(sourceInfos, targetInfo)?.let {
            return it
        }
        for (source in sourceInfos) {
            // Sources with a null path are skipped through the continue inside the size
            // expression.
            totalLength += FileCopyHelper.computeSize(File(source.data ?: continue))
        }

        FileManagerLog.debugWithTag("CopyFileOperate", "exceptionDetection: totalLength = $totalLength")
        if (totalLength < 0) {
            return SOURCE_INVALID
        }

        // When the first element is true, the result becomes Pair(TARGET_INVALID_STORAGE, …),
        // which innerPerform maps to notEnoughSpace.
        val checkStorageSpace = FileUtils2.checkStorageSpace(targetInfo.toDownloadTask(), totalLength)
        if (checkStorageSpace.first) {
            return Pair(TARGET_INVALID_STORAGE, checkStorageSpace.second)
        }

        return null
    }

    override fun finishDatabase() {
        if (isOperateDatabase) {
            dbHelper.flush()
        }
    }

    override fun onDealFile(sourceFile: File, destFile: File): Boolean {
        val result = FileCopyHelper.copyRecursive(sourceFile, destFile, listener = callback)
        FileManagerLog.debugWithTag(
            "CopyFileOperate",
            "onDealFile -> copy result = $result ;  sourceFile = $sourceFile ; destFile =$destFile"
        )
        if (isOperateDatabase) {
            // The destination path is queued whether or not the copy succeeded.
            dbHelper.addPath(destFile.absolutePath)
        }
        return result
    }

    override fun skipFile(sourceFile: File) {
        skipped = true
        JavaFileHelper.computeFileSize(sourceFile)
    }

    override fun workRun(
        sourceInfos: List<FileInfo>,
        targetInfo: FileInfo,
        conflictPolicy: ConflictPolicy
    ): OperationResult {
        // This is decided before super.workRun so that onDealFile and finishDatabase see the value
        // for this target.
        isOperateDatabase = AppState.isDatabaseOperation(context, targetInfo.data)
        FileManagerLog.debugWithTag("CopyFileOperate", "workRun -> mIsOperateDatabase = $isOperateDatabase")
        return super.workRun(sourceInfos, targetInfo, conflictPolicy)
    }

    private fun onDealFileSuccess(sourceFile: File, destFile: File) {
        fileDealt = true

        // The file type and the MIME type (empty if null) are taken from the source path. They are
        // logged with both paths only if an ActivityCallbacks can be injected.
        val destPathHolder = DestPathHolder(sourceFile.absolutePath)
        val type = destPathHolder.fileType
        val migrationType = destPathHolder.mimeType.orEmpty()

        Injector.injectFactory<ActivityCallbacks>()?.logEvent(
            sourceFile.absolutePath,
            destFile.absolutePath,
            type,
            migrationType
        )
    }
}
