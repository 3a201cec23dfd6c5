package com.oplus.filebrowser

import helper.ViewReadyListener

internal class ViewReadyAction(
    private val fragment: FileBrowserFragment
) : ViewReadyListener {
    override fun onReady() {
        // Touch is enabled only after the view reports ready; skipped when there is no list view.
        fragment.fragmentRecyclerView?.isMTouchable = true
    }
}
