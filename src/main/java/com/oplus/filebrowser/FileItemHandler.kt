/*
 * Passes each observed file item, null included, to the fragment's adapter as its current file.
 */
package com.oplus.filebrowser

import app.filelist.FileItem2

internal class FileItemHandler(
    private val fragment: FileBrowserFragment
) : (FileItem2?) -> Unit {
    override fun invoke(it: FileItem2?) {
        fragment.adapter?.setCurrentFile(it)
    }
}
