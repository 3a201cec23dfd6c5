package app.thumbnail2

import app.filelist.FileItem2
import org.apache.commons.io.FilenameUtils

/**
 * The preview players' times: how long a file may take to prepare before the player reports a
 * timeout (TBLPreviewAudioPlayer's watchdog), and where a video starts.
 */
object PreviewDuration {
    /** Prepare timeout of every format. */
    private const val PREPARE_TIMEOUT_MS = 10_000L

    fun getDurationForExtension(extension: String?): Long = PREPARE_TIMEOUT_MS

    fun getDurationForFile(file: FileItem2): Long =
        getDurationForExtension(FilenameUtils.getExtension(file.name))

    /** A preview starts at the file's beginning. */
    fun getFallbackDuration(file: FileItem2): Long = 0L
}
