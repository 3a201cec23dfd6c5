/*
 * AbstractDatabaseInterface bound to the file_open_time table through the given open helper.
 */
package com.oplus.selronor.provider

import android.content.Context
import app.database.provider.AbstractDatabaseInterface
import androidx.sqlite.db.SupportSQLiteOpenHelper

class FileTimeContent(
    helper: SupportSQLiteOpenHelper,
    context: Context?,
) : AbstractDatabaseInterface(helper, context) {
    override fun getTableName(): String = "file_open_time"
}
