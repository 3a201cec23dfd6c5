/*
 * A string batch buffer bound to a URI; DeleteAction reads hasDir to decide on a media scan.
 */
package com.velvatra.recyclebin.operation

import android.net.Uri
import buffer.BatchBuffer

abstract class UriAction(val uri: Uri, capacity: Int) :
    BatchBuffer<String>(capacity) {
  var hasDir = false
}
