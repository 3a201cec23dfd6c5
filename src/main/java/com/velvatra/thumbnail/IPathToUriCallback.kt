package com.velvatra.thumbnail

import android.net.Uri

/**
 * Turns a file path into a uri the document apps may read (the host hands in a FileProvider one).
 */
interface IPathToUriCallback {
    fun getFileProviderUri(path: String?): Uri?
}
