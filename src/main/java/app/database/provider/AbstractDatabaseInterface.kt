package app.database.provider

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.ContentObserver
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import com.velvatra.common.utils.FileManagerLog
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import provider.uri.ProviderUris

/**
 * Subclasses supply only the table name; every operation here runs against that one table.
 */
abstract class AbstractDatabaseInterface(
    private val mHelper: SupportSQLiteOpenHelper,
    private val context: Context?
) : ContentInterface {

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        try {
            val db: SupportSQLiteDatabase? = mHelper.writableDatabase
            if (db != null) {
                // use closes the database handle when the block ends, including on the early
                // return.
                db.use { database ->
                    val rowId: Long = database.insert(getTableName(), SQLiteDatabase.CONFLICT_NONE, values ?: ContentValues())
                    // A positive row id means success; the result is the uri with the id appended,
                    // e.g. id 7 gives ".../7".
                    if (rowId > 0) {
                        val noteUri: Uri = ContentUris.withAppendedId(uri, rowId)
                        this.context?.contentResolver?.notifyChange(uri, null as ContentObserver?, 0)
                        return noteUri
                    } else if (rowId <= 0) {
                        FileManagerLog.warnWithTag("ContentInterface", "insert insert failed")
                    }
                }
            }
            // Null covers a missing database, a failed insert and, below, any exception.
            return null
        } catch (ex: Exception) {
            FileManagerLog.errorWithTag("ContentInterface", "insert:failed ${ex.message}")
            return null
        }
    }



    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        val db: SupportSQLiteDatabase? = mHelper.readableDatabase
        // Only projection, selection and sort order are set; selectionArgs are passed separately
        // as bind arguments.
        val sql = SQLiteQueryBuilder.buildQueryString(false, getTableName(), projection, selection, null, null, sortOrder, null)
        FileManagerLog.debugWithTag("ContentInterface", "sql -> $sql")
        val supportQuery = SimpleSQLiteQuery(sql, selectionArgs)
        val cursor  = db?.query(supportQuery)
        // Registers the cursor on uri so observers hear of the notifyChange calls made by writes.
        cursor?.setNotificationUri(this.context?.contentResolver,uri)
        return cursor
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        // Empty values return -1 without opening the database, unlike 0 for "nothing matched".
        if (values == null || values.size() == 0) {
            FileManagerLog.debugWithTag("ContentInterface", "update no thing")
            return -1
        } else {
            try {
                val db: SupportSQLiteDatabase? = mHelper.writableDatabase
                db?.use {
                    val rows: Int = it.update(getTableName(), SQLiteDatabase.CONFLICT_NONE, values, selection, selectionArgs)
                    // Observers are notified only when rows changed and no transaction is open.
                    if (rows > 0 && !it.inTransaction()) {
                        this.context?.contentResolver?.notifyChange(uri, null as ContentObserver?)
                    }
                    return rows
                }
                return -1
            } catch (ex: Exception) {
                FileManagerLog.errorWithTag("ContentInterface", "updateHistory:update Fail ${ex.message}")
                return -1
            }
        }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val clearAll = uri.getQueryParameter("cleardata")
        val pathSegment = ProviderUris.getPathSegment(uri)
        // "cleardata=true" empties the whole table; otherwise both a selection and its arguments are required
        if (clearAll == "true") {
            FileManagerLog.debugWithTag("ContentInterface", "delete: clear table")
            try {
                val db: SupportSQLiteDatabase? = mHelper.writableDatabase
                if (db != null) {
                    db.use {
                        val rows = db.delete(getTableName(), "", arrayOf())
                        // The notified uri carries the path segment, table and deleted count, e.g.
                        // ".../<table>/cleardata/12".
                        val uriNew = Uri.parse("content://${ProviderUris.getAuthority()}/$pathSegment/${getTableName()}/cleardata/$rows")
                        context?.contentResolver?.notifyChange(uriNew, null as ContentObserver?)
                        return rows
                    }
                }
            } catch (ex: Exception) {
                FileManagerLog.errorWithTag("ContentInterface", "delete:clear all if Fail ${ex.message}")
            }
        } else if (!selection.isNullOrEmpty() && !selectionArgs.isNullOrEmpty()) {
            try {
                val db: SupportSQLiteDatabase? = mHelper.writableDatabase
                if (db != null) {
                    db.use {
                        val rows = db.delete(getTableName(), selection, selectionArgs)
                        // Same shape as the clear-all uri but without the "cleardata" segment.
                        val uriNew = Uri.parse("content://${ProviderUris.getAuthority()}/$pathSegment/${getTableName()}/$rows")
                        context?.contentResolver?.notifyChange(uriNew, null as ContentObserver?)
                        return rows
                    }
                }
            } catch (ex: Exception) {
                FileManagerLog.errorWithTag("ContentInterface", "delete:clear all if Fail")
            }
        } else {
            FileManagerLog.errorWithTag("ContentInterface", "delete:clear table should use param cleardata true in uri; userWhere isnull=${selection.isNullOrEmpty()};userWhereArgs isNull=${selectionArgs.isNullOrEmpty()}")
        }
        // -1 means rejected arguments, no database, or a failed delete.
        return -1
    }

    /**
     * Each row goes through insert, which logs and swallows its own failures.
     */
    override fun bulkInsert(uri: Uri, contentValues: Array<ContentValues>): Int {
        val db = mHelper.writableDatabase
        db.beginTransaction()
        try {
            for (cv in contentValues) {
                insert(uri, cv)
            }
            db.setTransactionSuccessful()
            // Counts input rows, not rows actually inserted; an empty array returns 0.
            return contentValues.size
        } finally {
            db.endTransaction()
        }
    }


    /**
     * CONFLICT_REPLACE replaces a row that violates a constraint instead of failing.
     */
    open fun replace(uri: Uri, values: ContentValues?): Uri? {
        try {
            val db: SupportSQLiteDatabase? = mHelper.writableDatabase
            if (db != null) {
                db.use { database ->
                    val rowId: Long = database.insert(getTableName(),
                        SQLiteDatabase.CONFLICT_REPLACE,
                        values ?: ContentValues())
                    if (rowId > 0) {
                        val noteUri: Uri = ContentUris.withAppendedId(uri, rowId)
                        this.context?.contentResolver?.notifyChange(uri, null as ContentObserver?, 0)
                        return noteUri
                    } else if (rowId <= 0) {
                        FileManagerLog.warnWithTag("ContentInterface", "insert insert failed")
                    }
                }
            }
            return null
        } catch (ex: Exception) {
            FileManagerLog.errorWithTag("ContentInterface", "replace:failed ${ex.message}")
            return null
        }
    }

    /**
     * Used for every statement and inside the uris sent by delete.
     */
    abstract fun getTableName(): String
}
