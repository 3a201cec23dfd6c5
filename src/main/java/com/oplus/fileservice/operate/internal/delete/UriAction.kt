/*
 * A string batch tied to one content URI, plus a hasDir flag that subclasses read when flushing.
 */
package com.oplus.fileservice.operate.internal.delete

import android.net.Uri
import buffer.BatchBuffer

internal abstract class UriAction(
    val uri: Uri,
    capacity: Int
) : BatchBuffer<String>(capacity) {
    var hasDir = false
}
