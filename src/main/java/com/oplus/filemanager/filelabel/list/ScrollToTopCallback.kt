package com.oplus.filemanager.filelabel.list

import app.helper.ScrollListener

class ScrollToTopCallback(
    private val fragment: LabelFileListFragment,
    private val scanMode: Int,
) : ScrollListener {

    /**
     * Jumps to the first item before the new span is applied.
     */
    override fun onSpanChange() {
        fragment.gridLayoutManager?.scrollToPosition(0)
        fragment.applyGridSpan(scanMode)
    }
}
