/*
 * Reuses the rename flow to create a folder. It opens the rename dialog with option 1 preselected,
 * appends the entered name to the item's path and makes the directories. On success, afterRun adds
 * the new path to the media database, asks FileTransferHandler to remove ids for the parent folder
 * and notifies -1000 with the path. On failure it notifies -1001.
 */
package com.velvatra.fileoperate.createdir

import androidx.lifecycle.LifecycleOwner

import app.filelist.FileItem2

import com.velvatra.common.fileutils.FileMediaHelper
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.fileoperate.rename.FileActionRename

import file.transfer.FileTransferHandler

import java.io.File

class FileActionCreateDir(lifecycle: LifecycleOwner, file: FileItem2):
    FileActionRename(lifecycle, file) {


    override fun showRenameDialog() {
        super.showRenameDialog()
        getRenameDialog()?.selectOption(1)
    }

    override fun doRename(file: FileItem2, newFileName: String): Boolean {
        FileManagerLog.d(TAG, "reallyExecuteAction: file=$newFileName, path=${file.path}")
        // The item's path is changed in place, so "/sdcard/Docs" with the name "New" becomes
        // "/sdcard/Docs/New". A null or empty path is left as it is.
        if (!file.path.isNullOrEmpty()) {
            file.path = file.path + File.separator + newFileName
        }
        FileManagerLog.d(TAG, "reallyExecuteAction: mkdir start")
        val result = JavaFileHelper.makeDirectories(file)
        FileManagerLog.d(TAG, "reallyExecuteAction: mkdir end, result: $result")
        return result
    }

    override fun afterRun(success: Boolean) {
        FileManagerLog.d(TAG, "Create dir: $success")
        if (success) {
            // Media registration and the transfer cleanup are skipped when the path is empty, but
            // -1000 is still sent.
            if (!getFile().path.isNullOrEmpty()) {
                FileMediaHelper.insertFileMediaDB(context, getFile().path!!, "_create_folder")
                val fileTransferHandler = Injector.injectFactory<FileTransferHandler>()
                fileTransferHandler?.removeIds(2, setOf(File(getFile().path!!).parent))
            }
            // -1000: folder created
            notifyAction(-1000, getFile().path)
        } else {
            // -1001: creating the folder failed
            notifyAction(-1001)
        }
    }

    companion object {
        private const val TAG = "FileActionCreateDir"
    }
}
