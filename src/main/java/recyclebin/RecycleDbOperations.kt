/*
 * Runs the recycle database's delete and insert requests and the transaction steps around them. A
 * caller gets an InternalOpenHelper from createDatabaseHelper and may open a transaction with
 * beginTransaction. It then issues delete or insert and finishes with commitRecycleOperation,
 * which marks success, ends the transaction, closes the database and notifies observers of the
 * given uri. delete and insert act only for an InternalOpenHelper, with the table and row
 * restriction taken from RecycleProvider's match on the uri. Inserts are validated and completed
 * before the row is written, and may also move the file into the recycle bin.
 */
package recyclebin

import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteFullException
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.text.TextUtils
import com.velvatra.common.MyApplication
import com.velvatra.common.RecycleStore
import com.velvatra.common.utils.LogUtils
import com.velvatra.recyclebin.db.RecycleProvider
import recycle.bin.RecycleBinManager
import recycledb.InternalOpenHelper
import recycledb.RecycleRecordUtils
import recycledb.RecycleValidator

/**
 * Operations related to files in the database
 */
object RecycleDbOperations {
    /**
     * Mutable holder filled by getTableAndWhere; the defaults are overwritten before use.
     */
    private data class TableAndWhere(var table: String = "", var where: String = "")

    @JvmStatic
    fun beginTransaction(database: SQLiteDatabase?): SQLiteDatabase? {
        /**
         * Returns the same instance so the caller can chain; null passes through with no
         * transaction started.
         */
        return database?.apply { beginTransaction() }
    }

    /**
     * Returns 0 on success, -2 when the commit fails with SQLiteFullException and -1 for any other
     * throwable. Success must be marked before endTransaction, because ending without it rolls the
     * transaction back. endTransaction also closes the database, so the instance can't be reused
     * after this call. The notify runs only once both steps returned normally.
     */
    @JvmStatic
    fun commitRecycleOperation(database: SQLiteDatabase?, uri: Uri): Int {
        try {
            setTransactionSuccessful(database)
            endTransaction(database)
            MyApplication.getAppContext().contentResolver?.notifyChange(uri, null, 0)
        } catch (throwable: Throwable) {
            throwable.let {
                if (it is SQLiteFullException) {
                    LogUtils.d("OperationRecycleDBUtils", "commit recycleOperate to SQLiteDatabase fail, error is SQLiteFullException")
                    return -2
                }
                LogUtils.d("OperationRecycleDBUtils", "commit recycleOperate to SQLiteDatabase fail")
            }
            return -1
        }
        return 0
    }

    /**
     * Creates the database helper for an uri whose first path segment is "internal"
     */
    @JvmStatic
    fun createDatabaseHelper(uri: Uri?): SQLiteOpenHelper? {
        // A new helper is built on each call. A uri whose first path segment is "internal" yields
        // one; a uri with no segments or another first segment gives null.
        return if (uri != null
            && uri.pathSegments.size >= 1
            && "internal" == uri.pathSegments[0]
        ) {
            InternalOpenHelper(MyApplication.getAppContext())
        } else {
            null
        }
    }

    /**
     * Processing of data deletion
     */
    @JvmStatic
    fun delete(
        uri: Uri, selection: String?, selectionArgs: Array<String>?,
        database: SQLiteDatabase?, openHelper: SQLiteOpenHelper?
    ): Int {
        // Returns -1 when either argument is null or the helper is not an InternalOpenHelper,
        // while deleteInternal reports its own failures as 0, so callers see two failure values.
        if (database == null || openHelper == null) {
            return -1
        }
        if (openHelper is InternalOpenHelper) {
            return deleteInternal(uri, selection, selectionArgs, database, openHelper)
        }
        //Return -1 if not
        return -1
    }

    /**
     * Data deletion processing
     */
    private fun deleteInternal(
        uri: Uri, selection: String?, selectionArgs: Array<String>?,
        database: SQLiteDatabase, openHelper: InternalOpenHelper?
    ): Int {
        if (openHelper == null) {
            LogUtils.e("OperationRecycleDBUtils", "deleteInternal getDatabaseHelper failed")
            return 0
        }

        val tableAndWhere = uri.getTableAndWhere(selection)
        if (tableAndWhere == null) {
            LogUtils.e("OperationRecycleDBUtils", "deleteInternal geTable failed")
            return 0
        }

        val count = database.delete(
            tableAndWhere.table,
            tableAndWhere.where,
            selectionArgs
        )
        // Observers are notified here only outside a transaction; inside one the rows are not yet
        // committed, and commitRecycleOperation sends the notification on commit.
        if (count > 0 && !database.inTransaction()) {
            val volumeName = RecycleStore.RecycleUri.getVolumeNameFromUri(uri)
            val targetUri = Uri.parse("content://${RecycleProvider.getInternalUrl()}/$volumeName")
            MyApplication.getAppContext().contentResolver?.notifyChange(targetUri, null)
        }
        return count
    }

