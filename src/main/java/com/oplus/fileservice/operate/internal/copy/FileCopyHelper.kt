package com.oplus.fileservice.operate.internal.copy

import app.fileops.operate.FileInfo
import app.transfer.FileCopyListener
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.utils.LogUtils
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

/**
 * Helper for copying files.
 */
internal object FileCopyHelper {

    private const val TAG = "FileCopyHelper"

    /**
     * Any non-null value stops copies in progress. It is volatile so a value set on another thread
     * is seen between chunks. Only clearForceInterrupt resets it.
     */
    @Volatile
    var forceInterrupt: Byte? = null

    /**
     * Recursively copies a file or directory.
     *
     * A missing destination directory is created. If it cannot be created or a force interrupt
     * is pending, [FileCopyListener.checkCopyFile] decides the result. [FileCopyListener.dealFileSuccess]
     * is called for each file and directory that was copied completely.
     *
     * @param sourceFile Source file/directory
     * @param destFile Destination file/directory
     * @param checkOnly When true, file data is copied through a buffer instead of FileChannel.transferTo
     * @param listener Copy listener for callbacks
     * @return false when a file copy was canceled or rejected by the listener; a directory returns true
     * even when its children stopped early
     */
    fun copyRecursive(
        sourceFile: File,
        destFile: File,
        checkOnly: Boolean = false,
        listener: FileCopyListener
    ): Boolean {
        if (sourceFile.isDirectory) {
            // A pending interrupt, or a destination directory that cannot be created, hands the
            // outcome to the listener before anything is copied.
            if (forceInterrupt != null || (!destFile.exists() && !destFile.mkdir())) {
                return listener.checkCopyFile(sourceFile, destFile)
            }
            // The directory's own length counts toward progress, matching computeSize, which also
            // adds each directory's length.
            listener.onProgress(sourceFile.length())
            JavaFileHelper.listFiles2(sourceFile)?.forEach { childFile ->
                LogUtils.info(TAG, "copyFile -> isCancel = ${listener.cancelCheck().invoke()}")
                // Cancelling stops the remaining children. dealFileSuccess is not called for this
                // directory, but it still returns true.
                if (listener.cancelCheck().invoke()) return true
                // A failed child skips its later siblings and the directory's success callback.
                if (!copyRecursive(childFile, File(destFile, childFile.name), checkOnly, listener)) {
                    return true
                }
            }
            listener.dealFileSuccess(sourceFile, destFile)
            return true
        } else {
            return copyFileData(sourceFile, destFile, checkOnly, listener)
        }
    }

