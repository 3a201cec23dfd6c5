package fileinfo

import android.content.ContentUris
import android.net.Uri
import app.filelist.FileItem2
import com.velvatra.common.helper.FileTypeHelper

/**
 * A file read from a MediaStore row (id, path, name, mime type, size, modified time in ms): the
 * row's content uri is the table's uri with the id appended, and its type follows the name's
 * extension. The category lists (apks, documents, audio, archives) hold these.
 */
open class ApkFileInfo(
    val id: Int,
    path: String?,
    displayName: String?,
    mimeType: String?,
    size: Long,
    dateModified: Long,
    baseUri: Uri?
) : FileItem2() {
    /** The list item layout the adapter shows this file with; null takes the list's default. */
    var viewType: Int? = null

    init {
        this.path = path
        this.displayName = displayName
        this.mimeType = mimeType
        this.size = size
        this.dateModified = dateModified
        this.uri = baseUri?.let { ContentUris.withAppendedId(it, id.toLong()) }
        this.fileType = FileTypeHelper.getFileType(displayName ?: path)
        this.dbId = id.toLong()
    }
}
