/*
 * On a scan-mode switch, scrolls the list back to the top and applies the span count for the given
 * mode.
 */
package com.oplus.filemanager.category.album.ui

import scanmode.OnSwitchListener

private class ScrollCallback(private val fragment: AlbumFragment, private val scanMode: Int) : OnSwitchListener {
    override fun onSwitch() {
        fragment.layoutManager?.scrollToPosition(0)
        fragment.setSpanCount(scanMode)
    }
}
