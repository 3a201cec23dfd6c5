/*
 * Batches string values and, on flush, deletes every content-provider row whose given column
 * matches one of them, using a single parameterized IN query. If hasDir is set, it then asks the
 * media scanner to rescan the queued values. add routes through appendPending, which adds one "?"
 * placeholder per non-empty value so the SQL and the argument array line up. The buffer is cleared
 * whether or not the delete succeeds.
 */
package com.oplus.fileservice.operate.internal.delete

import android.content.ContentResolver
import android.net.Uri
import app.compat.MediaScannerCompat
import com.velvatra.common.utils.FileManagerLog

internal class DeleteAction(
    private val resolver: ContentResolver,
    uri: Uri,
    private val columnNames: String,
    capacity: Int = 50
) : UriAction(uri, capacity) {
    companion object {
        private const val TAG = "DeleteAction"
    }

    private val sql = StringBuilder()

    override fun add(v: String) {
        appendPending(v)
    }

    override fun onFull() {
        val size = items.size
        if (size <= 0) return
        try {
            // With three queued values the selection reads "col IN (?,?,?)", and items supplies
            // the three bound arguments in the same order.
            val rows = resolver.delete(uri, "$columnNames IN ($sql)", items.toTypedArray())
            FileManagerLog.debugWithTag(TAG, "flush -> size: $size numRows: $rows")
        } catch (e: Exception) {
            FileManagerLog.warnWithTag(TAG, "flush -> failed ${e.message}")
        } finally {
            sql.setLength(0)
            sql.clear()
            if (hasDir) {
                FileManagerLog.debugWithTag(TAG, "has dir , send media scan")
                MediaScannerCompat.sendMultiDirMediaScanner(items, "_recycle_delete")
            }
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
