package com.oplus.filemanager.addfilepanel.ui

import app.filelist.FileItem

/**
 * The sheet that hosts AddFilePanelFragment: the panel's cancel item closes it, and a tap on the
 * selection bar asks it to list the picked files.
 */
interface AddFileDialogInterface {
    fun dismissDialog()

    fun showSelectedFiles(files: List<FileItem>)
}
