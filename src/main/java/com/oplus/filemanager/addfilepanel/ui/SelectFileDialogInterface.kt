package com.oplus.filemanager.addfilepanel.ui

/**
 * The sheet that shows SelectedFilePanelFragment: the panel's close item, the back key and an
 * emptied list ask it to close the selected-files panel.
 */
interface SelectFileDialogInterface {
    fun dismissPanel()
}
