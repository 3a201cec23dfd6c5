/*
 * Acts as the third-party app entry of global search and builds no cursor query of its own.
 * search() continues only when the key is non-empty and the third-party search switch is open. It
 * then hands an injected ThirdAppSearchApi to CloudDriveNotifier.notifySearch and returns an empty
 * list in every case. The header and footer overrides define the group's single header item and a
 * footer that counts items beyond five.
 */
package com.oplus.filemanager.category.globalsearch.ui.loader

import android.database.Cursor
import android.net.Uri
import app.filelist.FileItem2
import cloud.CloudDriveNotifier
import com.velvatra.common.utils.Injector
import com.oplus.filemanager.category.globalsearch.bean.FolderItem
import com.oplus.filemanager.category.globalsearch.bean.GroupFileBean
import detail.SearchUtil
import thirdappsearch.ThirdAppSearchApi

class ThirdAppFileSearchLoader(
    private var supportSpecialAllTab: Boolean = true
) : GlobalSearchLoader() {

    override fun getItemKey(item: FileItem2): Int? {
        return SearchUtil.getItemHashCode(item, false)
    }

    override val uri: Uri
        get() = Uri.EMPTY
    override val projection: Array<String>
        get() = emptyArray()
    override val selection: String
        get() = ""
    override val sortOrder: String
        get() = ""

    override fun addCategoryHeader(items: ArrayList<FileItem2>, hasMoreFooter: Boolean): Int {
        // Adds one header item; the returned 1 is the number of items added.
        items.add(FolderItem(2057))
        return 1
    }

    override fun addMoreFooter(
        items: ArrayList<FileItem2>,
        count: Int,
        extra: Int,
    ) {
        // Counts above five add a footer carrying the remainder, e.g. a count of 8 gives 3; five
        // or fewer add nothing.
        if (count > 5) {
            items.add(GroupFileBean(2057, count - 5))
        }
    }

    override val isSupportLabel: Boolean
        get() = false
    override val isSupportSpecialAllTab: Boolean
        get() = supportSpecialAllTab

    override fun createFromCursor(cursor: Cursor, uri: Uri?): FileItem2? {
        // Always null, since this loader reads no cursor.
        return null
    }

    override fun search(): List<FileItem2> {
        // An empty key or a closed switch returns before the injector is touched.
        if (mSearchKey.isNullOrEmpty()) return emptyList()
        if (!isOpenThirdAppSearchSwitch()) return emptyList()
        //第三方app搜索供应入口
        val thirdAppSearchApi = Injector.injectFactory<ThirdAppSearchApi>()
        CloudDriveNotifier.notifySearch(thirdAppSearchApi)
        return emptyList()
    }
}
