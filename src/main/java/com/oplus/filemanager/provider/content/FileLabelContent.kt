/*
 * Points AbstractDatabaseInterface at the file_label table; getTableName is the only override, so
 * every other operation is inherited.
 */
package com.oplus.filemanager.provider.content

import android.content.Context
import app.database.provider.AbstractDatabaseInterface
import androidx.sqlite.db.SupportSQLiteOpenHelper

class FileLabelContent(helper: SupportSQLiteOpenHelper, context: Context?) : AbstractDatabaseInterface(helper, context) {

    override fun getTableName(): String {
        return "file_label"
    }
}
