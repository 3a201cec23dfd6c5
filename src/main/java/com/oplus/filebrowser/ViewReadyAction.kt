/*
 * When the animation ends, makes the fragment's recycler view touchable, if present.
 */
package com.oplus.filebrowser

import scanmode.OnAnimEndListener

internal class ViewReadyAction(
    private val fragment: FileBrowserFragment
) : OnAnimEndListener {
    override fun onAnimEnd() {
        fragment.fragmentRecyclerView?.setMTouchable(true)
    }
}
