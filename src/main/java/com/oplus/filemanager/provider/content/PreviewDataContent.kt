package com.oplus.filemanager.provider.content

import android.content.Context
import app.database.provider.AbstractDatabaseInterface
import dbhelper.DatabaseHelper

/**
 * Only selects the preview_data table; all other behaviour is inherited.
 */
class PreviewDataContent(helper: DatabaseHelper, context: Context?) : AbstractDatabaseInterface(helper, context) {

    override fun getTableName(): String {
        return "preview_data"
    }
}
