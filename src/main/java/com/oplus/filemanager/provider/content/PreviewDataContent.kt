/*
 * Points AbstractDatabaseInterface at the preview_data table; getTableName is the only override,
 * so every other operation is inherited unchanged.
 */
package com.oplus.filemanager.provider.content

import android.content.Context
import app.database.provider.AbstractDatabaseInterface
import androidx.sqlite.db.SupportSQLiteOpenHelper

class PreviewDataContent(helper: SupportSQLiteOpenHelper, context: Context?) : AbstractDatabaseInterface(helper, context) {

    override fun getTableName(): String {
        return "preview_data"
    }
}
