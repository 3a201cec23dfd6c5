package com.oplus.filemanager.category.globalsearch.bean

import android.database.Cursor
import android.net.Uri
import app.filelist.MediaStoreFileBean

/**
 * A search hit from the distributed file system (DFM) media index.
 */
class DfmFileBean(cursor: Cursor, uri: Uri?) : MediaStoreFileBean(cursor, uri) {

    /** The file's path on the storage it is indexed from (the index's _data column). */
    val localPath: String?
        get() = path
}
