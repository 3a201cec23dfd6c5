/*
 * Saves the given items into a destination folder by reusing the copy action's flow and overriding
 * its hooks. checkException first sums the item sizes and reports when space is short. For each
 * file, onStartFile and copyFile then find the first given item that is that file or a folder
 * above it. onStartFile adds that item's size to progress, and copyFile copies it from a local
 * path or a content URI. When isUseTempFile is set, destination paths go into a lazily created
 * batcher, which onDealAllFilesEnd flushes before reporting success or failure to the UI.
 */
package com.velvatra.fileoperate.save

import androidx.lifecycle.LifecycleOwner
import com.velvatra.common.StringRes
import com.velvatra.common.fileutils.FileUtils2
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.StorageUtils
import com.velvatra.fileoperate.FileOperateUtil
import com.velvatra.fileoperate.MediaScanBatcher
import com.velvatra.fileoperate.copy.FileActionCopy
import com.velvatra.fileoperate.copy.FileCopyHelper
import app.fileaction.BaseFileActionObserver
import app.filelist.FileItem2
import file.transfer.FileTransferHandler
import java.io.File

class FileActionSave(lifecycle: LifecycleOwner, sourceFiles: List<FileItem2>, destFile: FileItem2) :
    FileActionCopy(lifecycle, sourceFiles, destFile) {

    /**
     * Only records that at least one file got through; onDealAllFilesEnd reads this flag to choose
     * between the success and failure notices.
     */
    override fun onDealFileSuccess(sourceFile: File, destFile: File, isMove: Boolean) {
        hasSuccessFile = true
    }

    /**
     * Created on first use only; it collects destination paths in copyFile and is flushed once in
     * onDealAllFilesEnd, both only when isUseTempFile is set.
     */
    val tempFileHelper: MediaScanBatcher by lazy { MediaScanBatcher("_save") }

    override fun checkException(): Any? {

        operateFiles.forEach {
            totalLength += it.size
        }
        FileManagerLog.debugWithTag(tag, "exceptionDetection: totalLength:$totalLength")
        // A negative sum returns 0 instead of null or a pair, so the space check below is skipped.
        if (totalLength < 0) return 0
        // A true first value means the destination lacks room for totalLength, and a message
        // naming the storage kind is returned with the code. Otherwise null lets the action go on.
        if (FileUtils2.checkStorageSpace(mDestFile, totalLength).first) {
            FileManagerLog.debugWithTag(tag, "exceptionDetection: storage is not enough")
            var message = ""
            // Storage type of the destination: 1 and 11 phone storage, 2 SD card, others OTG
            when (StorageUtils.getStorageTypeByPath(context, mDestFile.filePath)) {
                1 -> {
                    message = context.getString(StringRes.phone_storage_can_not_save)
                }

                2 -> {
                    message = context.getString(StringRes.sd_storage_can_not_save)
                }

                11 -> {
                    message = context.getString(StringRes.phone_storage_can_not_save)
                }

                else -> {
                    message = context.getString(StringRes.otg_storage_can_not_save)
                }
            }
            // 5: not enough storage space
            return Pair(5, message)
        }
        return null
    }

    override fun onDealAllFilesEnd() {
        if (isUseTempFile) {
            tempFileHelper.flush()
        }
        FileManagerLog.debugWithTag(tag, "onDealAllFilesEnd mHasSuccessFile = $hasSuccessFile")
        // On success the destination path is also removed from the transfer handler's ids under 3;
        // this step is skipped when the injector returns no handler.
        if (hasSuccessFile) {
            // -1000: action succeeded
            notifyUiTask(-1000, mDestFile.filePath)
            Injector.injectFactory<FileTransferHandler>()?.removeIds(
                3, hashSetOf(mDestFile.filePath)
            )
        } else {
            // -1001: action failed
            notifyUiTask(-1001, 4)
        }
    }

    override fun copyFile(sourceFile: File, destFile: File, isMove: Boolean) {
        FileManagerLog.debugWithTag(tag, "onDealFile mOperateFiles[0].mLocalFileUri = ${operateFiles[0].uri}")
        // Uses the first item whose path is the file's path or a folder above it and stops there;
        // a file that matches no item is not copied, yet its destination path is still batched.
        run dealSaveType@ {
            operateFiles.forEach {
                if (it.path == null) {
                    return@forEach
                }
                if (sourceFile.absolutePath != it.path!! &&
                    !sourceFile.absolutePath.startsWith(it.path!!.trimEnd(File.separatorChar) + File.separator)
                ) {
                    return@forEach
                }
                if (it.isLocalFile) {
                    // A local item is copied from its own path rather than from sourceFile. Any
                    // other item is read through its URI, which must be non-null here.
                    FileCopyHelper.copyFile(File(it.path!!), destFile, false, copyCallback)
                } else {
                    FileCopyHelper.copyToFileByUri(it.uri!!, destFile.toPath(), true, copyCallback)
                }
                return@dealSaveType
            }
        }
        if (isUseTempFile) {
            tempFileHelper.addPath(destFile.absolutePath)
        }
    }

    override fun showCopyDialog() {
        // -2000: show progress dialog
        notifyUiTask(
            -2000, BaseFileActionObserver.ProgressDialogBean(
                context.getString(StringRes.copy_file_dialog_title), false, progress
            )
        )
    }

    override fun onStartFile(sourceFile: File) {
        calculating = true
        operateFiles.forEach {
            if (it.path == null) {
                return@forEach
            }
            if (sourceFile.absolutePath != it.path!! &&
                !sourceFile.absolutePath.startsWith(it.path!!.trimEnd(File.separatorChar) + File.separator)
            ) {
                return@forEach
            }
            // The matching item's size is added to progress once, and the return leaves
            // onStartFile at the first match, using the same lookup as copyFile.
            copyCallback.addProgress(it.size)
            return
        }
    }
}
