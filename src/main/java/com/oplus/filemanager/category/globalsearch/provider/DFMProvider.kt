package com.oplus.filemanager.category.globalsearch.provider

import app.filelist.MediaStoreFileBean

/**
 * The columns the distributed file system (DFM) search asks for: those DfmFileBean reads, in
 * MediaStoreFileBean's order, from the plain media index and from the DMP search index alike.
 */
object DFMProvider {
    fun getNormalProjection(): Array<String> = MediaStoreFileBean.FILE_PROJECTION

    fun getDmpProjection(): List<String> = MediaStoreFileBean.FILE_PROJECTION.toList()
}
