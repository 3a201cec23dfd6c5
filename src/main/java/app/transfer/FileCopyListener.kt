package app.transfer

import java.io.File

/**
 * What a running copy asks of its operation: whether it was cancelled, whether a file may be
 * copied over its destination, and what to do once a file is done; it also hears the bytes
 * copied.
 */
interface FileCopyListener {
    /** The check the copy loops call between files and blocks. */
    fun cancelCheck(): () -> Boolean

    fun checkCopyFile(sourceFile: File, destFile: File): Boolean

    fun dealFileSuccess(sourceFile: File, destFile: File)

    fun onProgress(size: Long) {}
}
