/*
 * Fills a file item from a cursor whose columns are found by name rather than position. It also
 * records a recall type decoded from a blob and optional highlight data parsed from JSON. The
 * parent's bindCursor is not called, though its DestPathHolder fallback for a zero size is
 * repeated.
 */
package app.filelist

import android.database.Cursor
import android.net.Uri
import android.text.TextUtils
import app.fileinfo.DestPathHolder
import com.velvatra.common.base.HighLightEntity
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.utils.ApkFileUtils
import com.velvatra.common.utils.GsonUtil
import com.velvatra.common.utils.RecallTypeUtil

class RecallFileBean(cursor: Cursor, uri: Uri?) :
    MediaStoreFileBean(cursor, uri) {

    override fun bindCursor(cursor: Cursor, uri: Uri?) {
        val columnAbsolutePath = cursor.getColumnIndex("absolutePath")
        val columnLastModified = cursor.getColumnIndex("lastModified")
        // Of these columns, only highlight may be missing; every other one must be present in the
        // cursor.
        val columnHighLight = cursor.getColumnIndex("highlight")
        val columnType = cursor.getColumnIndex("type")
        val columnSize = cursor.getColumnIndex("size")
        val columnFileName = cursor.getColumnIndex("filename")
        val columnIdentification = cursor.getColumnIndex("identification")
        recallType =
            RecallTypeUtil.getRecallType(cursor.getBlob(cursor.getColumnIndex("recallType")))
        id = cursor.getInt(columnIdentification)
        path = cursor.getString(columnAbsolutePath)
        displayName = cursor.getString(columnFileName)
        size = cursor.getLong(columnSize)
        // Unlike the parent, lastModified is stored as read, with no seconds-to-milliseconds
        // scaling and no fallback when it is zero.
        dateModified = cursor.getLong(columnLastModified)
        this.uri = uri?.buildUpon()?.appendPath(id.toString())?.build()
        if (columnHighLight != -1) {
            val hightLightString = cursor.getString(columnHighLight)
            // The JSON is parsed only when the string is non-empty; a parse result that is not a
            // HighLightEntity leaves highLight null.
            if (!TextUtils.isEmpty(hightLightString)) {
                highLight = GsonUtil.fromJson2(
                    hightLightString,
                    HighLightEntity::class.java
                ) as? HighLightEntity
            }
        }
        path?.let {
            val destPathHolder = DestPathHolder(it)
            // When the size is 0, both size and modified time come from DestPathHolder, as in the
            // parent bean.
            if (size == 0L) {
                size = destPathHolder.size
                dateModified = destPathHolder.dateModified
            }
        }
        // A type column of 7 sets fileType 2; any other value uses the display name's extension,
        // defaulting to 1.
        fileType = if (cursor.getInt(columnType) == 7) {
            2
        } else {
            FileTypeHelper.getFileTypeByExtension(ApkFileUtils.getFileExtension(displayName)) ?: 1
        }
    }
}
