/*
 * Copies single files and whole directory trees with progress, cancellation and a process-wide
 * interrupt flag, and also copies Uri content into a path, checks paste targets for path conflicts
 * and inspects storage volumes for read-only state. copyFile works out three destination flags
 * once, and copyRecursive walks the tree depth-first, handing each regular file to copyFileData.
 * That method picks either a buffered read/write loop or a transferTo loop, closes everything in
 * its finally block and reports through fileCopyDataReturn. CopyListener receives progress,
 * decides how failures are handled, answers cancellation checks and is told when each item
 * completes. setInterrupted and clearInterrupted toggle shared state that the copy paths read, so
 * the flag must be cleared before a new copy starts.
 */
package com.velvatra.fileoperate.copy

import android.content.Context
import android.net.Uri
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.text.TextUtils
import app.compat.ApiSelector
import app.filelist.FileItem2
import app.helper.VolumeEnvironment
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.StorageUtils
import com.oplus.compat.utils.util.UnSupportedApiVersionException
import com.oplus.os.storage.OplusStorageVolume
import storage.StorageVolumeUtils
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path

object FileCopyHelper {
    /**
     * Equal to Int.MAX_VALUE. Files of at least this size never use transferTo; they always go
     * through the read/write loop.
     */
    const val FILE_COPY_MAX_SIZE_2GB: Long = 2147483647L
    const val TAG: String = "FileCopyHelper"

    @Volatile
    private var interruptFlag: Byte? = null

    // ---------------------------------------------------------------------------
    // CopyListener — callbacks for copy progress, failure and completion
    // ---------------------------------------------------------------------------

    abstract class CopyListener {
        /** Called periodically with accumulated copied bytes so far. */
        abstract fun onProgress(currentSize: Long)

        /** Called when copying a file or creating a directory fails; its result is returned to the caller. */
        abstract fun handleCopyFailure(sourceFile: File, destFile: File): Boolean

        /** Checked before each chunk in the copy loops. Return true to stop copying. */
        abstract val cancelChecker: (() -> Boolean)

        /** Called after a file or directory has been copied. */
        abstract fun onCopyFinished(sourceFile: File, destFile: File, isMove: Boolean)

        /**
         * Running total for everything reported through this listener, including each directory's
         * own length(). Nothing here resets it, so a reused listener continues from its previous
         * total.
         */
        var copiedBytes: Long = 0

        /** Accumulates copiedBytes and notifies onProgress. */
        fun addProgress(deltaBytes: Long) {
            copiedBytes += deltaBytes
            onProgress(copiedBytes)
        }
    }

    // ---------------------------------------------------------------------------
    // copyFile — entry point
    // ---------------------------------------------------------------------------

    fun copyFile(
        sourceFile: File,
        destFile: File,
        isMove: Boolean,
        listener: CopyListener
    ): Boolean {
        // These flags come from the top-level destination only and are passed unchanged to every
        // nested file, so they choose the copy loop for the whole tree.
        val destInVolume = VolumeEnvironment.isInVolumePaths(MyApplication.getContext(), destFile.absolutePath)
        val destInExternalSd =
            VolumeEnvironment.isExternalSdPath(MyApplication.getContext(), destFile.absolutePath)
        val destInDfmPath = StorageUtils.isDfmPath(destFile.absolutePath)

        FileManagerLog.debugWithTag(
            TAG, "copyFile: sourceFile=" + sourceFile.absolutePath
                    + ", destDir=" + destFile.absolutePath
        )

        return copyRecursive(
            listener, sourceFile, destFile,
            destInVolume, destInExternalSd, destInDfmPath, isMove
        )
    }

    // ---------------------------------------------------------------------------
    // copyRecursive
    // ---------------------------------------------------------------------------

