/*
 * Batches paths and, on flush, only sends them to the media scanner tagged "_recycle_restore"
 * before emptying the buffer. An empty buffer does nothing.
 */
package com.oplus.fileservice.operate.internal.delete

import app.compat.MediaScannerCompat
import buffer.BatchBuffer

internal class RestoreAction(capacity: Int = 50) : BatchBuffer<String>(capacity) {
    companion object {
    }

    override fun onFull() {
        if (items.size > 0) {
            MediaScannerCompat.sendMultiDirMediaScanner(items, "_recycle_restore")
            items.clear()
        }
    }
}
