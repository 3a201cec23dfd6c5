/*
 * Copies a list of source items into a destination by extending FileActionBaseCopyCut with a size
 * and space precheck, percentage progress, per-file success statistics and a final result
 * notification. checkException adds up source sizes into totalLength before any copy. copyFile
 * hands each file to FileCopyHelper with copyCallback, whose onProgress and onCopyFinished call
 * back into updateProgress and onDealFileSuccess. When initTempFileFlag has set useTempFile, every
 * destination path is queued in a MediaScanBatcher and flushed in onDealAllFilesEnd, where
 * anyFileCopied selects which result is sent.
 */
package com.velvatra.fileoperate.copy

import app.activity.ActivityCallbacks
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.fileaction.BaseFileActionObserver
import app.filelist.FileItem2
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.fileutils.FileUtils2
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.utils.ApkFileUtils
import com.velvatra.common.utils.AppState
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.StorageUtils
import com.velvatra.fileoperate.MediaScanBatcher
import com.oplus.filemanager.dfm.DfmManager
import file.transfer.FileTransferHandler
import java.io.File

open class FileActionCopy(lifecycle: Lifecycle, sourceFiles: List<FileItem2>, destFile: FileItem2) :
    FileActionBaseCopyCut(lifecycle, sourceFiles, destFile) {

    constructor(owner: LifecycleOwner, sourceFiles: List<FileItem2>, destFile: FileItem2) : this(owner.lifecycle, sourceFiles, destFile)

    /**
     * Percentage computed in updateProgress and reused by showCopyDialog when the dialog is shown
     * again.
     */
    var progress = 0
        private set
    /**
     * Grows by each source's size in checkException and is the divisor in updateProgress.
     */
    var totalLength = 0L

    var calculating = false

    override val tag: String = "FileActionCopy"

    var anyFileCopied = false

    var useTempFile = true
        private set

    /** The same value as [anyFileCopied]. */
    var hasSuccessFile: Boolean
        get() = anyFileCopied
        set(value) {
            anyFileCopied = value
        }

    /** The same value as [useTempFile]. */
    val isUseTempFile: Boolean
        get() = useTempFile
    private val tempFileHelper by lazy { MediaScanBatcher("_copy") }

    /**
     * Links FileCopyHelper back to this action: cancellation is read through isCanceled, and
     * progress and finished files go to updateProgress and onDealFileSuccess.
     */
    var copyCallback: FileCopyHelper.CopyListener = object : FileCopyHelper.CopyListener() {
        override val cancelChecker: () -> Boolean = { this@FileActionCopy.isCanceled() }

        // Once the action is canceled, false is returned and onCopyFailure is never called.
        override fun handleCopyFailure(sourceFile: File, destFile: File): Boolean {
            if (isCanceled()) {
                return false
            }
            return onCopyFailure(sourceFile, destFile)
        }

        override fun onProgress(copiedSize: Long) {
            updateProgress(copiedSize)
        }

        override fun onCopyFinished(
            sourceFile: File,
            destFile: File,
            isThirdPartyFile: Boolean,
        ) {
            onDealFileSuccess(sourceFile, destFile, isThirdPartyFile)
        }
    }
        private set

    override fun checkException(): Any? {
        // A non-null result from the base check wins, and only when it is null are sizes summed
        // and space checked.
        return super.checkException() ?: run {
            filesList.forEach { fileInfo ->
                fileInfo.path?.let {
                    totalLength += FileCopyHelper.calculateSize(File(it))
                }
            }
            FileManagerLog.debugWithTag(tag, "exceptionDetection: totalLength:$totalLength")
            // A negative total ends the check with 0 instead of testing free space.
            if (totalLength < 0) {
                return 0;
            }
            val spaceInfo = FileUtils2.checkStorageSpace(targetFile, totalLength)
            // The log marks a true first element as not enough space. Non-DFM targets get code 2
            // with the helper's second value, and DFM targets get code 11 with a message naming
            // the DFS root, or "/mnt/dfs/" when DfmManager returns null.
            if (spaceInfo.first) {
                FileManagerLog.debugWithTag(tag, "exceptionDetection: storage is not enough")
                if (!StorageUtils.isDfmPath(targetFile.path)) {
                    return Pair(
                        2,
                        spaceInfo.second
                    )
                }
                val dfmRootPath = DfmManager.getDfsRootPath() ?: "/mnt/dfs/"
                return Pair(
                    11,
                    context.getString(
                        StringRes.copy_failed_by_device_not_enough,
                        dfmRootPath
                    )
                )
            }
            return null
        }
    }

    /**
     * Records a statistic using the file extensions, or "other_file" for both when isOtherFile is
     * set, and marks anyFileCopied. It then finds the source's FileItem2 by absolute path; with no
     * match, fileType falls back to 1 and the category to "".
     */
    open fun onDealFileSuccess(sourceFile: File, destFile: File, isOtherFile: Boolean) {
        val fileTypeSource = ApkFileUtils.getFileExtension(sourceFile.absolutePath)
        val fileTypeTarget = ApkFileUtils.getFileExtension(destFile.absolutePath)
        StatisticsUtils.statisticsMapEvent(
            MyApplication.appContext, "copy_file",
            mapOf(
                "source_file_path" to sourceFile.absolutePath,
                "source_file_type" to if (isOtherFile) "other_file" else fileTypeSource,
                "target_file_type" to if (isOtherFile) "other_file" else fileTypeTarget,
            )
        )
        anyFileCopied = true
        val fileInfo = filesList.find { sourceFile.absolutePath == it.path }
        val fileType: Int = fileInfo?.fileType ?: 1
        val cateGoryName: String = fileInfo?.mimeType ?: ""
        Injector.injectFactory<ActivityCallbacks>()?.logEvent(
            sourceFile.absolutePath,
            destFile.absolutePath,
            fileType,
            cateGoryName
        )
    }

    override fun onDealAllFilesEnd() {
        // Pending destination paths are flushed before the result notification is sent.
        if (useTempFile) {
            tempFileHelper.flush()
        }
        // On success the code is -1000, or -1003 for an SD card target, and the target path is
        // then removed through FileTransferHandler. With nothing copied, -1001 is sent with 4. The
        // menu statistic is recorded in both cases.
        if (anyFileCopied) {
            if (!isTargetOnSdCard()) {
                notifyAction(
                    -1000,
                    targetFile.path
                )
            } else {
                notifyAction(
                    -1003,
                    targetFile.path
                )
            }

            Injector.injectFactory<FileTransferHandler>()?.removeIds(
                3,
                hashSetOf(targetFile.path)
            )
        } else {
            notifyAction(
                -1001,
                4
            )
        }
        StatisticsUtils.statisticsCommonEvent(context, "copy_menu_pressed")
    }

    override fun copyFile(sourceFile: File, destFile: File, isOtherFile: Boolean) {
        // The flag is set before notifying, so only the first file copied to an SD card shows the
        // toast.
        if (isTargetOnSdCard() && !isCopyWarningShown()) {
            setCopyWarningShown(true)
            notifyAction(
                -2003,
                MyApplication.appContext.resources.getString(StringRes.toast_copying_message),
            )
        }
        FileCopyHelper.copyFile(sourceFile, destFile, isOtherFile, copyCallback)
        // The path is queued after FileCopyHelper.copyFile returns.
        if (useTempFile) {
            tempFileHelper.addPath(destFile.absolutePath)
        }
    }

    override fun showCopyDialog() {
        notifyAction(
            -2000, BaseFileActionObserver.ProgressDialogBean(
                context.getString(StringRes.copy_file_dialog_title),
                false,
                progress
            )
        )
    }

    /**
     * Example: with totalLength 400 and copiedSize 100 this gives 25, and on an SD card 25*90/100
     * = 22. If totalLength is 0 or less, progress becomes 100.
     */
    private fun updateProgress(copiedSize: Long) {
        progress = if (totalLength > 0) {
            (copiedSize * 100 / totalLength).toInt()
        } else {
            100
        }
        if (isTargetOnSdCard()) {
            // Scale the progress down to 90% when the target is on an SD card
            progress = (progress.toFloat() * 90 / 100).toInt()
        }
        notifyAction(
            -2001,
            progress
        )
    }

    /**
     * Marks the action as calculating and passes the file's computed size to
     * copyCallback.addProgress before the copy starts.
     */
    override fun onStartFile(sourceFile: File) {
        calculating = true
        val size = JavaFileHelper.computeFileSize(sourceFile)
        copyCallback.addProgress(size)
    }

    /**
     * useTempFile is set from the target path first, but the returned value comes from the base
     * class.
     */
    override fun initTempFileFlag(): Boolean {
        useTempFile = AppState.isDatabaseOperation(context, targetFile.path)
        return super.initTempFileFlag()
    }
}
