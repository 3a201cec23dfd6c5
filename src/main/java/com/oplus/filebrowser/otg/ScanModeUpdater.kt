/*
 * A no-argument function object that, each time it is invoked, refreshes the fragment's scan-mode
 * menu on the stored toolbar.
 */
package com.oplus.filebrowser.otg

import com.coui.appcompat.toolbar.COUIToolbar

class ScanModeUpdater(private val fragment: OtgFileFragment, private val toolbar: COUIToolbar, private val isTablet: Boolean) : () -> Unit {
    override fun invoke() {
        fragment.updateScanModeMenu(toolbar, isTablet)
    }
}
