/*
 * Compresses the selected files into a zip inside a destination folder and reports each stage
 * through postResult codes. run validates the input, and validateFileTotalSize sums the sizes and
 * checks free space. reallyCompressFile then builds the zip with the compressor that
 * CompressFactory picks for compressLevel. The progress listener turns byte counts into
 * percentages of totalSize, so the size sum must run before compressing. onDestroy cancels any
 * running compressor and wakes one thread waiting on lock.
 */
package com.velvatra.fileoperate.compress

import androidx.lifecycle.LifecycleOwner
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.fileutils.FileMediaHelper
import com.velvatra.common.fileutils.FileUtils2
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.utils.AppState
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import app.compat.MediaScannerCompat
import app.fileaction.ActionNotifier
import app.fileaction.BaseFileActionObserver.ProgressDialogBean
import app.fileinfo.DestPathHolder
import app.filelist.FileItem2
import file.transfer.FileTransferHandler
import java.io.File

class FileActionCompress(lifecycle: LifecycleOwner, selectFiles: List<FileItem2>, private var destParentFile: FileItem2, private var compressFileName: String, private var compressLevel: Int = 1) : ActionNotifier(lifecycle) {

    /**
     * Monitor that notifyLockReleased signals on destroy, waking one thread waiting on it, if
     * there is one.
     */
    private val lock = Object()

    private fun notifyLockReleased() {
        try {
            synchronized(lock) {
                lock.notify()
            }
        } catch (e: Exception) {
            FileManagerLog.d(TAG, "notifyLockReleased: ${e.message}")
        }
    }
    private var compressor: CompressHelper? = null
    private var totalSize: Long = 0
    companion object {
        private const val TAG = "FileActionCompress"
        /**
         * A null or blank name gives null so callers can fall back; "report" gives "report.zip".
         */
        fun toZipName(name: String?): String? = if (name.isNullOrBlank()) null else "$name.zip"
    }
    override fun onDestroy() {
        notifyLockReleased()
        compressor?.cancel()
        super.onDestroy()
    }
    override fun onReset() {
        // After a reset the selection is empty, so a later run fails the input check and posts 11.
        compressor = null
        selectFiles.clear()
    }
    /**
     * Unlike toZipName, this always appends .zip, even when compressFileName is blank.
     */
    val zipFileName: String
        get() = "$compressFileName.zip"
    private var selectFiles = ArrayList<FileItem2>(selectFiles)
    override fun run(): Boolean {
        // Input passes when at least one file is selected and the destination path is non-empty.
        // For a single selection that file must also exist; with several files, existence is not
        // checked here.
        val checkStatus = selectFiles.isNotEmpty() && !destParentFile.path.isNullOrEmpty() && (selectFiles.size != 1 || JavaFileHelper.fileExists(selectFiles[0]))
        if (!checkStatus) {
            FileManagerLog.d(TAG, "Failed check condition, selectedSize: ${selectFiles.size}, destPath: ${destParentFile.path}")
            postResult(11)
            return false
        }
        // A true result means validation failed and the error code was already posted.
        if (validateFileTotalSize()) return false
        FileManagerLog.d(TAG, "Continue to execute: isCancelled=${isCancelled()}, filename=$compressFileName")
        return if (!isCancelled()) reallyCompressFile(zipFileName) else false
    }

    /**
     * isSuccess is set only inside onFinished, so this returns true only if onFinished(true) has
     * run by the time compress returns.
     */
    fun reallyCompressFile(filename: String): Boolean {
        val parentPath = destParentFile.path
        if (!File(parentPath).exists()) File(parentPath).mkdirs()
        val destFile = File(parentPath, filename)
        FileManagerLog.d(TAG, "Start to compress file: filename=${destFile.absolutePath}")
        postResult(2)
        var isSuccess = false
        val dest = DestPathHolder(destFile.absolutePath)
        compressor = CompressFactory.getCompressor(compressLevel)
        compressor?.compress(selectFiles, dest, object : CompressHelper.ProgressListener {
            override fun onProgress(progress: Long) {
                // Progress 0 opens the compressing dialog. Later values become a percentage: 500
                // of a 2000-byte total posts -2001 with 25.
                if (progress == 0L) {
                    postResult(-2000, ProgressDialogBean(context.getString(StringRes.compressing), false))
                } else {
                    val ratioProgress = (progress * 100 / totalSize).toInt()
                    postResult(-2001, ratioProgress)
                }
            }

            override fun onFinished(element: Boolean) {
                isSuccess = element
                if (element) {
                    // On success the zip goes to the media scanner when AppState reports a
                    // database operation for its path. The zip's folder is then passed to
                    // removeIds with 5.
                    if (AppState.isDatabaseOperation(MyApplication.appContext, dest.path)) MediaScannerCompat.sendMediaScanner(dest.path, "_compress")
                    val syncQueue = Injector.injectFactory<FileTransferHandler>()
                    syncQueue?.removeIds(5, hashSetOf(destFile.parent))
                } else {
                    // A failed compression posts 10 and deletes the partial zip; cancellation
                    // deletes it without posting.
                    postResult(10)
                    cleanUp()
                }
            }

            override fun onCancelled() {
                cleanUp()
            }

            private fun cleanUp() {
                // The media database entry is removed only when deleting the file succeeded.
                if (JavaFileHelper.deleteFile(dest)) {
                    FileMediaHelper.deleteFromMediaDB(dest)
                }
            }
        })
        return isSuccess
    }


    fun validateFileTotalSize(): Boolean {
        // totalSize is rebuilt from zero on each call, between a -2000 dialog and the
        // clearProgress call that removes it.
        postResult(-2000, ProgressDialogBean(context.getString(StringRes.string_being_calculated), true), 300L)
        totalSize = 0
        for (file in selectFiles) {
            totalSize += JavaFileHelper.getFileSize(file)
        }
        clearProgress(-2000)
        postResult(-2002)
        // Too little space posts 7 with the error, and run then stops.
        val(isError, error) = FileUtils2.checkStorageSpace(destParentFile, totalSize)
        if (isError) {
            postResult(7, error)
            return true
        }
        // multiple counts the whole Int.MAX_VALUE units in totalSize. 68,719,476,704 bytes gives
        // 32 and passes, while 70,866,960,411 bytes gives 33 and posts 6.
        val multiple: Long = totalSize / Int.MAX_VALUE
        FileManagerLog.d(TAG, "validateFileTotalSize: multiple=$multiple, allMaxMultiple=32")
        if (multiple > 32L) {
            postResult(6)
            return true
        }
        return false
    }

    override fun onPreCheck(checkResult: Boolean) {
        if (checkResult) {
            // Compares the parent folder of the first selected file with the destination folder.
            val isInSameDir = selectFiles.isNotEmpty() && selectFiles[0].path?.let { path ->
                File(path).parentFile?.equals(destParentFile.path?.let { File(it) })
            } == true
            // The path is sent only when the zip lands in a different folder from the first file;
            // otherwise null is posted with -1000.
            val path = if (isInSameDir) null else destParentFile.path!!
            postResult(-1000, path)
        } else postResult(-1001)
    }
}
