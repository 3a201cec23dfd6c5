/*
 * Batches file paths and, on flush, deletes the matching external Files rows by their DATA column
 * through a URI carrying deletedata=false. It then sends the paths to the media scanner tagged
 * "_recycle_restore". appendPending keeps one "?" per non-empty path so the IN clause matches the
 * bound argument array.
 */
package com.oplus.fileservice.operate.internal.delete

import android.content.Context
import android.provider.MediaStore
import app.compat.MediaScannerCompat
import buffer.BatchBuffer
import com.velvatra.common.utils.FileManagerLog

internal class RecycleMediaAction(context: Context, capacity: Int = 50) : BatchBuffer<String>(capacity) {
    companion object {
        private const val TAG = "RecycleMediaAction"
    }

    private val resolver = context.applicationContext.contentResolver
    private val uri = MediaStore.Files.getContentUri("external")
        .buildUpon().appendQueryParameter("deletedata", "false").build()

    private val sql = StringBuilder()

    override fun add(v: String) {
        appendPending(v)
    }

    override fun onFull() {
        val size = items.size
        if (size <= 0) return
        try {
            val rows = resolver.delete(uri, "${MediaStore.MediaColumns.DATA} IN ($sql)", items.toTypedArray())
            MediaScannerCompat.sendMultiDirMediaScanner(items, "_recycle_restore")
            FileManagerLog.debugWithTag(TAG, "flush size: $size num rows: $rows")
        } catch (e: Exception) {
            FileManagerLog.warnWithTag(TAG, "flush Failed $e")
        } finally {
            sql.setLength(0)
            sql.clear()
            // The reset happens in finally, so a failed delete drops the batch instead of retrying
            // it on the next flush.
            items.clear()
        }
    }

    fun appendPending(pending: String) {
        if (pending.isNotEmpty()) {
            if (sql.isNotEmpty()) {
                sql.append(",")
            }
            sql.append("?")
        }
        super.add(pending)
    }
}
