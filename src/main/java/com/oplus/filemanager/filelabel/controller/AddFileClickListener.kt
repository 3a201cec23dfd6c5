package com.oplus.filemanager.filelabel.controller

import app.filelist.FileItem2

/**
 * Told by the add-file panel which files the user chose to put on the labels named.
 */
interface AddFileClickListener {
    fun onAddFileClick(labelNames: List<String>, fileList: List<FileItem2>)
}
