/*
 * Batches row deletes against a recycle-store table. addClause grows placeholder strings for each
 * non-empty id or name and passes the pair to the DualBuffer base, whose flush hooks run one
 * delete per batch: ids go through an IN list, names through OR-joined LIKE terms. Each flush
 * opens its own helper and transaction, and commits and resets its state in finally.
 */
package com.velvatra.recyclebin.operation.action

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import buffer.DualBuffer
import com.velvatra.common.MyApplication
import com.velvatra.common.RecycleStore
import com.velvatra.common.utils.FileManagerLog
import recyclebin.RecycleDbOperations

internal class DoubleParamsDeleteAction(
    private val uri: Uri = RecycleStore.RecycleUri.internalFileUri,
    private val columnName1: String,
    private val columnName2: String
) :
    DualBuffer<String, String>(100, 1) {
    private val mContentResolver by lazy { MyApplication.getContext().contentResolver }
    /**
     * Holds one "?" per non-empty id, comma-separated, and is used as the IN list in onFlushFirst,
     * where firstItems supplies the matching arguments.
     */
    private val idBuilder = StringBuilder()
    private val nameBuilder = StringBuilder()
    /**
     * Null between flushes. A flush opens a helper and write transaction only while this is null,
     * and clears both again in finally.
     */
    private var mOpenHelper: SQLiteOpenHelper? = null
    private var mDatabase: SQLiteDatabase? = null

    public override fun onFlushFirst() {
        val size: Int = firstItems.size
        if (size <= 0) {
            return
        }
        try {
            if (mDatabase == null) {
                mOpenHelper = RecycleDbOperations.createDatabaseHelper(uri)
                mDatabase = RecycleDbOperations.beginTransaction(mOpenHelper?.writableDatabase)
            }
            val numRows: Int = RecycleDbOperations.delete(
                uri, "$columnName1 IN ($idBuilder)",
                firstItems.toTypedArray(), mDatabase, mOpenHelper
            )
            FileManagerLog.debugWithTag(TAG, "flush size: $size numrows: $numRows")
        } catch (e: Exception) {
            FileManagerLog.warnWithTag(
                TAG,
                "flush Failed $e"
            )
        } finally {
            // This runs even when the delete throws. The builder and buffered ids are cleared
            // together so placeholders and arguments start the next batch in step, and the
            // transaction is committed before the handles are dropped.
            idBuilder.setLength(0)
            firstItems.clear()
            RecycleDbOperations.commitRecycleOperation(mDatabase, RecycleStore.RecycleUri.internalFileUri)
            mOpenHelper = null
            mDatabase = null
        }
    }

    public override fun onFlushSecond() {
        val size: Int = secondItems.size
        if (size <= 0) {
            return
        }
        try {
            if (mDatabase == null) {
                mOpenHelper = RecycleDbOperations.createDatabaseHelper(uri)
                mDatabase = RecycleDbOperations.beginTransaction(mOpenHelper?.writableDatabase)
            }
            // The selection is only the parenthesised OR of LIKE terms from nameBuilder, with
            // secondItems as their arguments.
            val numRows = RecycleDbOperations.delete(
                uri, " ($nameBuilder)",
                secondItems.toTypedArray(), mDatabase, mOpenHelper
            )
            FileManagerLog.debugWithTag(TAG, "flush size: $size numrows: $numRows")
        } catch (e: Exception) {
            FileManagerLog.warnWithTag(
                TAG,
                "flush Failed $e"
            )
        } finally {
            nameBuilder.setLength(0)
            secondItems.clear()
            RecycleDbOperations.commitRecycleOperation(mDatabase, RecycleStore.RecycleUri.internalFileUri)
            mOpenHelper = null
            mDatabase = null
        }
    }

    /**
     * Example: addClause("5", "a") then addClause("7", "b") leaves idBuilder as "?,?" and
     * nameBuilder as two "columnName2 LIKE  ? " terms joined by " OR ". A null or empty value adds
     * no placeholder, but the pair is still passed to add.
     */
    fun addClause(id: String?, name: String?) {
        if (!id.isNullOrEmpty()) {
            if (idBuilder.isNotEmpty()) {
                idBuilder.append(",")
            }
            idBuilder.append("?")
        }
        if (!name.isNullOrEmpty()) {
            if (nameBuilder.isNotEmpty()) {
                nameBuilder.append(" OR ")
            }
            nameBuilder.append(columnName2)
            nameBuilder.append(" LIKE ")
            nameBuilder.append(" ? ")
        }
        this.add(id, name)
    }

    companion object {
        private const val TAG = "DoubleParamsDeleteAction"
    }

}
