package com.velvatra.recyclebin.operation

import android.net.Uri
import app.filelist.FileItem2

/**
 * Items to delete; isEraseMode is set when they can't go to the recycle bin and are deleted
 * forever.
 */
open class DeleteResultLists(
    uris: ArrayList<Uri>?,
    paths: ArrayList<String>?,
    files: ArrayList<FileItem2>?,
    var isEraseMode: Boolean
) : BaseOperation.ResultLists(uris, paths, files) {
    fun clearFlag() {
        isEraseMode = false
    }
}

/**
 * A scan's result: items on external storage or a total of 500 MB and more can't be recycled.
 */
class ScanResultLists(
    uris: ArrayList<Uri>?,
    paths: ArrayList<String>?,
    files: ArrayList<FileItem2>?,
    val totalSize: Long,
    val includesExternal: Boolean
) : DeleteResultLists(uris, paths, files, includesExternal || totalSize >= 524288000L)
