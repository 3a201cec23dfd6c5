package com.oplus.filemanager.cardwidget.recent.controller.loader

import app.filelist.FileItem2

/** What CategoryRecentLoader found: no files, or the recent files of the card's category. */
interface LoadCallback {
    fun onEmpty()

    fun onSuccess(recentItems: MutableList<FileItem2>)
}
