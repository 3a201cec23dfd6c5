/*
 * Once an animation completes, turns touch back on for the fragment's recycler view, if present.
 */
package com.oplus.filemanager.filelabel.list

import app.helper.AnimationEndCallback

class EnableTouchCallback(
    private val fragment: LabelFileListFragment,
) : AnimationEndCallback {

    override fun onComplete() {
        fragment.recyclerView?.setMTouchable(true)
    }
}
