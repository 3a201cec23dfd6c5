package com.oplus.selronor.provider

import android.content.Context
import app.database.provider.AbstractDatabaseInterface
import dbhelper.DatabaseHelper

class FileTimeContent(
    helper: DatabaseHelper,
    context: Context?,
) : AbstractDatabaseInterface(helper, context) {
    /**
     * Rows for this interface are read from and written to the "file_open_time" table.
     */
    override val tableName: String
        get() = "file_open_time"
}
