/*
 * Base class for archive helpers. previewArchive and decompress check their input, then pass the
 * archive-specific work to the abstract internal* methods that subclasses implement. A preview
 * result maps each parent path (with a trailing separator, and "" for the root) to its direct
 * children. That map is built one entry at a time through createPreviewFileTree and
 * createParentFileTree. During decompress, the listener, the cancel flag and the byte counter are
 * shared: decompress stores the listener and resets the counter, subclasses call addProgress and
 * read isCancelled, and cancelDecompress sets the flag.
 */
package com.velvatra.fileoperate.decompress

import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.utils.FileManagerLog
import app.filelist.FileItem2
import java.io.Closeable
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import app.common.scheduler.TaskScheduler

abstract class DecompressHelper {

    companion object {
        private const val TAG = "DecompressHelper"
        /**
         * These are the status codes returned as the first element of the preview pair.
         * JarDecompressHelper also uses 114, for a failed read.
         */
        private const val ERROR_MESSAGE_DECOMPRESS_FILE_IS_TOO_LARGE = 112
        private const val ERROR_MESSAGE_DECOMPRESS_FILE_IS_NULL = 114

        /**
         * These are the path segments that isValidPath and isValidName reject.
         */
        private val dotNames = arrayOf(".", "..")

        /**
         * Rejects null or empty paths, hidden paths while hidden files are not shown, and any path
         * with a segment that is exactly "." or "..". For example, "a/../b" splits into a, .., b
         * and fails, while "a/.cfg" passes the segment test.
         */
        fun isValidPath(path: String?): Boolean {
            if (path.isNullOrEmpty() || (!FileDisplayHelper.isHiddenFilesShown() && FileDisplayHelper.isHiddenPath(path))) {
                return false
            }

            dotNames.forEach {
                if (path.split(File.separator).contains(it)) {
                    FileManagerLog.debug(TAG, "isValidateFile file=$path")
                    return false
                }
            }

            return true
        }

        /**
         * Applies the same segment test as isValidPath but skips the hidden-file check. A trailing
         * separator yields an empty last segment, which is allowed.
         */
        fun isValidName(name: String?): Boolean {
            if (name.isNullOrEmpty()) {
                return false
            }

            dotNames.forEach {
                if (name.split(File.separator).contains(it)) {
                    FileManagerLog.debug(TAG, "isValidateFile file=$name")
                    return false
                }
            }

            return true
        }

        /**
         * Files the entry under its parent key, then recurses on the parent, so every ancestor
         * directory gets an entry up to the root key "". Trace for "a/b/c.txt": c.txt goes under
         * "a/b/", a placeholder "a/b/" goes under "a/", then "a/" goes under "", and the call with
         * "" stops.
         */
        private fun createParentFileTree(
            fileMap: MutableMap<String, MutableList<BaseDecompressFile>>,
            helper: DecompressHelper,
            childPath: String?,
            file: BaseDecompressFile? = null
        ) {
            if (childPath.isNullOrEmpty()) return

            val separator = File.separator
            var path = childPath
            // A directory path ends with the separator. It is trimmed only to locate the parent;
            // the stored path keeps the separator.
            if (path.endsWith(separator)) {
                path = childPath.substring(0, childPath.length - 1)
            }
            val position = path.lastIndexOf(separator)
            // position indexes the trimmed string, but the substring is taken from childPath. Both
            // share the same prefix, so the parent keeps its trailing separator: for example,
            // "a/b/" gives "a/".
            val parent = if (position < 0) "" else childPath.substring(0, position + 1)

            FileManagerLog.debug(TAG, "createParentFileTree: $childPath <=> $parent")

            var isContains = false
            // Checks for duplicates by full path. A placeholder directory made by an earlier
            // recursion has size 0 and takes the real size when the archive's own entry for that
            // directory arrives later.
            fileMap[parent]?.forEach {
                if (it.mData == childPath) {
                    if (file != null && it.size == 0L && file.size > 0) {
                        it.size = file.size
                    }
                    isContains = true
                }
            }

            if (!isContains) {
                // Only the first call carries the real file. Ancestor calls pass null and get a
                // placeholder from newDecompressFile.
                fileMap.getOrPut(parent) {
                    mutableListOf()
                }.add(file ?: helper.newDecompressFile(childPath))
            }

            // Recurses even when the path was already present, so each entry walks all the way to
            // the root. The recursion ends at the empty parent.
            createParentFileTree(fileMap, helper, parent)
        }
    }

