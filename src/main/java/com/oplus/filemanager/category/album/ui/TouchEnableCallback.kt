package com.oplus.filemanager.category.album.ui

import helper.TouchChangeListener

private class TouchEnableCallback(private val fragment: AlbumFragment) : TouchChangeListener {
    /**
     * Re-enables touch on the list once the touch change fires.
     */
    override fun onTouchChanged() {
        fragment.getRecyclerView()?.mTouchable = true
    }
}
