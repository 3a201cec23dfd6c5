package com.oplus.filemanager.category.globalsearch.bean

import app.filelist.FileItem2

/**
 * The title row above one category's results in the search list.
 */
class FolderItem(category: Int) : FileItem2() {

    init {
        this.category = category
    }

    /** A list holds one title per category, so the category tells the titles apart. */
    fun getItemId(): Int = category
}