    /**
     * Subclasses read this between steps. decompress reads it to decide whether a false result is
     * reported as a failure or left to the earlier onCancel.
     */
    protected val isCancelled = AtomicBoolean(false)
    /**
     * Counts bytes written so far in the current decompress. It is reset to 0 at the start of each
     * decompress.
     */
    private val currentProgress = AtomicLong(0)
    /**
     * Serves as the denominator for addProgress. Subclasses set it once they know the total size
     * of the selected entries.
     */
    var totalSize = 0L
    var listener: DecompressListener? = null
        private set

    fun previewArchive(sourceFile: FileItem2): Pair<Int, Map<String, MutableList<BaseDecompressFile>>?> {
        if (sourceFile.mData.isNullOrEmpty()) {
            return Pair(ERROR_MESSAGE_DECOMPRESS_FILE_IS_NULL, null)
        }

        // Archives larger than 1073741824 bytes (1 GiB) are refused before any reading.
        if (sourceFile.size > 1073741824L) {
            return Pair(ERROR_MESSAGE_DECOMPRESS_FILE_IS_TOO_LARGE, null)
        }

        return internalPreview(sourceFile).also {
            // record the number of direct children of each directory
            it.second?.forEach { fileEntry ->
                fileEntry.value.forEach { file ->
                    if (file.isDirectory) {
                        // A directory's mData is the map key for its own children, so this gives
                        // its direct-child count. For example, "a/" holding "a/x" and "a/y/" gets
                        // 2, and a directory with no key gets 0.
                        file.decompressSubCount = it.second?.get(file.mData)?.size ?: 0
                    }
                }
            }
        }
    }

    abstract fun isSupportDecompress(sourceFile: FileItem2): Boolean

    abstract fun newDecompressFile(path: String): BaseDecompressFile

    /**
     * internalPreview: Preview the archive file and generate the file tree
     * */
    abstract fun internalPreview(sourceFile: FileItem2):
            Pair<Int, Map<String, MutableList<BaseDecompressFile>>?>

    abstract fun internalIsEncrypted(sourceFile: FileItem2): Boolean

    abstract fun internalVerifyPassword(sourceFile: FileItem2, password: String?): Boolean

    fun isEncrypted(sourceFile: FileItem2): Boolean {
        return internalIsEncrypted(sourceFile)
    }

    fun verifyPassword(sourceFile: FileItem2, password: String?): Boolean {
        return internalVerifyPassword(sourceFile, password)
    }

    /**
     * createPreviewFileTree: generate the file tree
     * */
    fun createPreviewFileTree(
        file: BaseDecompressFile,
        fileMap: MutableMap<String, MutableList<BaseDecompressFile>>
    ) {
        // An entry with no path or no name is dropped without touching the map.
        if (file.mData.isNullOrEmpty() || file.displayName.isNullOrEmpty()) {
            FileManagerLog.debug(TAG, "createPreviewFileTree failed: file path/name is empty")
            return
        }
        createParentFileTree(fileMap, this, file.mData, file)
    }

