/*
 * Gives the search_filter table a guarded insert: rows lacking filter_id or filter_value are
 * rejected, and accepted rows are written through the inherited replace. Everything else comes
 * from AbstractDatabaseInterface.
 */
package com.oplus.filemanager.provider.content

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import app.database.provider.AbstractDatabaseInterface
import com.velvatra.common.utils.FileManagerLog
import androidx.sqlite.db.SupportSQLiteOpenHelper

class GlobalSearchFilterContent(
    mHelper: SupportSQLiteOpenHelper,
    context: Context?
) : AbstractDatabaseInterface(mHelper, context) {

    override fun getTableName(): String {
        return "search_filter"
    }

    /**
     * Returns null without writing when values is null or either key is absent. Only key presence
     * is checked, so a present key holding null still passes.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        if (values == null) {
            return null
        }
        if (!values.containsKey("filter_id")) {
            FileManagerLog.errorWithTag(TAG, "insert: FileColumns filter_id missed")
            return null
        }
        if (!values.containsKey("filter_value")) {
            FileManagerLog.errorWithTag(TAG, "insert: FileColumns filter_value missed")
            return null
        }
        return super.replace(uri, values)
    }

    companion object {
        private const val TAG = "GlobalSearchFilterContent"
    }
}