    /**
     * Copies the file content from source to destination through FileChannel.
     *
     * The destination file is deleted when the copy is canceled or fails.
     */
    fun copyFileData(
        sourceFile: File,
        destFile: File,
        checkOnly: Boolean,
        listener: FileCopyListener
    ): Boolean {
        LogUtils.debugWithTag(TAG, "copyFileData -> sourceFile = ${sourceFile.absolutePath}, destFile = ${destFile.absolutePath}")

        var sourceAccessFile: RandomAccessFile? = null
        var channelSrc: FileChannel? = null
        var destAccessFile: RandomAccessFile? = null
        var channelDest: FileChannel? = null
        var success = false
        var transferredSize = 0L

        try {
            try {
                // The destination is opened first. Mode "rw" creates it when it is missing; a replaced
                // file is cut to nothing, so no tail of its old content stays.
                channelDest = RandomAccessFile(destFile, "rw").also { destAccessFile = it }.channel.truncate(0)
                channelSrc = RandomAccessFile(sourceFile, "r").also { sourceAccessFile = it }.channel

                val fileSize = channelSrc.size()
                val buffer = ByteBuffer.allocate(64 * 1024)
                var completed = false

                // Files under Int.MAX_VALUE bytes use transferTo unless checkOnly is set.
                // Everything else goes through the 64 KiB buffer.
                if (fileSize < Int.MAX_VALUE.toLong() && !checkOnly) {
                    // transferTo runs in chunks so cancel and interrupt requests are checked between them
                    var currentTransferSize = 128 * 1024L
                    while (!listener.cancelCheck().invoke()) {
                        // A zero-length file completes here on the first pass without any
                        // transfer.
                        if (transferredSize == fileSize) {
                            completed = true
                            break
                        }

                        if (forceInterrupt != null) {
                            throw InterruptedException("Force interrupted by external")
                        }

                        val remaining = fileSize - transferredSize
                        // A segment is at most 128 KiB. A 300 KiB file moves as 128, 128 and 44
                        // KiB.
                        val segment = if (remaining < currentTransferSize) remaining else currentTransferSize

                        val moved = channelSrc.transferTo(transferredSize, segment, channelDest)
                        // Nothing moved means the source ended early (it shrank): the copy fails.
                        if (moved == 0L) throw IOException("source ended at $transferredSize of $fileSize")
                        listener.onProgress(moved)
                        transferredSize += moved
                        // Segments never exceed the previous one, so the chunk size never grows.
                        currentTransferSize = segment
                    }
                } else {
                    while (!listener.cancelCheck().invoke()) {
                        val bytesRead = channelSrc.read(buffer)
                        // End of file is the only normal exit. A cancel exits with completed still
                        // false.
                        if (bytesRead == -1) {
                            completed = true
                            break
                        }

                        if (forceInterrupt != null) {
                            throw InterruptedException("Force interrupted by external")
                        }

                        buffer.flip()
                        channelDest.write(buffer)

                        val size = bytesRead.toLong()
                        listener.onProgress(size)
                        buffer.clear()
                        transferredSize += size
                    }
                }

                // Canceled before the end: drop the partial destination
                if (!completed && destFile.exists()) {
                    destFile.delete()
                }
                // This is also set after a cancel. The return below tests cancellation first, so a
                // cancelled copy still returns false.
                success = true
            } catch (e: Exception) {
                LogUtils.errorWithTag(TAG, "copyFileData failed: ${e.message}")
                // Reports the untransferred rest so progress still adds up to the source length. A
                // 1 MiB file failing after 256 KiB reports 768 KiB more.
                listener.onProgress(sourceFile.length() - transferredSize)
                if (destFile.exists()) {
                    destFile.delete()
                }
            }
        } catch (t: Throwable) {
            if (destFile.exists()) {
                destFile.delete()
            }
            throw t
        } finally {
            // Each close is wrapped separately, so one failing close does not skip the others.
            quietClose(sourceAccessFile)
            quietClose(channelSrc)
            quietClose(channelDest)
            quietClose(destAccessFile)
        }

        // Cancellation wins over success, so dealFileSuccess runs only for copies that were not
        // cancelled. A failure, including a force interrupt, lets checkCopyFile decide.
        return when {
            listener.cancelCheck().invoke() -> {
                LogUtils.debugWithTag(TAG, "copyFileData failed: listener.isCancel = true")
                false
            }
            success -> {
                listener.dealFileSuccess(sourceFile, destFile)
                true
            }
            else -> {
                listener.checkCopyFile(sourceFile, destFile)
            }
        }
    }

    fun clearForceInterrupt() {
        forceInterrupt = null
    }

    /**
     * Only IOException is swallowed. Other exceptions from close propagate.
     */
    fun quietClose(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: IOException) {
            LogUtils.errorWithTag(TAG, "quietClose has error: ${e.message}")
        }
    }

    /**
     * Computes total size (bytes) of a file or directory recursively.
     */
    fun computeSize(file: File): Long {
        if (!file.isDirectory) return file.length()
        var size = file.length()
        // An unreadable directory contributes only its own length.
        JavaFileHelper.listFiles2(file)?.forEach { child ->
            size += computeSize(child)
        }
        return size
    }

    /**
     * Checks potential copy conflicts in destination folder.
     *
     * Returns (false, 1) for an empty destination path, (true, code) for the first conflict found,
     * otherwise (false, -1).
     */
    fun checkDestinationConflict(
        sourceLists: List<FileInfo>,
        destDir: FileInfo
    ): Pair<Boolean, Int> {
        // An empty destination path returns (false, 1) without checking any source.
        if (destDir.data.isNullOrEmpty()) {
            return false to 1
        }

        sourceLists.forEach { sourceInfo ->
            var result = -1
            val srcData = sourceInfo.data
            // Entries without a path or a display name are skipped rather than reported.
            if (srcData.isNullOrEmpty() || sourceInfo.displayName.isNullOrEmpty()) {
                return@forEach
            }

            // 2 means the target path equals the source itself, 4 means the source is the
            // destination directory, and 8 means the destination path begins with the source
            // path plus a separator.
            if (File(destDir.data, sourceInfo.displayName).absolutePath == sourceInfo.data) {
                result = 2
            } else if (sourceInfo.data == destDir.data) {
                result = 4
            } else if (destDir.data?.startsWith(srcData + File.separator) == true) {
                result = 8
            }

            if (result != -1) {
                // The first conflicting entry in list order ends the scan.
                return true to result
            }
        }

        return false to -1
    }
}
