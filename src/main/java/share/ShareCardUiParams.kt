/*
 * Collects the values a share card needs from a list of files. The name, type, time and thumbnail
 * source come from the first file, while the count and total size cover the whole list.
 */
package share

import app.filelist.FileItem2
import com.velvatra.common.fileutils.JavaFileHelper
import file.helper.FileHelper
import thumbnail.ThumbnailFetcherFactory

data class ShareCardUiParams(
    val thumbnailPath: String,
    val fileName: String,
    val localType: Int,
    val count: Int,
    val size: Long,
    val time: Long,
) {
    companion object {
        fun fromFiles(files: List<FileItem2>): ShareCardUiParams {
            // An empty list falls back to a default FileItem2. The card then uses that item's
            // default fields, and the count is 0.
            val firstFile = files.getOrElse(0) { FileItem2() }
            val fileName = firstFile.fileName ?: ""
            val localType = firstFile.localType
            val time = firstFile.dateModified
            // The total size adds up every file's size, not only the first file's.
            val totalSize = files.sumOf { JavaFileHelper.getFileSize(it) }
            val dataKey = FileHelper.getDisplayName(firstFile)
            // An empty path here makes createThumbnailContent return null, so no thumbnail bytes
            // or URI are sent for this file.
            val thumbnailPath =
                if (ThumbnailFetcherFactory.isThumbnailForFile(firstFile, dataKey)) "" else dataKey
            return ShareCardUiParams(
                thumbnailPath,
                fileName,
                localType,
                files.size,
                totalSize,
                time
            )
        }
    }
}
