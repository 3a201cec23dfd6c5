/*
 * Provides a global search loader for cloud drive results that never yields file items itself:
 * search only checks the key and the third-party search switch, then passes the injected cloud
 * document factory to CloudDriveNotifier, while the header and footer methods add group rows to
 * the caller's list.
 */
package com.oplus.filemanager.category.globalsearch.ui.loader

import android.database.Cursor
import android.net.Uri

import app.filelist.FileItem2
import com.velvatra.common.utils.InjectorUtils
import com.oplus.filemanager.category.globalsearch.bean.FolderItem
import com.oplus.filemanager.category.globalsearch.bean.GroupFileBean

import cloud.CloudDriveNotifier

import detail.SearchUtil

import cloud.CloudDocumentApi

/**
 * 搜索云盘文件数据
 */
class DriveFileSearchLoader(
    val supportSpecialAllTab: Boolean = true
) : GlobalSearchLoader() {
    companion object {
    }

    /**
     * 不返回搜索结果，其他方法为占位实现
     */
    override fun search(): List<FileItem2> {
        // A null key or a closed switch returns before any notification is sent.
        if (mSearchKey == null) {
            return emptyList()
        }
        if(!isOpenThirdAppSearchSwitch()) {
            return emptyList()
        }

        // 注入失败时由 InjectorUtils 记录日志并返回 null
        CloudDriveNotifier.notifyResult(InjectorUtils.injectFactory<CloudDocumentApi>())
        return emptyList()
    }

    override val uri: Uri get() = Uri.EMPTY

    override val projection: Array<String> get() = emptyArray<String>()

    override val selection: String get() = ""

    override val sortOrder: String get() = ""

    override fun createFromCursor(cursor: Cursor, uri: Uri?): FileItem2? = null

    /**
     * Follows the constructor flag, which is true by default.
     */
    override val isSupportSpecialAllTab: Boolean get() = supportSpecialAllTab

    override val isSupportLabel: Boolean get() = false

    override fun getItemKey(item: FileItem2): Int? = SearchUtil.getItemHashCode(item, false)

    override fun addCategoryHeader(items: ArrayList<FileItem2>, isSplit: Boolean): Int {
        items.add(FolderItem(2056))
        // Returns the count of rows added, which is always one.
        return 1
    }

    override fun addMoreFooter(items: ArrayList<FileItem2>, totalCount: Int, max: Int) {
        // Up to five results need no footer; for a totalCount of 8 the footer carries the
        // remaining 3.
        if (totalCount > 5) {
            items.add(
                GroupFileBean(
                    2056,
                    totalCount - 5
                )
            )
        }
    }
}
