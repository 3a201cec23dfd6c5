/*
 * Picks the drawable for an archive file from the type derived from its name alone; types outside
 * compressTypes fall back to the generic zip icon.
 */
package app.thumbnail2

import app.filelist.FileItem2
import com.velvatra.common.DrawableResIds
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.utils.FileIconUtils

/**
 * Icon mapping for archive file types.
 */
object ArchiveIcons {
    val compressTypes = setOf(805306368, 1073741824, 1342177280, 128)

    fun resolveZipIcon(archiveFile: FileItem2): Int {
        val category = FileTypeHelper
            .getTypeByName(archiveFile.name)
        if (category in compressTypes) {
            return FileIconUtils.getIconForCategory(category)
        }
        return DrawableResIds.ic_file_compress_zip
    }
}
