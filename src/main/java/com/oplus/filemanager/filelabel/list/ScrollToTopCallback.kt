/*
 * After an animation finishes, jumps the list to position 0, then applies the captured scan mode.
 */
package com.oplus.filemanager.filelabel.list

import app.helper.AnimationFinishCallback

class ScrollToTopCallback(
    private val fragment: LabelFileListFragment,
    private val scanMode: Int,
) : AnimationFinishCallback {

    override fun doSth() {
        fragment.mLayoutManager?.scrollToPosition(0)
        fragment.updateScanModeView(scanMode)
    }
}
