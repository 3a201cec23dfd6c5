/*
 * Refreshes the scan-mode menu on one fixed toolbar when invoked, for use as a deferred action.
 */
package com.oplus.filemanager.category.album.ui

import com.coui.appcompat.toolbar.COUIToolbar

private class UpdateToolbarAction(
    private val fragment: AlbumFragment,
    private val toolbar: COUIToolbar
) : Function0<Unit> {
    override fun invoke() {
        fragment.updateScanModeMenu(toolbar)
    }
}
