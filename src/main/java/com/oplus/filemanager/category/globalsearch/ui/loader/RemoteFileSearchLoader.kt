/*
 * Searches files on the connected remote device, one page of 20 per call. Matches that are not
 * excluded are wrapped as RemoteFileBean and sorted. The cursor query members are empty and
 * createFromCursor returns null, so results come only from search. The all tab groups them under a
 * fixed header, with a footer that counts entries past five.
 */
package com.oplus.filemanager.category.globalsearch.ui.loader

import android.database.Cursor
import android.net.Uri
import app.filelist.FileItem2
import app.filelist.RemoteFileBean
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.oplus.filemanager.category.globalsearch.bean.FolderItem
import com.oplus.filemanager.category.globalsearch.bean.GroupFileBean
import extension.FileExtensionConfig
import remote.device2.TransferTask
import remotedevice.DeviceManager
import detail.SearchUtil
import java.util.ArrayList

class RemoteFileSearchLoader(supportSpecialAllTab: Boolean = true) :
    GlobalSearchNormalLoader(supportSpecialAllTab) {

    private val supportSpecialAllTab = supportSpecialAllTab


    private val remoteApi by lazy {
        Injector.injectFactory<DeviceManager>()
    }

    /**
     * Adds the header whatever enabled is, and reports one added item.
     */
    override fun addCategoryHeader(items: ArrayList<FileItem2>, enabled: Boolean): Int {
        items.add(FolderItem(1010000))
        return 1
    }

    /**
     * Counts entries past the first five and ignores currentCount; for example, totalCount 12
     * gives a footer of 7.
     */
    override fun addMoreFooter(items: ArrayList<FileItem2>, totalCount: Int, currentCount: Int) {
        if (totalCount > 5) {
            items.add(
                GroupFileBean(1010000, totalCount - 5)
            )
        }
    }

    /**
     * Empty values: this loader builds no content query.
     */
    override val selection: String get() {
        return ""
    }
    override val projection: Array<String> get() {
        return arrayOf()
    }
    override val sortOrder: String get() {
        return ""
    }
    override val uri: Uri get() {
        return Uri.EMPTY
    }

    override fun createFromCursor(cursor: Cursor, uri: Uri?): FileItem2? {
        return null
    }

    override val isSupportLabel: Boolean get() {
        return false
    }

    override val isSupportSpecialAllTab: Boolean get() {
        return supportSpecialAllTab
    }

    /**
     * Returns an empty list when there is no key, no device manager or no connected device id.
     */
    override fun search(): List<FileItem2> {
        val searchKey = mSearchKey
        if (searchKey == null) {
            return emptyList()
        }
        val accountId = remoteApi?.getConnectedDevice()?.deviceId
        if (accountId.isNullOrEmpty()) {
            FileManagerLog.errorWithTag(TAG, "search device hasn't connected")
            return emptyList()
        }
        // page + 1 is sent with a page size of 20, so page 0 requests page 1. A null response
        // becomes an empty list.
        val beans = remoteApi?.listRemoteFiles(accountId, searchKey, (page + 1), 20) ?: listOf()
        val items = preHandleResult(beans)
        FileManagerLog.debugWithTag(TAG,
            "search page:${page+1} $searchKey data:${beans.size} result:${items.size}")
        return items
    }

    /**
     * Keeps the incoming order, minus excluded tasks, then sorts in place when a
     * FileExtensionConfig can be injected; otherwise the list stays unsorted.
     */
    fun preHandleResult(beans:List<TransferTask>): MutableList<FileItem2> {
        val items = mutableListOf<FileItem2>()
        beans.filter {
            it.isExcluded().not()
        }.forEach {
            items.add(RemoteFileBean(it))
        }
        Injector.injectFactory<FileExtensionConfig>()?.also { helper ->
            helper.sortFiles(items, 9, 9, true, true)
        }
        return items
    }

    override fun getItemKey(item: FileItem2): Int? {
        return SearchUtil.getItemHashCode(item, false)
    }

    companion object {
        private const val TAG = "RemoteFileSearchLoader"
    }
}
