package com.velvatra.recyclebin.operation

import android.net.Uri
import app.filelist.FileItem2

/**
 * The items a recycle operation could not move; isSupportRetry tells whether deleting them
 * forever goes through the media store.
 */
class RecycleOperation2(
    uris: ArrayList<Uri>?,
    paths: ArrayList<String>?,
    files: ArrayList<FileItem2>?,
    val isSupportRetry: Boolean
) : BaseOperation.ResultLists(uris, paths, files)