    private fun copyRecursive(
        listener: CopyListener,
        sourceFile: File,
        destFile: File,
        destInVolume: Boolean,
        destInExternalSd: Boolean,
        destInDfmPath: Boolean,
        isMove: Boolean
    ): Boolean {
        // Directory branch: the destination is created if missing, the directory's own length is
        // added to progress, children are copied, and onCopyFinished runs for the directory only
        // after all of its children succeed. An existing destination directory is reused, so
        // contents merge.
        if (sourceFile.isDirectory()) {
            // While the interrupt flag is set, mkdir is not even tried. handleCopyFailure decides
            // the result, and returning true lets the parent carry on with the next sibling.
            if (interruptFlag != null || (!destFile.exists() && !destFile.mkdir())) {
                FileManagerLog.debugWithTag(
                    TAG,
                    "copyFile: failed to create dir: " + destFile.absolutePath
                )
                return listener.handleCopyFailure(sourceFile, destFile)
            }
            listener.addProgress(sourceFile.length())
            val children = JavaFileHelper.listFiles2(sourceFile)
            // A null listing still counts as success, and the directory is reported finished with
            // nothing inside it copied.
            if (children == null) {
                FileManagerLog.debugWithTag(
                    TAG,
                    "internalCopyFile " + sourceFile.absolutePath + " listFiles is null"
                )
            } else {
                for (child in children) {
                    // Cancellation is checked before each child. Either cancellation or a false
                    // child result returns false at once, skipping the remaining siblings and this
                    // directory's onCopyFinished, and leaving the partly copied tree in place.
                    if (listener.cancelChecker() || !copyRecursive(
                            listener, child, File(destFile, child.getName()),
                            destInVolume, destInExternalSd, destInDfmPath, isMove
                        )
                    ) {
                        return false
                    }
                }
            }
            listener.onCopyFinished(sourceFile, destFile, isMove)
        } else {
            if (!copyFileData(
                    sourceFile,
                    destFile,
                    destInVolume,
                    destInExternalSd,
                    destInDfmPath,
                    isMove,
                    listener
                )
            ) {
                return false
            }
        }
        return true
    }

    // ---------------------------------------------------------------------------
    // copyFileData — byte-level copy of a single file
    // ---------------------------------------------------------------------------

    /**
     * Copies the content of a single file, either by channel transfer or by a buffered read/write loop.
     */
    private fun copyFileData(
        sourceFile: File,
        destFile: File,
        destInVolume: Boolean,
        destInExternalSd: Boolean,
        destInDfmPath: Boolean,
        isMove: Boolean,
        listener: CopyListener
    ): Boolean {
        // Whether the destination file is deleted when closing.
        var dataCopyFailed = true
        // Whether an exception ended the copy.
        var exceptionThrown = false
        // Bytes written so far. The catch block uses it to credit the unwritten remainder, so
        // progress for the file still sums to its length; for example, a 10 MB file failing after
        // 4 MB adds 4 MB and then 6 MB.
        var pos: Long = 0
        var sourceFileInputStream: RandomAccessFile? = null
        var sourceChannel: FileChannel? = null
        var destChannel: FileChannel? = null
        var destRandomAccessFile: RandomAccessFile? = null
        try {
            FileManagerLog.debugWithTag(
                TAG,
                "internalCopyFile: sourceFile=" + sourceFile.absolutePath
                        + ", destFile=" + destFile.absolutePath
            )
            // Truncating to zero keeps a longer existing destination from keeping stale trailing
            // bytes. If opening the source fails after this, dataCopyFailed is still true, so the
            // finally block deletes the destination.
            destRandomAccessFile = RandomAccessFile(destFile, "rw")
            destRandomAccessFile.setLength(0)
            sourceFileInputStream = RandomAccessFile(sourceFile, "r")
            sourceChannel = sourceFileInputStream.getChannel()
            destChannel = destRandomAccessFile.getChannel()
            val size = sourceChannel.size()
            // The read loop uses a 64 KiB buffer; the transferTo loop starts with 128 KiB chunks.
            val buffer = ByteBuffer.allocate(65536)
            var chunk: Long = 131072
            // Files at or above the 2 GB limit, and destinations flagged as volume paths, external
            // SD or the isDfmPath check, use read/write. All other copies use transferTo.
            if (size >= FILE_COPY_MAX_SIZE_2GB || destInVolume || destInExternalSd ||
                destInDfmPath
            ) {
                // Cancellation is checked before every read. Only end of stream (-1) clears
                // dataCopyFailed, so a cancelled copy leaves it true and the destination is
                // deleted.
                while (!listener.cancelChecker()) {
                    val bytesRead = sourceChannel.read(buffer)
                    if (-1 == bytesRead) {
                        dataCopyFailed = false
                        break
                    } else {
                        // The interrupt is noticed only after a successful read, and the throw
                        // lands in the catch below.
                        if (interruptFlag != null) {
                            throw InterruptedException("Force interrupted by external")
                        }

                        // flip exposes the bytes just read for writing; clear resets the buffer
                        // for the next read.
                        buffer.flip()
                        destChannel.write(buffer)
                        listener.addProgress(bytesRead.toLong())
                        buffer.clear()
                        pos += bytesRead.toLong()
                    }
                }
                FileManagerLog.debugWithTag(TAG, "destChannel.force start")
                // force(true) flushes both data and metadata to storage. It is skipped after
                // cancellation because the partial file is about to be deleted.
                if (!listener.cancelChecker()) {
                    destChannel.force(true)
                }
                FileManagerLog.debugWithTag(TAG, "destChannel.force end")
            } else {
                // Order per pass: cancellation, then completion, then the interrupt. An empty
                // source therefore succeeds on the first pass without any transfer.
                while (true) {
                    if (listener.cancelChecker()) break
                    if (size == pos) {
                        dataCopyFailed = false
                        break
                    }
                    if (interruptFlag != null) {
                        throw InterruptedException("Force interrupted by external")
                    }
                    // count = min(remaining, chunk). A 300 KiB file moves 128, 128 and then 44
                    // KiB; chunk takes the requested count, so it only shrinks on the final pass.
                    var count = size - pos
                    if (count >= chunk) {
                        count = chunk
                    }
                    // pos and progress advance by the bytes transferTo moved.
                    val moved = sourceChannel.transferTo(pos, count, destChannel)
                    // Nothing moved means the source ended early (it shrank): the copy fails.
                    if (moved == 0L) throw IOException("source ended at $pos of $size")
                    listener.addProgress(moved)
                    pos += moved
                    chunk = count
                }
            }
        } catch (throwable: Exception) {
            // Catches every Exception, including the interrupt and early-end throws. The remaining
            // bytes are credited to progress, and dataCopyFailed stays true, so the destination is
            // deleted.
            FileManagerLog.errorWithTag(TAG, "copyFileData failed: " + throwable.message)
            exceptionThrown = true
            listener.addProgress(sourceFile.length() - pos)
        } finally {
            // Runs on every path, so the destination is removed whenever the data was not fully
            // copied, and this happens before the result is reported.
            closeCopyResources(
                dataCopyFailed,
                destFile,
                sourceFileInputStream,
                sourceChannel,
                destChannel,
                destRandomAccessFile
            )
        }
        // A cancelled copy leaves exceptionThrown false, but fileCopyDataReturn checks
        // cancellation first, so it still returns false.
        return fileCopyDataReturn(listener, exceptionThrown, sourceFile, destFile, isMove)
    }

