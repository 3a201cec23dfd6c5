/*
 * Serves recent-card images as read-only file descriptors. openFile rewrites the
 * "/root/data/data/" part of the URI path to "/data/user/0/". It rejects URIs that did not start
 * with that prefix and paths whose canonical form falls outside the base directory, then opens the
 * file.
 */
package com.oplus.filemanager.cardwidget.provider

import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.core.content.FileProvider
import com.velvatra.common.utils.FileManagerLog
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

class RecentCardImageFileProvider : FileProvider() {
    override fun onCreate(): Boolean {
        return false
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        // replace rewrites every occurrence, not just the prefix. For example,
        // "/root/data/data/pkg/a.png" becomes "/data/user/0/pkg/a.png".
        var path = uri.path?.replace(ROOT_DATA_DATA, DATA_USER_0)
        FileManagerLog.v(TAG, "openFile uri.path=${uri.path}, path=$path")
        var pfd: ParcelFileDescriptor? = null
        var file: File? = null
        if (path != null) {
            file = File(path)
            // The canonical check catches ".." segments. For example, "/root/data/data/../x" maps
            // to "/data/user/0/../x", which resolves to "/data/user/x" and is refused.
            if (uri.path?.startsWith(ROOT_DATA_DATA) != true || !isInsideBase(file)) {
                FileManagerLog.e(TAG, "openFile path not under $DATA_USER_0, path=$path")
                return null
            }
        }
        // The mode argument is not used here, so the descriptor is always read-only.
        try {
            pfd = ParcelFileDescriptor.open(
                file,
                ParcelFileDescriptor.MODE_READ_ONLY
            )
        } catch (fileNotFoundException: FileNotFoundException) {
            // A missing file is logged and null is returned instead of throwing.
            FileManagerLog.e(TAG, "Error finding ${fileNotFoundException}, path=$path")
        }
        return pfd
    }

    private fun isInsideBase(file: File): Boolean {
        return try {
            val basePath = File(DATA_USER_0).canonicalPath
            // Appending the separator makes the base directory itself fail this check. It also
            // rejects sibling paths such as "/data/user/0x".
            file.canonicalPath.startsWith(basePath + File.separator)
        } catch (e: IOException) {
            // If canonicalization fails, the path is treated as outside the base.
            false
        }
    }

    companion object {
        private const val TAG = "ImageFileProvider"
        const val DATA_USER_0 = "/data/user/0/"
        const val AUTHORITY = "com.oplus.filemanager.recent.cardwidget.image"
        const val ROOT_DATA_DATA = "/root/data/data/"
    }
}
