/*
 * Hands each FileItem2, which may be null, to the fragment adapter as its current file. Nothing
 * happens when adapterOf returns no adapter.
 */
package com.oplus.filemanager.category.audiovideo.ui

import app.filelist.FileItem2

class DataCallback(private val fragment: CategoryAudioFragment) : (FileItem2?) -> Unit {

    fun onDataChanged(remoteFile: FileItem2?) {
        CategoryAudioFragment.adapterOf(fragment)?.setCurrentFile(remoteFile)
    }

    override fun invoke(remoteFile: FileItem2?) {
        onDataChanged(remoteFile)
    }
}
