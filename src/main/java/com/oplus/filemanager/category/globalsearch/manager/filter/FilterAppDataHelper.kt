package com.oplus.filemanager.category.globalsearch.manager.filter

import app.filelist.FileItem2
import com.velvatra.common.MyApplication
import com.velvatra.superappsource.helper.SuperAppHelper
import java.io.File
import java.util.Locale

/**
 * Narrows search results to the files of the source app a "from" chip names (its packageName):
 * the files under that app's folders, as the source catalogue (SuperAppHelper) lists them.
 * A chip whose app is not in the catalogue leaves the list as it is.
 */
class FilterAppDataHelper : AppUtils {

    private var pathFilter: FilterFromDataHelper? = null

    /** Matches the app's folders through [helper], which joins them to every storage root. */
    fun attach(helper: FilterFromDataHelper) {
        pathFilter = helper
    }

    override fun filterData(filterItem: FilterItem, dataList: List<FileItem2>): List<FileItem2> {
        val folders = SuperAppHelper.findSourceBeanByPackage(MyApplication.getAppContext(), filterItem.packageName)
            ?.fileList ?: return dataList
        pathFilter?.let { return it.filterByPaths(folders, dataList) }
        // Without a path helper the folder is looked for anywhere in the path, ignoring case.
        val keys = folders.map { (File.separator + it).uppercase(Locale.getDefault()) }
        return dataList.filter { item ->
            val path = item.path?.uppercase(Locale.getDefault()) ?: return@filter false
            keys.any { path.contains(it) }
        }
    }
}
