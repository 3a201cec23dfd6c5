package recycledb

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File

/**
 * The recycle bin's database of internal storage: one row in `files` for each recycled file or
 * folder, and for each entry inside a recycled folder.
 */
class InternalOpenHelper(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS files (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "volume_name TEXT," +
                "date_modified INTEGER," +
                "_display_name TEXT," +
                "recycle_date INTEGER," +
                "recycle_path TEXT," +
                "origin_path TEXT," +
                "relative_path TEXT," +
                "media_type INTEGER," +
                "_size INTEGER," +
                "is_drm INTEGER," +
                "mime_type TEXT," +
                "recycle_bucket_id INTEGER," +
                "recycle_parent INTEGER)"
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS recycle_path_index ON files(recycle_path)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * The row id of the recycled folder that holds [recyclePath], or -1 for an entry at the top of
     * the recycle bin. A value the caller already gave is kept.
     */
    fun computeRecycleParent(values: ContentValues, recyclePath: String): Long {
        values.getAsLong("recycle_parent")?.let { return it }
        val parent = File(recyclePath).parent ?: return -1L
        readableDatabase.query(
            "files", arrayOf("_id"), "recycle_path = ?", arrayOf(parent), null, null, null, "1"
        ).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getLong(0) else -1L
        }
    }

    private companion object {
        const val DATABASE_NAME = "recycle.db"
        const val DATABASE_VERSION = 1
    }
}
