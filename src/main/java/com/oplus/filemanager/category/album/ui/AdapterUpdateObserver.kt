/*
 * Sets each received file item as the adapter's current file, and does nothing while there is no
 * adapter.
 */
package com.oplus.filemanager.category.album.ui

import app.filelist.FileItem2

private class AdapterUpdateObserver(private val fragment: AlbumFragment) : (FileItem2) -> Unit {
    override fun invoke(item: FileItem2) {
        fragment.adapter?.setCurrentFile(item)
    }
}
