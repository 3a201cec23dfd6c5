package app.fileinfo

import android.media.MediaMetadataRetriever
import app.filelist.FileItem2
import com.velvatra.common.helper.FileTypeHelper
import java.io.File

/** A file or folder named by its path (a destination or a listed child), filled from the file system. */
class DestPathHolder(val destPath: String) : FileItem2() {
    init {
        val file = File(destPath)
        path = destPath
        displayName = file.name
        isDirectory = file.isDirectory
        size = if (isDirectory) 0L else file.length()
        dateModified = file.lastModified()
        fileType = if (isDirectory) 2 else FileTypeHelper.getFileType(destPath)
    }

    /** Reads the media's length in ms from the file into [duration]; 0 when it can't be read. */
    fun loadDuration() {
        val retriever = MediaMetadataRetriever()
        duration = try {
            retriever.setDataSource(destPath)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } catch (e: RuntimeException) {
            0L
        } finally {
            retriever.release()
        }
    }
}
