package com.velvatra.fileoperate.compress

import com.velvatra.common.utils.FileManagerLog
import app.filelist.FileItem2
import app.common.scheduler.TaskScheduler
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Compress helper abstract class
 */
abstract class CompressHelper {
    /**
     * Progress listener interface
     */
    interface ProgressListener {
        fun onProgress(progress: Long)
        fun onFinished(result: Boolean)
        fun onCancelled()
    }


    companion object {
        private const val TAG = "CompressHelper"
        /**
         * 1 * 512 * 1024 = 524288 bytes, so each read in copyFileToStream moves up to 512 KiB.
         */
        private const val BUFFER_SIZE = 1 * 512 * 1024

        @JvmStatic
        fun getBufferSize(): Int {
            return BUFFER_SIZE
        }
    }

    private var progressListener: ProgressListener? = null
    private val cancelled = AtomicBoolean(false)

    lateinit var mSourceRootPath: String
    private var processedBytes: Long = 0

    /**
     * Start to compress file
     * 
     * @param sourceFiles list of source file to compress
     * @param targetFile target zip file to store the compressed result
     * @param listener progress listener
     */
    fun compress(sourceFiles: List<FileItem2>, targetFile: FileItem2, listener: ProgressListener?) {
        // An empty source list or a missing target path fails at once, before any state changes.
        if (sourceFiles.isEmpty() || targetFile.path.isNullOrEmpty()) {
            listener?.onFinished(false)
            return
        }

        progressListener = listener
        processedBytes = 0

        if (sourceFiles.size == 1) {
            if (!sourceFiles[0].path.isNullOrEmpty()) {
                // With one source the root is its parent, so /a/b/c.txt gets root /a/b/ and the
                // entry name "c.txt".
                mSourceRootPath = File(sourceFiles[0].path).parentFile.absolutePath
                FileManagerLog.debugWithTag(TAG, "Get the root path is: $mSourceRootPath")
                if (mSourceRootPath.isEmpty()) {
                    return
                }
                // The trailing separator is stripped along with the root in getRelativePath, so
                // entry names never start with "/".
                if (!mSourceRootPath.endsWith(File.separator)) {
                    mSourceRootPath += File.separator
                }
            }
        } else {
            mSourceRootPath = getCommonParentPath(sourceFiles)
            FileManagerLog.debugWithTag(TAG, "Get the common path is: $mSourceRootPath")
        }
        FileManagerLog.debugWithTag(TAG, "source rootPath=$mSourceRootPath")

        acquireWakeLock()

        // Reports the starting total of 0 before any bytes are written.
        addProgress(0)

        val result = doCompress(sourceFiles, targetFile)
        releaseWakeLock()
        if (result) {
            listener?.onFinished(true)
        } else if (!isCancelled()) {
            listener?.onFinished(false)
        }

        // Once cleared, a later cancel() sets the flag but reports to nobody.
        clearListener()
    }

    fun cancel() {
        // Only the first call reports onCancelled. The flag is never reset, so this instance stays
        // cancelled.
        if (!isCancelled()) {
            cancelled.set(true)
            progressListener?.onCancelled()
        }
    }

    /**
     * Get the common parent path of the list
     * e.g. /a/b/c/d.zip,  /a/b/c/e.zip
     * should return /a/b/c/
     * 
     * @param list list of files
     * @return common parent path
     */
    protected fun getCommonParentPath(list: List<FileItem2>): String {
        if (list.isEmpty()) {
            return ""
        }
        // Example: /a/b/c/d.zip and /a/b/c/e.zip split into ["", "a", "b", "c", "d.zip"] and ["",
        // "a", "b", "c", "e.zip"]. The prefix kept is ["", "a", "b", "c"], which joins to
        // "/a/b/c/".
        var commonPaths = (list[0].path?.split("/") ?: emptyList()).toMutableList()

        for (file in list) {
            val paths = file.path?.split("/") ?: emptyList()
            val count = commonPaths.size

            for (i in 0 until count) {
                // A shorter path cuts the prefix at its own length. A null path splits to nothing,
                // so the result becomes "/".
                if (i >= paths.size || commonPaths[i] != paths[i]) {
                    commonPaths = commonPaths.subList(0, i)
                    break
                }
            }
        }
        return commonPaths.joinToString("/") + "/"
    }


    /**
     * Get the path name relative to src root
     * 
     * @param file file or directory to get path
     * @return relative path name
     */
    protected fun getRelativePath(file: File): String? {
        val fileAbsPath = file.absolutePath
        if (fileAbsPath != null) {
            // A path outside the root falls back to the bare file name.
            val relativePath = if (fileAbsPath.startsWith(mSourceRootPath)) {
                if (fileAbsPath == mSourceRootPath) {
                    ""
                } else {
                    fileAbsPath.removePrefix(mSourceRootPath)
                }
            } else {
                file.name
            }
            // commons-compress treats an entry name ending in "/" as a directory.
            return if (file.isDirectory && relativePath != null && !relativePath.endsWith("/")) {
                //dir should end with '/'
                "$relativePath/"
            } else {
                relativePath
            }
        }
        return null
    }

    protected fun isCancelled(): Boolean {
        return cancelled.get()
    }

    private fun acquireWakeLock() {
        val channel = TaskScheduler.channel
        TaskScheduler.schedule(channel)
    }

    /**
     * Performs the actual compression
     * 
     * @param files files or directory to compress
     * @param targetFile target zip file
     * @return compress result
     */
    protected abstract fun doCompress(files: List<FileItem2>, targetFile: FileItem2): Boolean

    /**
     * Adds the given size to the processed bytes and reports the total to the listener
     * 
     * @param size
     */
    protected fun addProgress(size: Long) {
        // The running total is reset to 0 at the start of each compress() call.
        processedBytes += size
        progressListener?.onProgress(processedBytes)
    }

    private fun clearListener() {
        progressListener = null
    }

    private fun releaseWakeLock() {
        TaskScheduler.cancelAll()
    }
}
