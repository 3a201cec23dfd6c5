/*
 * Fills a file item from a cursor whose columns follow FILE_PROJECTION's order. It builds a
 * per-item URI by appending the id to the given base URI, and takes missing size, time and type
 * details from the file itself.
 */
package app.filelist

import android.database.Cursor
import android.net.Uri
import app.fileinfo.DestPathHolder
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.utils.ApkFileUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.FileTimeUtil
import java.io.File

open class MediaStoreFileBean(cursor: Cursor, uri: Uri?) :
    CursorFileItem(cursor, uri) {

    override fun bindCursor(cursor: Cursor, uri: Uri?) {
        // Columns are read by position, so the query must use FILE_PROJECTION in exactly this
        // order.
        id = cursor.getInt(0)
        path = cursor.getString(1)
        displayName = cursor.getString(2)
        size = cursor.getLong(3)
        // The column holds seconds; multiplying by 1000 gives milliseconds, so 5 becomes 5000.
        dateModified = cursor.getLong(4) * 1000
        mimeType = cursor.getString(5)
        this.uri = uri?.buildUpon()?.appendPath(id.toString())?.build()
        path?.let {
            val destPathHolder = DestPathHolder(it)
            // A size of 0 takes both size and modified time from DestPathHolder for the path.
            if (size == 0L) {
                size = destPathHolder.size
                dateModified = destPathHolder.dateModified
            }
        }
        if (dateModified == 0L) {
            FileManagerLog.debugWithTag(
                "BaseFileBean",
                "dateModified is 0"
            )
            dateModified = FileTimeUtil.getFileTimeMillis(path) ?: 0L
        }
        // A null format falls back to checking the path on disk. Format 12289 sets fileType 2, the
        // value also used for directories. All other rows take the type from the display name's
        // extension, defaulting to 1.
        if (cursor.isNull(6)) {
            FileManagerLog.debugWithTag(
                "BaseFileBean",
                "createData format is null"
            )
            if (File(path).isDirectory()) {
                fileType = 2
                return
            }
        } else if (cursor.getInt(6) == 12289) {
            fileType = 2
            return
        }
        fileType =
            FileTypeHelper.getFileTypeByExtension(ApkFileUtils.getFileExtension(displayName)) ?: 1
    }

    companion object {
        val FILE_PROJECTION: Array<String> =
            arrayOf("_id", "_data", "_display_name", "_size", "date_modified", "mime_type", "format")
    }
}
