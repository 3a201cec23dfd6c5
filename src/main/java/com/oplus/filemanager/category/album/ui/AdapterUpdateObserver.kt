package com.oplus.filemanager.category.album.ui

import filelist.FileItemEvent

/**
 * Forwards each item event to the adapter; does nothing while the adapter is null.
 */
private class AdapterUpdateObserver(private val fragment: AlbumFragment) : (FileItemEvent) -> Unit {
    override fun invoke(item: FileItemEvent) {
        fragment.getAdapter()?.updateItem(item)
    }
}
