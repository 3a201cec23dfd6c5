/*
 * Buffers paths and in onFull sends them to one multi-directory media scan, then clears the
 * buffer; an empty buffer is skipped.
 */
package com.velvatra.recyclebin.operation

import android.provider.MediaStore
import app.compat.MediaScannerCompat

class MediaScanAction(capacity: Int = 50) :
    UriAction(uri = MediaStore.Files.getContentUri("external"), capacity = capacity) {

  override fun onFull() {
    if (items.size <= 0) return
    MediaScannerCompat.sendMultiDirMediaScanner(items, "_recycle_delete")
    items.clear()
  }
}
