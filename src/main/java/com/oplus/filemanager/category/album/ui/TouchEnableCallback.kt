/*
 * Re-enables touch on the fragment's recycler view when an animation ends.
 */
package com.oplus.filemanager.category.album.ui

import scanmode.OnAnimEndListener

private class TouchEnableCallback(private val fragment: AlbumFragment) : OnAnimEndListener {
    override fun onAnimEnd() {
        fragment.getRecyclerView()?.mTouchable = true
    }
}
