package com.oplus.filemanager.category.globalsearch.bean

import app.filelist.FileItem2

/**
 * The "more" row below one category's results: how many more results the category holds.
 */
class GroupFileBean(category: Int, moreCount: Int) : FileItem2() {

    init {
        this.category = category
        childCount = moreCount
    }
}
