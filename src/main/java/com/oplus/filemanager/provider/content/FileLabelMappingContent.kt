package com.oplus.filemanager.provider.content

import android.content.Context
import app.database.provider.AbstractDatabaseInterface
import dbhelper.DatabaseHelper

/**
 * Exposes the file_label_mapping table through the inherited database interface, nothing else.
 */
class FileLabelMappingContent(helper: DatabaseHelper, context: Context?) : AbstractDatabaseInterface(helper, context) {

    override fun getTableName(): String {
        return "file_label_mapping"
    }
}