    /**
     * Validates both paths, creates the destination directory, then runs internalDecompress on a
     * copy of selectFiles. Because it works on a copy, consumeSelectFiles can remove items without
     * changing the caller's list. The result is mapped to at most one listener callback.
     */
    fun decompress(
        sourceFile: FileItem2,
        destParentFile: FileItem2,
        password: String?,
        selectFiles: MutableList<BaseDecompressFile>?,
        listener: DecompressListener?
    ) {
        if (sourceFile.mData.isNullOrEmpty() || destParentFile.mData.isNullOrEmpty()) {
            FileManagerLog.debug(
                TAG,
                "decompress false,sourceFile.mData=${sourceFile.mData},destParentFile.mData=${destParentFile.mData}"
            )
            // This early failure is reported to the parameter directly, because the listener has
            // not been stored yet.
            listener?.onResult(false)
            return
        }

        this.listener = listener
        currentProgress.set(0L)

        prepareTask()

        val decompressResult =
            if (!forceMkdirs(File(destParentFile.mData))) {
                false
            } else {
                this.listener?.onStart()
                internalDecompress(
                    sourceFile,
                    destParentFile,
                    password,
                    selectFiles?.let { ArrayList(it) },
                    listener
                )
            }

        // A null result skips everything below: no release, no callback, and the listener stays
        // set. A true result gives onResult(true). A false result after a cancel gives no callback
        // here, since cancelDecompress already sent onCancel. Any other false result gives
        // onResult(false) for P7Zip helpers and onFailure for the rest.
        decompressResult?.let {
            releaseResources()
            if (it) {
                this.listener?.onResult(true)
            } else if (!isCancelled.get()) { //failed without cancel => onResult(false) or onFailure
                if (this is P7ZipDecompressHelper) {
                    this.listener?.onResult(false)
                } else {
                    this.listener?.onFailure()
                }
            }
            clearListener()
        }
    }

    abstract fun internalDecompress(
        sourceFile: FileItem2,
        destParentFile: FileItem2,
        password: String?,
        selectFiles: MutableList<BaseDecompressFile>?,
        listener: DecompressListener?
    ): Boolean?

    open fun cancelDecompress() {
        FileManagerLog.debug(TAG, "cancelDecompress")
        // Only the first call sends onCancel; later calls only log.
        if (!isCancelled.get()) {
            isCancelled.set(true)
            listener?.onCancel()
        }
    }

    fun isDecompressCancelled(): Boolean {
        return isCancelled.get()
    }

    /**
     * Returns true when the path already exists or mkdirs succeeds.
     */
    fun forceMkdirs(file: File): Boolean {
        if (!file.exists()) {
            val isSuccess = file.mkdirs()
            if (!isSuccess) {
                FileManagerLog.error(TAG, "forceMkdirs failed: ${file.name}")
                return false
            }
        }
        return true
    }

    /**
     * Close failures are swallowed, so finally blocks can close several streams in a row.
     */
    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (ignored: Exception) {
        }
    }

    open fun clearListener() {
        listener = null
    }

    fun prepareTask() {
        TaskScheduler.schedule(TaskScheduler.actionTag)
    }

    fun releaseResources() {
        TaskScheduler.cancelAll()
    }

    fun addProgress(value: Long) {
        // Converts accumulated bytes to a percent. With totalSize 2000, adds of 500 and then 700
        // report 25 and then 60. With totalSize of 0 or less, it reports 0 and does not
        // accumulate.
        val progress = if (totalSize <= 0) {
            0
        } else {
            val currentProgress = currentProgress.addAndGet(value)
            (currentProgress * 100 / totalSize).toInt()
        }

        listener?.onProgress(progress)
    }

    /**
     * Returns true when an entry is selected: its path equals a selected item's mData, or it
     * starts with a selected directory's path. Matched plain files are removed so they are not
     * matched again. Directories stay, since many entries may fall under them. Directory entries
     * first get a trailing separator, so "a" matches a selected "a/".
     */
    fun consumeSelectFiles(
        entryNameFile: String?,
        isDirectory: Boolean,
        selectFiles: MutableList<BaseDecompressFile>
    ): Boolean {
        if (entryNameFile.isNullOrEmpty()) {
            return false
        }

        var entryName: String = entryNameFile
        if (isDirectory && !entryName.endsWith(File.separator)) {
            entryName += File.separator
        }

        selectFiles.forEach {
            if (it.mData == entryName || (it.isDirectory && entryName.startsWith(it.mData!!))) {
                if (!it.isDirectory) {
                    // The removal is followed at once by return, so iteration never continues over
                    // the changed list.
                    selectFiles.remove(it)
                }
                return true
            }
        }
        return false
    }

    interface DecompressListener {
        fun onResult(isSuccess: Boolean)

        fun onCancel()

        fun onFailure()

        /**
         * This has a default body, so listeners may ignore progress.
         */
        fun onProgress(progress: Int) {}

        fun onStart()
    }
}
