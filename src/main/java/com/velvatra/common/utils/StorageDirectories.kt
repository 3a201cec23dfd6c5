/*
 * Builds, on every call, a two-element array holding the absolute paths of the Downloads and
 * Documents folders under the primary external storage root, in that order.
 */
package com.velvatra.common.utils

import android.os.Environment
import java.io.File

object StorageDirectories : () -> Array<String?> {
    override fun invoke() = arrayOfNulls<String>(2).apply {
        this[0] = Environment.getExternalStorageDirectory().absolutePath + File
            .separator + Environment.DIRECTORY_DOWNLOADS
        this[1] = Environment.getExternalStorageDirectory().absolutePath + File
            .separator + Environment.DIRECTORY_DOCUMENTS
    }
}