    /**
     * Deletes the destination file if requested and closes all copy resources quietly.
     */
    private fun closeCopyResources(
        deleteDestFile: Boolean,
        destFile: File,
        sourceRandomAccessFile: RandomAccessFile?,
        sourceChannel: FileChannel?,
        destChannel: FileChannel?,
        destRandomAccessFile: RandomAccessFile?
    ) {
        if (deleteDestFile && destFile.exists()) {
            destFile.delete()
        }
        // Each close swallows its own exception, so one failure does not skip the rest; a channel
        // and its RandomAccessFile are both closed.
        closeQuietly(sourceRandomAccessFile)
        closeQuietly(sourceChannel)
        closeQuietly(destChannel)
        closeQuietly(destRandomAccessFile)
    }

    /**
     * Reports the result of a single file copy to the listener.
     */
    private fun fileCopyDataReturn(
        listener: CopyListener,
        copyFailed: Boolean,
        sourceFile: File,
        destFile: File,
        isMove: Boolean
    ): Boolean {
        // Cancellation overrides both success and failure: even a fully copied destination is
        // deleted, and handleCopyFailure is not called.
        if (listener.cancelChecker()) {
            FileManagerLog.debugWithTag(TAG, "copyFileData failed: listener.isCancel = true")
            if (destFile.exists()) {
                FileManagerLog.debugWithTag(TAG, "fileCopyDataReturn isCancel delete")
                destFile.delete()
            }
            return false
        }
        // The handler's answer becomes the result, and true lets copyRecursive continue with the
        // next sibling.
        if (copyFailed) {
            return listener.handleCopyFailure(sourceFile, destFile)
        }
        listener.onCopyFinished(sourceFile, destFile, isMove)
        return true
    }

    // ---------------------------------------------------------------------------
    // copyToFileByUri — Uri -> Path copy
    // ---------------------------------------------------------------------------

