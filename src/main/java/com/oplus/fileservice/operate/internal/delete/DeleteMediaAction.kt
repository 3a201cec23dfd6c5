/*
 * Batches paths under the external Files content URI. On flush it only sends them to the media
 * scanner tagged "_recycle_delete" and empties the buffer; no rows are deleted.
 */
package com.oplus.fileservice.operate.internal.delete

import android.provider.MediaStore
import app.compat.MediaScannerCompat

internal class DeleteMediaAction(capacity: Int = 50) :
    UriAction(MediaStore.Files.getContentUri("external"), capacity) {
    companion object {
    }

    override fun onFull() {
        if (items.size > 0) {
            MediaScannerCompat.sendMultiDirMediaScanner(items, "_recycle_delete")
            items.clear()
        }
    }
}