    /**
     * Extract the operation table and restrictions from the Uri corresponding to the main key ID
     */
    private fun Uri.getTableAndWhere(selection: String?): TableAndWhere? {
        // Match type 1 targets the whole files table and 2 a single row whose id is the third path
        // segment; any other match returns null. The caller's selection is wrapped in parentheses
        // so an OR inside it cannot widen the id restriction: id 5 with "a = 1 OR b = 2" becomes
        // "_id = 5 AND (a = 1 OR b = 2)". Type 1 with no selection leaves where empty, which makes
        // SQLiteDatabase.delete remove every row.
        val matchType = RecycleProvider.matchUriForModify(this)
        val tableAndWhere = TableAndWhere()
        val newWhere: String
        when (matchType) {
            1 -> {
                tableAndWhere.table = "files"
                newWhere = ""
            }

            2 -> {
                tableAndWhere.table = "files"
                newWhere = "_id = " + this.pathSegments[2]
            }

            else -> return null
        }
        if (selection == null || selection.isEmpty()) {
            tableAndWhere.where = newWhere
        } else if (newWhere.isNotEmpty()) {
            tableAndWhere.where = "$newWhere AND ($selection)"
        } else {
            tableAndWhere.where = selection
        }
        return tableAndWhere
    }

    /**
     * Closes the database after ending the transaction, so this is the last call on that instance;
     * with null it only logs.
     */
    fun endTransaction(database: SQLiteDatabase?) {
        when (database) {
            null -> LogUtils.d("OperationRecycleDBUtils", "the database is closed and the transaction cannot be committed")
            else -> database.endTransaction()
        }
        database?.close()
    }

    @JvmStatic
    fun insert(
        uri: Uri, values: ContentValues,
        database: SQLiteDatabase?, openHelper: SQLiteOpenHelper?
    ): Uri? {
        if (database == null || openHelper == null) {
            return null
        }
        if (openHelper is InternalOpenHelper) {
            return insertInternal(uri, values, database, openHelper)
        }
        //Return null if not
        return null
    }

    /**
     * Each failed check returns null without writing, in this order: uri match, non-null values,
     * the validator, then non-empty recycle_path and origin_path. The normalize, record and
     * default steps then adjust values in that order before the insert. insert only calls this
     * with a non-null helper, which the !! relies on.
     */
    private fun insertInternal(
        uri: Uri, values: ContentValues?,
        database: SQLiteDatabase, openHelper: InternalOpenHelper?
    ): Uri? {
        if (!RecycleProvider.ensureUriMatchForInsert(uri)) {
            LogUtils.e("OperationRecycleDBUtils", "insertInternal invalid Uri parameter")
            return null
        }
        if (values == null) {
            return null
        }

        if (!RecycleValidator.isValid(values)) {
            return null
        }

        val recyclePath = values.getAsString("recycle_path")
        if (TextUtils.isEmpty(recyclePath)) {
            LogUtils.e("OperationRecycleDBUtils", "insertInternal recyclePath empty")
            return null
        }

        val originPath = values.getAsString("origin_path")
        if (TextUtils.isEmpty(originPath)) {
            LogUtils.e("OperationRecycleDBUtils", "insertInternal originPath empty")
            return null
        }

        RecycleValidator.normalizeRecyclePath(values, recyclePath)
        RecycleValidator.ensureDatabaseRecord(openHelper!!, values, recyclePath)
        RecycleRecordUtils.applyDefaults(values)

        val insert = database.insert("files", null, values)
        // SQLiteDatabase.insert returns -1 on error, so any non-positive row id counts as failure.
        if (insert <= 0) {
            LogUtils.w("OperationRecycleDBUtils", "insertInternal insert failed")
            return null
        }

        val resultUri: Uri = ContentUris.withAppendedId(uri, insert)
        // The file itself is moved only when the uri carries recycledata=true. The status code is
        // logged but not checked, and the returned uri points at the new row in either case.
        val insertToRecycleBin = uri.getQueryParameter("recycledata") == "true"
        if (insertToRecycleBin) {
            val statusCode = RecycleBinManager.getInstance().moveToRecycleBin(originPath, recyclePath)
            LogUtils.w("OperationRecycleDBUtils", "insertInternal moveToRecycleBin failed $originPath, statusCode: $statusCode")
        }
        return resultUri
    }

    /**
     * Null is only logged, and endTransaction then receives the same null.
     */
    private fun setTransactionSuccessful(database: SQLiteDatabase?) {
        when (database) {
            null -> LogUtils.d("OperationRecycleDBUtils", "the database is closed and the transaction cannot be committed")
            else -> database.setTransactionSuccessful()
        }
    }
}
