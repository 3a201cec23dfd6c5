/*
 * Collects strings in a batch and deletes the provider rows whose column matches any of them in
 * one query. addPlaceholder grows a "?,?,..." list alongside the inherited buffer. onFull binds
 * the buffered items to that list, runs the delete and then resets both.
 */
package com.velvatra.recyclebin.operation

import android.content.ContentResolver
import android.net.Uri
import app.compat.MediaScannerCompat
import com.velvatra.common.utils.FileManagerLog

class DeleteAction(
  private val resolver: ContentResolver,
  uri: Uri,
  private val columnName: String,
  capacity: Int = 50
) : UriAction(uri, capacity) {

  private val placeholders = StringBuilder()

  // One "?" per non-empty item, joined by commas, for the IN (...) clause
  fun addPlaceholder(item: String) {
    val size = item.length
    if (size > 0) {
      if (placeholders.isNotEmpty()) {
        placeholders.append(",")
      }
      placeholders.append("?")
    }
    super.add(item)
  }

  override fun add(item: String?) {
    addPlaceholder(item as String)
  }

  override fun onFull() {
    val size = items.size
    if (size <= 0) return
    try {
      val deleted = resolver.delete(
          uri, "$columnName IN ($placeholders)",
          items.toTypedArray()
      )
      FileManagerLog.debugWithTag(TAG, "flush size: $size numrows: $deleted")
    } catch (ex: Exception) {
      FileManagerLog.warnWithTag(TAG, "flush Failed $ex")
    } finally {
      // This runs in finally, so a failed delete still leaves the next batch starting with an
      // empty placeholder list.
      placeholders.setLength(0)
      placeholders.clear()
      if (hasDir) {
        FileManagerLog.debugWithTag(TAG, "has dir , send media scan")
        MediaScannerCompat.sendMultiDirMediaScanner(items, "_recycle_delete")
      }
      // The buffer is cleared only after the media scan, which is handed this same items list.
      items.clear()
    }
  }

  companion object {
    private const val TAG = "DeleteAction"
  }
}
