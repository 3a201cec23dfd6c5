/*
 * Deletes a file or a whole directory tree depth-first and keeps a running total of the bytes
 * removed. delete checks the path and turns a stack overflow from a very deep tree into a toast.
 * deleteRecursively removes children before their parent and stops at the first entry it cannot
 * remove.
 */
package com.velvatra.common.fileutils

import app.filelist.FileItem2
import com.velvatra.common.StringRes
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.StorageUtils
import com.velvatra.common.utils.ToastUtils
import java.io.File

class FileDeleteHelper {
    /**
     * Sum of File.length() for each entry this instance removed. It is never reset, so calling
     * delete again on the same instance adds to the total.
     */
    var deletedBytes: Long = 0
        private set

    fun delete(fileBean: FileItem2): Boolean {
        val path: String? = fileBean.path
        if (path.isNullOrEmpty()) {
            FileManagerLog.warnWithTag(TAG, "delete failed: file path is null/empty")
            return false
        }
        return try {
            deleteRecursively(File(fileBean.path))
        } catch (e: StackOverflowError) {
            ToastUtils.showToast(StringRes.toast_file_name_deep_path)
            false
        }
    }

    private fun deleteRecursively(file: File): Boolean {
        val children = JavaFileHelper.listFiles2(file)
        if (children != null) {
            for (child in children) {
                if (!deleteRecursively(child)) {
                    return false
                }
            }
        }
        // The length is read before deleting because File.length() returns 0 once the file is
        // gone.
        val fileLength = file.length()
        if (file.delete()) {
            deletedBytes += fileLength
        } else {
            if (StorageUtils.isMissingDfmPath(file.absolutePath)) {
                return false
            }
            // An entry that failed to delete but no longer exists still counts as success, though
            // nothing is added to deletedBytes.
            val existFile = file.exists()
            FileManagerLog.warnWithTag(TAG, "delete file failed: exist=$existFile, file=${file.name}")
            if (existFile) {
                return false
            }
        }
        return true
    }

    companion object {
        private const val TAG = "FileDeleteHelper"
    }
}