    fun copyToFileByUri(
        uri: Uri,
        destPath: Path,
        isInnerDfmPath: Boolean,
        listener: CopyListener
    ): Boolean {
        // This runs outside the try, so an IOException from createDirectories reaches the caller
        // instead of producing false.
        if (!Files.isDirectory(destPath.parent)) {
            Files.createDirectories(destPath.parent)
        }
        var fileOutputStream: FileOutputStream? = null
        var inputStream: InputStream? = null
        var bufferedIn: BufferedInputStream? = null
        var bufferedOut: OutputStream? = null
        // 512 KiB read buffer. isInnerDfmPath also sizes both buffered streams at 512 KiB;
        // otherwise they use their default sizes.
        val buffer = ByteArray(524288)
        try {
            fileOutputStream = FileOutputStream(destPath.toFile())
            // If openInputStream yields null, the first buffered read throws an IOException, which
            // ends in the catch and returns false.
            inputStream = MyApplication.getContext().getContentResolver()
                .openInputStream(uri)
            if (isInnerDfmPath) {
                bufferedIn = BufferedInputStream(inputStream, 524288)
                bufferedOut = BufferedOutputStream(fileOutputStream, 524288)
            } else {
                bufferedIn = BufferedInputStream(inputStream)
                bufferedOut = BufferedOutputStream(fileOutputStream)
            }
            var n: Int
            // The loop stops when read returns -1 or 0. Cancellation is checked after a read but
            // before writing, and throwing sends the partial file to the catch, which deletes it.
            while (bufferedIn.read(buffer).also { n = it } > 0) {
                if (listener.cancelChecker()) {
                    throw InterruptedException("Copy cancelled")
                }
                bufferedOut.write(buffer, 0, n)
                listener.addProgress(n.toLong())
            }
            bufferedOut.flush()
            // A Uri has no source File, so the destination is passed as both arguments, with
            // isMove false.
            listener.onCopyFinished(destPath.toFile(), destPath.toFile(), false)
            return true
        } catch (e: Exception) {
            FileManagerLog.errorWithTag(
                TAG,
                "copyToFileByUri copy e=" + e
            )
            Files.deleteIfExists(destPath)
            return false
        } finally {
            // Buffered wrappers close before the streams they wrap; closing bufferedOut flushes
            // into fileOutputStream before that stream is closed too.
            try {
                bufferedIn?.close()
            } catch (e: IOException) {
                FileManagerLog.errorWithTag(
                    TAG,
                    "copyToFileByUri close e=" + e
                )
            }
            try {
                bufferedOut?.close()
            } catch (e: IOException) {
                FileManagerLog.errorWithTag(
                    TAG,
                    "copyToFileByUri close e=" + e
                )
            }
            try {
                fileOutputStream?.close()
            } catch (e: IOException) {
                FileManagerLog.errorWithTag(
                    TAG,
                    "copyToFileByUri close e=" + e
                )
            }
            try {
                inputStream?.close()
            } catch (e: IOException) {
                FileManagerLog.errorWithTag(
                    TAG,
                    "copyToFileByUri close e=" + e
                )
            }
        }
    }

    // ---------------------------------------------------------------------------
    // checkPasteError
    // ---------------------------------------------------------------------------

    fun checkPasteError(sourceList: List<FileItem2>, destDir: FileItem2): Pair<Boolean, String?> {
        // An empty destination means there is nothing to compare against, so no error is reported.
        if (destDir.path.isNullOrEmpty()) return Pair<Boolean, String?>(false, null)

        for (sourceFileItem in sourceList) {
            // Skip items without a path or a name.
            if (TextUtils.isEmpty(sourceFileItem.path)
                || TextUtils.isEmpty(sourceFileItem.displayName)
            ) continue
            val sourceFileName = sourceFileItem.displayName
            val sourceFilePath = sourceFileItem.path

            // Paths are compared as plain strings, with no normalization or case folding.
            val destFilePath = File(destDir.path, sourceFileName).absolutePath
            // Same path gives the same-file message. A source equal to the destination directory
            // gives the source-folder error. A destination inside the source, such as source /a/b
            // and destination /a/b/c, gives the sub-folder error; the added separator keeps /a/bc
            // from matching /a/b. The first item with an error is returned.
            val errorTip: String? = if (destFilePath != sourceFilePath) {
                if (sourceFilePath == destDir.path) {
                    MyApplication.getContext().getString(StringRes.paste_error_source_folder)
                        .format(sourceFilePath)
                } else if (destDir.path!!.startsWith(sourceFilePath!! + File.separator)) {
                    MyApplication.getContext().getString(StringRes.paste_error_sub_source_folder)
                        .format(sourceFilePath)
                } else {
                    null
                }
            } else {
                MyApplication.getContext().getString(StringRes.paste_same_file_normal)
            }
            if (!errorTip.isNullOrEmpty()) {
                return Pair<Boolean, String?>(true, errorTip)
            }
        }
        return Pair<Boolean, String?>(false, null)
    }

