package com.oplus.filemanager.category.globalsearch.manager.filter

import app.filelist.FileItem2

/**
 * A search filter's handler: narrows a result list to the files the selected filter item names.
 */
interface AppUtils {
    fun filterData(filterItem: FilterItem, dataList: List<FileItem2>): List<FileItem2>

    /** The form the search view model calls. */
    fun filter(filterItem: FilterItem, dataList: List<FileItem2>): List<FileItem2> = filterData(filterItem, dataList)
}
