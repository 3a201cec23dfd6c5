/*
 * Marks the given file, possibly null, as current on the fragment's adapter; nothing happens while
 * the adapter is null.
 */
package com.oplus.filemanager.category.remotedevice

import app.filelist.FileItem2

class RemoteFileSelectionCallback(
    private val fragment: CategoryRemoteFileFragment,
) : (FileItem2?) -> Unit {

    override fun invoke(file: FileItem2?) {
        fragment.adapter?.setCurrentFile(file)
    }
}
