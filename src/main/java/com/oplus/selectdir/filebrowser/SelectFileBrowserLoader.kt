/*
 * Lists the contents of one directory for the directory picker: loadItems wraps each child path as
 * a DestPathHolder, and sortItems filters, sorts and publishes the gathered rows. The constructor
 * path is shared state: getPaths hands it to BasePathLoader, and sortItems uses it to decide
 * Android data gating and to look up the stored sort settings. The checkable flag is read only at
 * sort time, so it must be set before sorting runs.
 */
package com.oplus.selectdir.filebrowser

import app.activity.ActivityCallbacks
import android.content.Context
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.AndroidDataHelper
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import app.fileinfo.DestPathHolder
import extension.FileExtensionConfig
import app.filelist.BasePathLoader
import app.filelist.FileItem2
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.koin.core.component.inject
import sort.SortPrefs
import sort.SortRecordModeFactory

open class SelectFileBrowserLoader(context: Context, var path: String) : BasePathLoader(context) {
    var checkable = false

    init {
        reloadFilterTypes()
    }

    override fun loadItems(volume: String?, parentPath: String?, path: String?): List<FileItem2>? {
        // Kotlin turns a null parentPath or path into the text "null" here; for example,
        // parentPath "/a" and path "b" give "/a/b".
        val subPath = parentPath + File.separator + path
        val destPathHolder = DestPathHolder(subPath)
        // Only directly under either Android data root does the row display the raw child name;
        // elsewhere, DestPathHolder keeps its own display name.
        if (parentPath == AndroidDataHelper.androidDataPathZws || parentPath == AndroidDataHelper.androidDataPath) {
            destPathHolder.displayName = path
        }
        return listOf(destPathHolder)
    }

    override fun getVolumes(): List<String>? = null

    override fun getFilterTypes(): List<Int?>? = null

    /**
     * Any path, including a non-empty one, yields an Int key; only a null item or a null or empty
     * path yields null.
     */
    override fun getKey(item: FileItem2?): Any? {
        val path = item?.path
        if (path.isNullOrEmpty()) return null
        // Keyed as the list adapters key their rows: the path lowercased in the default locale, so
        // paths differing only in case collide; null or empty paths get no key.
        return path.lowercase(Locale.getDefault()).hashCode()
    }

    override fun getPaths(): Array<String> {
        return arrayOf(path)
    }

    override fun sortItems(allFileList: List<FileItem2>?): List<FileItem2>? {
        val list = allFileList ?: return null
        val path = this.path
        // Under Android data, a null access result counts as disabled, and an empty list is
        // returned before any sorting or callback.
        if (AndroidDataHelper.startsWithAndroidData(path)) {
            if (AndroidDataHelper.isAndroidDataAccessEnabled() != true) {
                return ArrayList()
            }
            // Only logs the size of the cached data, off the calling thread
            GlobalScope.launch(Dispatchers.IO) {
                val data = AndroidDataHelper.cachedAppLabels
                FileManagerLog.debugWithTag("BasePathLoader", "preHandleResultBackground data size ${data?.size}")
            }
        }
        // The sort mode and order flag are keyed per browsed path, while lastMode always comes
        // from the shared "browser_last" record.
        val mode = SortPrefs.getRecordSortMode(MyApplication.getAppContext(),
            SortRecordModeFactory.getBrowserKey(this.path))
        val orderEnable = SortPrefs.isOrderEnabled(SortRecordModeFactory.getBrowserKey(this.path))
        val lastMode = SortPrefs.getRecordSortMode(MyApplication.getAppContext(), "browser_last")

        // If injection throws, the failure is logged and sorting is skipped; sortFiles' return
        // value is discarded, and the same list object is returned either way.
        runCatching {
            Injector.inject<FileExtensionConfig>().value
        }.onFailure {
            FileManagerLog.errorWithTag("Injector", "inject has error:${it.message}")
        }.getOrNull()?.sortFiles(list, mode, lastMode, checkable, orderEnable)

        // Callbacks receive the list after the sort step, and an injection failure only skips the
        // notification.
        runCatching {
            Injector.inject<ActivityCallbacks>().value
        }.onFailure {
            FileManagerLog.errorWithTag("Injector", "inject has error:${it.message}")
        }.getOrNull()?.onListUpdated(list)
        return list
    }
}
