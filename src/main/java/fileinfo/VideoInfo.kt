package fileinfo

import android.content.ContentUris
import android.database.Cursor
import android.net.Uri
import app.filelist.CursorFileItem
import com.velvatra.common.helper.FileTypeHelper

/**
 * An audio or video file read from a MediaStore row (id, path, name, size, modified time, mime
 * type, duration), as the audio and video lists show it; a row of view type 104 is the list's
 * footer.
 */
open class VideoInfo() : CursorFileItem() {
    /** The play length in milliseconds; null when the row has none. */
    var videoDuration: Int? = null

    constructor(
        id: Int,
        path: String?,
        displayName: String?,
        mimeType: String?,
        size: Long,
        dateModified: Long,
        duration: Int,
        baseUri: Uri?
    ) : this() {
        fill(id, path, displayName, mimeType, size, dateModified, duration, baseUri)
    }

    private fun fill(
        id: Int, path: String?, displayName: String?, mimeType: String?, size: Long, dateModified: Long,
        duration: Int, baseUri: Uri?
    ) {
        this.id = id
        this.path = path
        this.displayName = displayName
        this.mimeType = mimeType
        this.size = size
        this.dateModified = dateModified
        this.videoDuration = duration
        this.uri = baseUri?.let { ContentUris.withAppendedId(it, id.toLong()) }
        this.fileType = FileTypeHelper.getFileType(displayName ?: path)
    }

    /** Reads the columns _id, _data, _display_name, _size, date_modified (s), mime_type, duration. */
    override fun bindCursor(cursor: Cursor, mediaUri: Uri?) {
        fill(
            cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(5),
            cursor.getLong(3), cursor.getLong(4) * 1000L, cursor.getInt(6), mediaUri
        )
    }

    /** The row's view type (104: the footer), kept as the item's [itemType]. */
    fun getType(): Int? = itemType

    fun setType(type: Int?) {
        this.itemType = type
    }

    fun getCachedId(): Int? = id
}
