/*
 * On a mode switch, scrolls the grid to the top, then applies the span count for the captured scan
 * mode.
 */
package com.oplus.filebrowser

import scanmode.OnSwitchListener

internal class ScanCompleteAction(
    private val fragment: FileBrowserFragment,
    private val scanMode: Int
) : OnSwitchListener {
    override fun onSwitch() {
        fragment.gridLayoutManager?.scrollToPosition(0)
        fragment.updateSpanCount(scanMode)
    }
}
