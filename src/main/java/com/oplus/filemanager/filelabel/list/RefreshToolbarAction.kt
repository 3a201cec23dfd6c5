/*
 * A no-argument action that refreshes the scan-mode icon on the given toolbar through the
 * fragment.
 */
package com.oplus.filemanager.filelabel.list

import com.coui.appcompat.toolbar.COUIToolbar

class RefreshToolbarAction(
    private val fragment: LabelFileListFragment,
    private val toolbar: COUIToolbar,
) : () -> Unit {

    override fun invoke() {
        fragment.updateScanModeItemIcon(toolbar)
    }
}
