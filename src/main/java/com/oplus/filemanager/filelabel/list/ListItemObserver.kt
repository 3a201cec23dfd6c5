/*
 * Records each emitted item as the adapter's selected item, when the fragment has an adapter.
 */
package com.oplus.filemanager.filelabel.list

import app.filelist.FileItem2

class ListItemObserver(
    private val fragment: LabelFileListFragment,
) : (FileItem2) -> Unit {

    override fun invoke(item: FileItem2) {
        fragment.mAdapter?.selectedItem = item
    }
}