    // ---------------------------------------------------------------------------
    // checkBadSdDialog
    // ---------------------------------------------------------------------------

    fun checkBadSdDialog(path: String?): Pair<Boolean, Boolean> {
        // Returns (isBad, flag), where the flag is true only when the bad state came from the
        // read-only mount check rather than from volume type 1 or 2.
        FileManagerLog.debugWithTag(TAG, "checkIsBadSdDialog: " + path)
        try {
            val storageManager = MyApplication.getContext()
                .getSystemService(Context.STORAGE_SERVICE) as StorageManager
            val storageVolume = storageManager.getStorageVolume(File(path))
            if (storageVolume != null) {
                val type = getVolumeType(storageVolume)
                FileManagerLog.debugWithTag(TAG, "checkIsBadSdDialog: type=" + type)

                // Because of short-circuiting, isReadOnlyMount runs only when the type is neither
                // 1 nor 2.
                val isBadSd = (type == 1 || type == 2 || isReadOnlyMount(path))
                if (isBadSd) {
                    return Pair<Boolean, Boolean>(true, type != 1 && type != 2)
                }
            }
        } catch (ignored: NoSuchMethodError) {
            // Falls through to the default result.
        }

        // Also returned when no volume matches the path, or when a NoSuchMethodError is caught.
        return Pair<Boolean, Boolean>(false, false)
    }

    // ---------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------

    fun setInterrupted() {
        // The stored value is never read, only its nullness. The flag stays set until
        // clearInterrupted.
        interruptFlag = 0
    }

    fun clearInterrupted() {
        interruptFlag = null
    }

    fun closeQuietly(closeable: Closeable?) {
        if (closeable == null) {
            return
        }
        try {
            closeable.close()
        } catch (ignored: Exception) {
        }
    }

    /**
     * Adds the node's own length() to those of all its descendants. Directories count themselves
     * just as copyRecursive reports them, so for an unchanged tree the result equals copiedBytes
     * after a full copy.
     */
    fun calculateSize(file: File): Long {
        var size = file.length()
        if (file.isDirectory()) {
            val children = JavaFileHelper.listFiles2(file)
            if (children != null) {
                for (child in children) {
                    size += calculateSize(child)
                }
            }
        }
        return size
    }

    fun isReadOnlyMount(path: String?): Boolean {
        if (path.isNullOrEmpty()) {
            return false
        }
        if (!VolumeEnvironment.isExternalSdPath(MyApplication.getContext(), path!!)) {
            return false
        }
        // For "/storage/sd1/Music" the split gives ["", "storage", "sd1", "Music"], so parts[2] is
        // the volume directory name "sd1".
        val parts = path.split("/").toTypedArray()
        if (parts.size < 3) {
            return false
        }
        val deviceName = parts[2]
        if (TextUtils.isEmpty(deviceName)) {
            return false
        }
        val mountFile = File("/proc/mounts")
        var reader: BufferedReader? = null
        try {
            reader = BufferedReader(FileReader(mountFile))
            val deviceKey = "/mnt/media_rw/$deviceName"
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                // Matching is by substring: any /proc/mounts line containing both the media_rw
                // path and "ro," counts as read-only. Read errors fall through to false.
                if (line!!.contains(deviceKey) && line!!.contains("ro,")) {
                    return true
                }
            }
        } catch (e: Exception) {
            FileManagerLog.debugWithTag(
                TAG,
                "isReadOnlyType failed: " + e.message
            )
        } finally {
            closeQuietly(reader)
        }
        return false
    }

    fun getVolumeType(volume: StorageVolume): Int {
        // Stays -1 if the second lambda catches UnSupportedApiVersionException; otherwise it holds
        // whichever lambda's assignment ran.
        var type = -1

        ApiSelector.selectByVersion(30, 0,
            {
                type = OplusStorageVolume(volume).oplusReadOnlyType
            },
            {
                try {
                    type = StorageVolumeUtils.readOnlyType(volume) as Int
                } catch (e: UnSupportedApiVersionException) {
                    FileManagerLog.errorWithTag(
                        TAG,
                        "getOplusReadOnlyType has error " + e.message
                    )
                }
            }
        )

        return type
    }
}
