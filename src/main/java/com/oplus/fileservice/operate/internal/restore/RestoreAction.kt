/*
 * Buffers restored recycle-bin entries as id and path pairs and flushes them two ways: the ids are
 * deleted from the recycle-bin database in one IN query per flush, and the paths are sent to the
 * media scanner. addEntry keeps a comma-separated list of ? placeholders matching the queued ids,
 * which onFlushFirst splices into the delete selection and then clears.
 */
package com.oplus.fileservice.operate.internal.restore

import android.content.ContentResolver
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import buffer.DualBuffer
import com.velvatra.common.RecycleStore
import com.velvatra.common.utils.LogUtils
import app.compat.MediaScannerCompat
import recyclebin.RecycleDbOperations

internal class RestoreAction(
  context: Context,
  private val uri: Uri = RecycleStore.RecycleUri.getInternalFileUri(),
  private val columnName: String
) : DualBuffer<String, String>(100, 100) {
  private val resolver: ContentResolver = context.applicationContext.contentResolver
  private var dbHelper: SQLiteOpenHelper? = null
  private var database: SQLiteDatabase? = null
  private val placeholders = StringBuilder()

  fun addEntry(id: String?, path: String?) {
    // A placeholder is added only for a non-empty id; three such ids build ?,?,? and the selection
    // _id IN (?,?,?).
    if (id?.isNotEmpty() == true) {
      if (placeholders.isNotEmpty()) placeholders.append(",")
      placeholders.append("?")
    }
    super.add(id, path)
  }

  /**
   * Flush 1st parameters, that is, batch delete bin data
   */
  override fun onFlushFirst() {
    val size = firstItems.size
    if (size <= 0) return
    LogUtils.debugWithTag(LOG_TAG, "flushParams1 delete recycle bin db data $size")
    try {
      // The helper and transaction are opened lazily on the first flush and dropped in finally, so
      // each flush runs in its own committed transaction.
      if (database == null) {
        dbHelper = RecycleDbOperations.createDatabaseHelper(uri)
        database = RecycleDbOperations.beginTransaction(dbHelper?.writableDatabase)
      }
      val result = RecycleDbOperations.delete(
        uri, "$columnName IN ($placeholders)",
        firstItems.toTypedArray(),
        database, dbHelper
      )
      LogUtils.debugWithTag(LOG_TAG, "flushParams1 size: $size rowsNum: $result")
    } catch (e: Exception) {
      LogUtils.warnWithTag(LOG_TAG, "flushParams1 failed $e")
    } finally {
      // Clearing placeholders and ids together in finally keeps them in step even when the delete
      // throws.
      placeholders.clear()
      firstItems.clear()
      RecycleDbOperations.commitRecycleOperation(database, RecycleStore.RecycleUri.getInternalFileUri())
      dbHelper = null
      database = null
    }
  }

  override fun onFlushSecond() {
    val paths = secondItems
    if (paths.size > 0) {
      LogUtils.debugWithTag(LOG_TAG, "flushParams2 notify MediaStore update ")
      MediaScannerCompat.sendMultiDirMediaScanner(paths, "_recycle_restore")
      paths.clear()
    }
  }

  companion object {
    private const val LOG_TAG = "RestoreAction"
  }
}
