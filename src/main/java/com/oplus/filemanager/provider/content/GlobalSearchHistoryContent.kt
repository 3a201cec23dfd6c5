/*
 * Guards inserts into search_history: a row needs both the search_content and search_time keys and
 * a non-empty search_content, and accepted rows go through the inherited replace.
 */
package com.oplus.filemanager.provider.content

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import app.database.provider.AbstractDatabaseInterface
import com.velvatra.common.utils.FileManagerLog
import androidx.sqlite.db.SupportSQLiteOpenHelper

class GlobalSearchHistoryContent(
    mHelper: SupportSQLiteOpenHelper,
    context: Context?
) : AbstractDatabaseInterface(mHelper, context) {

    override fun getTableName(): String {
        return "search_history"
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        if (values == null) {
            return null
        } else {
            // Missing keys are logged and yield null, with search_content checked first, so a row
            // missing both keys logs only the search_content message.
            if (!values.containsKey("search_content")) {
                FileManagerLog.errorWithTag(TAG, "insert: FileColumns search_content missed")
                return null
            } else if (!values.containsKey("search_time")) {
                FileManagerLog.errorWithTag(TAG, "insert: FileColumns search_time missed")
                return null
            }
            // Presence alone is not enough here: a search_content stored as null or "" is
            // rejected, while the value of search_time is never inspected.
            val searchContent = values.getAsString("search_content")
            if (searchContent.isNullOrEmpty()) {
                FileManagerLog.errorWithTag(TAG, "insert: search_content empty")
                return null
            }
        }
        return super.replace(uri, values)
    }

    companion object {
        private const val TAG = "GlobalSearchHistoryContent"
    }
}
