/*
 * Extracts RAR archives through the unrar Archive class, and also checks whether an archive can be
 * opened, lists a small archive for preview, detects encryption and verifies passwords.
 * internalDecompress first filters the headers, dropping entries that would land outside the
 * output directory and applying any selection, and adds up their unpacked sizes into totalSize. It
 * then extracts either one entry after another on the calling thread, or, for 2 to 199 entries
 * with no password, through one pooled task per entry, each opening its own Archive. Byte progress
 * reaches addProgress from each Archive's volume callback. The pooled path returns null and
 * reports later through the listener. Its shared counters and flags are reset for every run, so
 * that exactly one task closes the shared archive and reports.
 */
package com.velvatra.fileoperate.decompress

import android.text.TextUtils
import android.util.ArrayMap
import app.filelist.FileItem2
import app.threads.NamedRunnable
import com.velvatra.common.thread.ThreadManager
import com.velvatra.common.thread.ThreadPriority
import com.velvatra.common.thread.ThreadType
import com.velvatra.common.utils.LogUtils
import de.innosystec.unrar.Archive
import de.innosystec.unrar.UnrarCallback
import de.innosystec.unrar.exception.RarException
import de.innosystec.unrar.rarfile.FileHeader
import org.apache.commons.io.output.NullOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Vector
import java.util.concurrent.Future
import app.threads.DefaultPriorityTask
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

class RarDecompressHelper : DecompressHelper() {
    /**
     * Listener for the pooled path's final onResult or onFailure; clearListener sets it to null.
     */
    private var callback: DecompressHelper.DecompressListener? = null
    /**
     * Set once through compareAndSet; whichever thread wins does the final cleanup. It is
     * lateinit, so it is valid only after multiThreadDecompress has initialised it.
     */
    private lateinit var finished: AtomicBoolean
    /**
     * Raised by the first failing task; stops further submissions and makes tasks that start later
     * skip their work.
     */
    private lateinit var interrupted: AtomicBoolean
    /**
     * Counts successful tasks plus entries that were never submitted; the run ends when it equals
     * the entry count.
     */
    private lateinit var processedCount: AtomicInteger
    /**
     * Futures of the submitted tasks, used on failure to cancel the others; Vector methods lock on
     * the vector itself.
     */
    private var taskFutures: Vector<Future<*>>? = null

    /**
     * Each Archive gets its own callback object with its own lastBytes, so deltas are computed per
     * archive and several task archives can feed one total.
     */
    private fun createArchive(archiveFile: File, password: String?): Archive {
        return Archive(archiveFile, object : UnrarCallback {
            private var lastBytes = 0L

            // No next volume is ever reported as ready, so extraction cannot continue into a
            // following volume.
            override fun isNextVolumeReady(nextVolume: File): Boolean {
                return false
            }

            override fun volumeProgressChanged(current: Long, total: Long) {
                // Turns the cumulative count into an increment: reports of 100 and then 250 add
                // 100 and then 150.
                val delta = current - this.lastBytes
                this.lastBytes = current
                this@RarDecompressHelper.addProgress(delta)
            }
        }, password, false)
    }

    /**
     * Builds an entry that has no header and carries only the given path.
     */
    override fun newDecompressFile(path: String): RarDecompressFile {
        return RarDecompressFile(null as? FileHeader).withPath(path) as RarDecompressFile
    }

