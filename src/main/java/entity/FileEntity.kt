package entity

import android.database.Cursor
import android.net.Uri
import app.filelist.FileItem2
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.utils.ApkFileUtils
import java.io.File

/**
 * A row of the recycle bin's `files` table: the recycled file at [path] (recycle_path), where it
 * came from ([originPath]) and when it was recycled ([recycleDate]).
 */
class FileEntity() : FileItem2() {
    /** The row's `_id`. */
    var recycleId: String? = null

    var originPath: String? = null

    var recycleDate: Long = 0L

    /** The number of entries a list footer stands for. */
    var count: Int = 0

    /** The same value as [path]. */
    var recyclePath: String?
        get() = path
        set(value) {
            path = value
        }

    /** An entry is added to the bin when it is recycled. */
    val dateAdded: Long
        get() = recycleDate

    /** Reads a row queried with [getProjection]. */
    constructor(cursor: Cursor, fileUri: Uri?) : this() {
        path = cursor.getString(0)
        displayName = cursor.getString(1)
        recycleId = cursor.getString(2)
        size = cursor.getLong(3)
        recycleDate = cursor.getLong(4)
        originPath = cursor.getString(5)
        dateModified = cursor.getLong(6)
        mimeType = cursor.getString(7)
        uri = fileUri
        isDirectory = path?.let { File(it).isDirectory } ?: false
        fileType = if (isDirectory) 2
        else FileTypeHelper.getFileTypeByExtension(ApkFileUtils.getFileExtension(displayName)) ?: 1
    }

    constructor(path: String, size: Long, fileType: Int, count: Int) : this() {
        this.path = path
        this.size = size
        this.fileType = fileType
        this.count = count
    }

    fun getRecycleTime(): Long = recycleDate

    /** The key an entry is selected by: its row id. */
    fun getSortValue(): Int? = recycleId?.toIntOrNull()

    companion object {
        /** Columns 0 and 1 are recycle_path and _display_name, as the loaders read them. */
        @JvmStatic
        fun getProjection(): Array<String> = arrayOf(
            "recycle_path", "_display_name", "_id", "_size", "recycle_date", "origin_path",
            "date_modified", "mime_type"
        )
    }
}
