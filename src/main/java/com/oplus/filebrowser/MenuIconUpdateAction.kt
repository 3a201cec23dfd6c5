/*
 * When run, updates the scan-mode menu item on the captured toolbar using the flag fixed at
 * construction.
 */
package com.oplus.filebrowser

import com.coui.appcompat.toolbar.COUIToolbar

internal class MenuIconUpdateAction(
    private val fragment: FileBrowserFragment,
    private val finalToolbar: COUIToolbar,
    private val shouldSetSelectedEnabled: Boolean
) : () -> Unit {
    override fun invoke() {
        fragment.updateScanModeItem(finalToolbar, shouldSetSelectedEnabled)
    }
}