    /**
     * Returns false for an empty name, a path outside outFileDir, a failed file creation or a
     * non-RAR exception; a RarException is rethrown, so the caller's own catch decides the
     * outcome.
     */
    private fun decompressFileOrDir(archive: Archive, fileHeader: FileHeader, outFileDir: File): Boolean {
        var outStream: FileOutputStream? = null
        val fileName = RarDecompressFile.getNormalizedPath(fileHeader)
        if (fileName.isNullOrEmpty()) {
            LogUtils.errorWithTag("RarDecompressHelper", "decompressFileOrDir: file name is empty")
            return false
        }
        val file = File(outFileDir, fileName)
        // Checked here as well because tasks call this method directly with a header from their
        // own archive, not only after the filter in internalDecompress.
        if (!isWithinDir(outFileDir, file)) {
            LogUtils.errorWithTag("RarDecompressHelper", "decompressFileOrDir: entry is outside of the output dir")
            return false
        }
        // Directory entries only create the directory; no data is read for them.
        if (fileHeader.isDirectory) {
            return forceMkdirs(file)
        }
        // An existing file is kept and then truncated by FileOutputStream, so its old contents are
        // overwritten.
        if (!file.exists()) {
            forceMkdirs(file.parentFile)
            if (!file.createNewFile()) {
                LogUtils.errorWithTag("RarDecompressHelper", "decompressFileOrDir: createNewFile error")
                return false
            }
        }
        try {
            outStream = FileOutputStream(file)
            archive.extractFile(fileHeader, outStream)
            return true
        } catch (e5: RarException) {
            LogUtils.errorWithTag("RarDecompressHelper", "decompressFileOrDir failed by RarException: ${e5.message}")
            throw e5
        } catch (e: Exception) {
            LogUtils.errorWithTag("RarDecompressHelper", "decompressFileOrDir failed: ${e.message}")
            return false
        } finally {
            // Runs on every exit, including the rethrow, so the output stream is always closed.
            closeQuietly(outStream)
        }
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. For example, base
     * /data/out with target /data/out/../x gives /data/x, which fails the /data/out/ prefix. The
     * separator is appended so that /data/outx does not count as inside /data/out.
     */
    private fun isWithinDir(baseDir: File, target: File): Boolean {
        val basePath = baseDir.canonicalPath
        val targetPath = target.canonicalPath
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return targetPath == basePath || targetPath.startsWith(prefix)
    }

    /**
     * Entries with empty names pass here; decompressFileOrDir rejects them later by returning
     * false.
     */
    private fun isEntryWithinDir(outFileDir: File, fileHeader: FileHeader): Boolean {
        val fileName = RarDecompressFile.getNormalizedPath(fileHeader)
        if (fileName.isNullOrEmpty()) {
            return true
        }
        return isWithinDir(outFileDir, File(outFileDir, fileName))
    }

    private fun multiThreadDecompress(list: MutableList<FileHeader>, archiveFile: File, password: String?, file: File, archive: Archive) {
        LogUtils.debugWithTag("RarDecompressHelper", "start multiThreadDecompress")
        // Sorted by packed size in descending order, so the largest entries are submitted first.
        if (list.size > 1) {
            list.sortWith(Comparator { f1, f2 -> compareByPackSize(f1, f2) })
        }
        this.taskFutures?.clear()
        this.taskFutures = Vector<Future<*>>(list.size)
        // The counters and flags are reset before any task is submitted, because tasks read them
        // as soon as they run.
        this.processedCount = AtomicInteger(0)
        this.interrupted = AtomicBoolean(false)
        this.finished = AtomicBoolean(false)

        for (fileHeader in list) {
            if (!this.isCancelled.get() && !this.interrupted.get()) {
                // The task needs its own future to exclude itself from cancellation, but the
                // future exists only after the submit call, so the reference is filled in
                // afterwards.
                val atomicReference = AtomicReference<Future<*>>()
                val namedRunnable = NamedRunnable(
                    RarDecompressTask(
                        this, archiveFile, password, fileHeader, file, archive, list, atomicReference
                    ), "RarDecompressHelper"
                )
                atomicReference.set(
                    ThreadManager.getInstance().submitToExecutor(
                        DefaultPriorityTask(namedRunnable, null, null, null).apply {
                            priority = ThreadPriority.HIGH
                        }, ThreadType.NORMAL_THREAD
                    )
                )
                this.taskFutures?.add(atomicReference.get() as Future<*>)
                // Pauses 10 ms after each submission, and the flags are checked again before the
                // next one.
                Thread.sleep(10L)
            } else {
                LogUtils.debugWithTag("RarDecompressHelper", "interrupt add new task")
                // Only new submissions stop here. Tasks already submitted are not cancelled.
                // Entries never submitted count as processed, so the run can still end.
                val skipped = list.size - (this.taskFutures?.size ?: 0)
                if (this.processedCount.addAndGet(skipped) == list.size && this.finished.compareAndSet(false, true)) {
                    closeQuietly(archive)
                    releaseResources()
                    clearListener()
                }
                return
            }
        }
    }

    /**
     * Stops at the first failed entry or when a cancellation is seen after an entry, returning
     * false. The archive is closed whatever the outcome.
     */
    private fun singleThreadDecompress(archive: Archive, list: List<FileHeader>, file: File): Boolean {
        LogUtils.debugWithTag("RarDecompressHelper", "start singleThreadDecompress")
        try {
            for (fileHeader in list) {
                if (!decompressFileOrDir(archive, fileHeader, file) || isCancelled.get()) return false
            }
            return true
        } catch (e: Exception) {
            LogUtils.errorWithTag("RarDecompressHelper", "singleThreadDecompress failed: ${e.message}")
            return false
        } finally {
            closeQuietly(archive)
        }
    }

    /**
     * Reports support only when the archive opens and lists at least one header.
     */
    override fun isSupportDecompress(sourceFile: FileItem2): Boolean {
        val archive = try {
            Archive(File(sourceFile.path), null, false)
        } catch (e: Exception) {
            LogUtils.debugWithTag("RarDecompressHelper", "checkIsNotSupport create archive error: ${e.message}")
            return false
        }
        val hasEntries = archive.fileHeaders.size != 0
        closeQuietly(archive)
        return hasEntries
    }

    /**
     * Returns true or false when extraction runs on the calling thread, and null once the pooled
     * path has started; in that case the result arrives through the listener.
     */
    override fun internalDecompress(sourceFile: FileItem2, destParentFile: FileItem2, password: String?, selectFiles: MutableList<BaseDecompressFile>?, decompressListener: DecompressHelper.DecompressListener?): Boolean? {
        var needsSeparator = false
        LogUtils.debugWithTag("RarDecompressHelper", "decompress file path = ${sourceFile.path} outPutDir = ${destParentFile.path}")
        this.callback = decompressListener
        val sourceFilePath = sourceFile.path
        val zipPath = File(sourceFilePath)
        if (zipPath.exists() && !this.isCancelled.get()) {
            val stringBuilder = StringBuilder().append(destParentFile.path)
            val path = destParentFile.path!!
            if (!path.endsWith(File.separator)) {
                needsSeparator = true
            }
            val outPutDirPath = stringBuilder
                .append(if (needsSeparator) File.separator else "")
                .toString()
            val file = File(outPutDirPath)
            var openedArchive: Archive? = null
            try {
                val archive = createArchive(zipPath, password)
                openedArchive = archive
                // A null or empty selection means every entry that passes the directory check is
                // extracted.
                val isCheckSelected = selectFiles?.isNotEmpty() == true
                val mutableList: MutableList<FileHeader> = ArrayList<FileHeader>()
                var fullUnpackSize = 0L
                for (fileHeader in archive.fileHeaders) {
                    if (!isEntryWithinDir(file, fileHeader)) {
                        LogUtils.errorWithTag("RarDecompressHelper", "internalDecompress: skip entry outside of the output dir")
                        continue
                    }
                    if (isCheckSelected) {
                        val normalizedPath = RarDecompressFile.getNormalizedPath(fileHeader)
                        // selectFiles is non-null here because isCheckSelected requires a non-empty
                        // list.
                        if (consumeSelectFiles(normalizedPath, fileHeader.isDirectory, selectFiles!!)) {
                            mutableList.add(fileHeader)
                            fullUnpackSize += fileHeader.fullUnpackSize
                        }
                    } else {
                        mutableList.add(fileHeader)
                        fullUnpackSize += fileHeader.fullUnpackSize
                    }
                    // Cancellation is checked after each header, so an archive with many headers
                    // stops early and returns false.
                    if (this.isCancelled.get()) {
                        LogUtils.debugWithTag("RarDecompressHelper", "internalDecompress failed: cancelled when calculate")
                        closeQuietly(archive)
                        return false
                    }
                }
                // Only the entries that were kept count towards totalSize.
                this.totalSize = fullUnpackSize
                val size = mutableList.size
                return when {
                    size == 0 -> {
                        closeQuietly(archive)
                        false
                    }
                    else -> {
                        LogUtils.debugWithTag("RarDecompressHelper", "Last decompress archive file count: $size")
                        // TextUtils.isEmpty treats both null and "" as no password. For example,
                        // 150 entries without a password take the pooled path, while 1 entry, 200
                        // entries or any password use the sequential path.
                        if (size < 200 && size > 1 && TextUtils.isEmpty(password)) {
                            multiThreadDecompress(mutableList, zipPath, password, file, archive)
                            null
                        } else singleThreadDecompress(archive, mutableList, file)
                    }
                }
            } catch (e: Exception) {
                // Reached by failures while opening, filtering or submitting; the archive is
                // closed and the method falls through to return false.
                LogUtils.debugWithTag("RarDecompressHelper", "decompress file failed, ${e.message}")
                closeQuietly(openedArchive)
            }
        }
        LogUtils.debugWithTag("RarDecompressHelper", "internalDecompress return false")
        return false
    }

    /**
     * Returns 113 with no map for more than 50 headers, 114 with an empty map when there are none,
     * 114 with null on any exception, and otherwise 111 with the tree.
     */
    override fun internalPreview(sourceFile: FileItem2): Pair<Int, ArrayMap<String, MutableList<BaseDecompressFile>>?> {
        var archive: Archive? = null
        return try {
            archive = Archive(File(sourceFile.path), null, false)
            var fileHeaders = archive.fileHeaders
            LogUtils.debugWithTag("RarDecompressHelper", "internalPreview fileHeaders.size = ${fileHeaders.size}")
            if (fileHeaders.isEmpty()) {
                // Reopen the archive once when the first read returned no entries
                closeQuietly(archive)
                archive = Archive(File(sourceFile.path), null, false)
                fileHeaders = archive.fileHeaders
            }
            if (fileHeaders.size > 50) {
                Pair(113, null)
            } else {
                val map = ArrayMap<String, MutableList<BaseDecompressFile>>()
                if (fileHeaders.isEmpty()) {
                    Pair(114, map)
                } else {
                    fileHeaders.forEach { fileHeader ->
                        if (DecompressHelper.isValidPath(RarDecompressFile.getNormalizedPath(fileHeader))) {
                            this.createPreviewFileTree(RarDecompressFile(fileHeader), map)
                        }
                    }
                    Pair(111, map)
                }
            }
        } catch (e: Exception) {
            LogUtils.errorWithTag("RarDecompressHelper", "rar file internalPreview failed: ${e.message}")
            Pair(114, null)
        } finally {
            closeQuietly(archive)
        }
    }

    /**
     * Checks the archive-level flag first and, if that is false, only the first header's flag, so
     * an archive whose first entry is unencrypted reads as not encrypted. An exception in either
     * check is logged and leaves encrypted unchanged.
     */
    override fun internalIsEncrypted(sourceFile: FileItem2): Boolean {
        if (sourceFile.path.isNullOrEmpty()) {
            return false
        }
        var encrypted = false
        val archive: Archive = try {
            Archive(File(sourceFile.path), null, false)
        } catch (e: Exception) {
            val errorMsg = "isEncrypted create archive error: ${e.message}"
            LogUtils.debugWithTag("RarDecompressHelper", errorMsg)
            return false
        }
        try {
            encrypted = archive.isEncrypted()
        } catch (e: Exception) {
            val errorMsg = "isEncrypted check by archive error: ${e.message}"
            LogUtils.debugWithTag("RarDecompressHelper", errorMsg)
        }
        if (!encrypted) {
            LogUtils.debugWithTag("RarDecompressHelper", "isEncrypted check again use fileHeader")
            try {
                val fileHeaders = archive.getFileHeaders()
                if (fileHeaders.isNotEmpty()) {
                    encrypted = fileHeaders[0].isEncrypted
                }
            } catch (e: Exception) {
                val errorMsg = "isEncrypted check by fileHeader error: ${e.message}"
                LogUtils.debugWithTag("RarDecompressHelper", errorMsg)
            }
        }
        closeQuietly(archive)
        return encrypted
    }

    /**
     * Extracts the first entry into a stream that discards its output; any exception, for example
     * during decryption, gives false. An archive with no entries also gives false.
     */
    override fun internalVerifyPassword(sourceFile: FileItem2, password: String?): Boolean {
        var archive: Archive? = null
        return try {
            archive = Archive(File(sourceFile.path), password, false)
            val firstHeader = archive.nextFileHeader() ?: return false
            archive.extractFile(firstHeader, NullOutputStream.INSTANCE)
            // Reads past the first entry; the header itself is unused, but an exception here still
            // fails the check.
            archive.nextFileHeader()
            true
        } catch (e: Exception) {
            LogUtils.errorWithTag("RarDecompressHelper", "verifyPwd error: ${e.message}")
            false
        } finally {
            closeQuietly(archive)
        }
    }

    /**
     * Drops this class's own listener reference before the superclass clears its state.
     */
    override fun clearListener() {
        this.callback = null
        super.clearListener()
    }

    /**
     * Extracts one entry of a multi-threaded run with an archive of its own. The last task to end
     * closes the shared archive and reports the run; the first failure ends the run at once and
     * cancels the tasks not yet done.
     */
    private class RarDecompressTask(
        private val helper: RarDecompressHelper,
        private val archiveFile: File,
        private val password: String?,
        private val fileHeader: FileHeader,
        private val outDir: File,
        private val sharedArchive: Archive,
        private val headers: List<FileHeader>,
        private val future: AtomicReference<Future<*>>
    ) : Runnable {
        override fun run() {
            // success starts as true when the run is already cancelled, so a cancelled task counts
            // as processed without doing work and never takes the failure path.
            var success = helper.isCancelled.get()
            if (!success && !helper.interrupted.get()) {
                var archive: Archive? = null
                try {
                    archive = helper.createArchive(archiveFile, password)
                    // The shared archive's header belongs to another Archive instance, so the
                    // matching header is looked up by path in this task's own archive; no match
                    // counts as a failure.
                    val header = findFileHeader(archive, fileHeader)
                    success = header != null && helper.decompressFileOrDir(archive, header, outDir)
                } catch (e: Exception) {
                    LogUtils.errorWithTag("RarDecompressHelper", "RarDecompressTask failed: ${e.message}")
                } finally {
                    helper.closeQuietly(archive)
                }
            }
            if (!success) {
                // Only the first failure acts; later failures find finished already set and do
                // nothing.
                if (helper.finished.compareAndSet(false, true)) {
                    helper.interrupted.set(true)
                    // The futures are copied under the Vector's lock so that concurrent additions
                    // cannot disturb the iteration. cancel(false) does not interrupt tasks that
                    // are already running, and this task's own future is skipped.
                    helper.taskFutures?.let { futures -> synchronized(futures) { futures.toList() } }
                        ?.forEach { if (it != future.get()) it.cancel(false) }
                    finish(false)
                }
            } else if (helper.processedCount.incrementAndGet() == headers.size &&
                helper.finished.compareAndSet(false, true)
            ) {
                finish(true)
            }
        }

        /**
         * When the run is cancelled, the listener is not called but is still cleared.
         */
        private fun finish(result: Boolean) {
            helper.closeQuietly(sharedArchive)
            helper.releaseResources()
            if (!helper.isCancelled.get()) {
                if (result) helper.callback?.onResult(true) else helper.callback?.onFailure()
            }
            helper.clearListener()
        }
    }

    companion object {
        /**
         * Linear scan that returns the first header with the same normalized path, so with
         * duplicate paths each task gets the first one.
         */
        private fun findFileHeader(archive: Archive, fileHeader: FileHeader): FileHeader? {
            val normalizedPath = RarDecompressFile.getNormalizedPath(fileHeader)
            val fileHeaders = archive.fileHeaders
            for (fileHeader in fileHeaders) {
                if (RarDecompressFile.getNormalizedPath(fileHeader) == normalizedPath) {
                    return fileHeader
                }
            }
            LogUtils.debugWithTag("RarDecompressHelper", "findFileHeader failed: ${fileHeader.fileNameW}")
            return null
        }

        private fun compareByPackSize(fileHeader: FileHeader, fileHeader2: FileHeader): Int {
            // Reversed operands sort in descending order: packed sizes 10 and 30 compare as
            // positive, so 30 comes first.
            return fileHeader2.fullPackSize.compareTo(fileHeader.fullPackSize)
        }
    }

}
