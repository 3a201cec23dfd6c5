package com.oplus.filemanager.filelabel.list

import app.helper.TouchListener

class EnableTouchCallback(
    private val fragment: LabelFileListFragment,
) : TouchListener {

    /**
     * Turns list touch back on once the animation has finished.
     */
    override fun onAnimationEnd() {
        fragment.recyclerView?.setMTouchable(true)
    }
}
