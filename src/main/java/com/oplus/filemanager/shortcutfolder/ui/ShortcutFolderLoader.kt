/*
 * Loads a shortcut folder's contents by reusing the select-dir browser loader. `loadItems` returns
 * a single `DestPathHolder` for the joined parent and child path. `sortItems` then filters and
 * orders the loaded list. It reads the shortcut-folder sort mode and order flag, plus the
 * "browser_last" mode. It sorts the list in place through the injected `FileExtensionConfig`,
 * reports it to the injected `ActivityCallbacks`, and returns that same list.
 */
package com.oplus.filemanager.shortcutfolder.ui

import app.activity.ActivityCallbacks
import android.content.Context
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.AndroidDataHelper
import com.velvatra.common.utils.InjectorUtils
import com.oplus.selectdir.filebrowser.SelectFileBrowserLoader
import app.filelist.FileItem2
import app.fileinfo.DestPathHolder
import extension.FileExtensionConfig
import sort.SortPrefs
import sort.SortRecordModeFactory
import java.io.File

class ShortcutFolderLoader(context: Context, private val filePath: String) : SelectFileBrowserLoader(context,filePath) {

    companion object {}

    override fun loadItems(volume: String?, parentPath: String?, path: String?): List<FileItem2>? {
        return mutableListOf(DestPathHolder(parentPath + File.separator + path))
    }

    override fun sortItems(allFileList: List<FileItem2>?): List<FileItem2>? {
        val list = allFileList ?: return null
        // Unless Android data access is enabled, a path under the Android data directory yields an
        // empty list, and nothing is sorted or reported.
        if (AndroidDataHelper.isAndroidDataAccessEnabled() != true && AndroidDataHelper.startsWithAndroidData(path)) {
            return ArrayList<FileItem2>()
        }

        val context = MyApplication.getAppContext()
        val sortMode: Int =
            SortPrefs.getRecordSortMode(context, SortRecordModeFactory.SHORTCUT_FOLDER)
        val isOrderStateEnable: Boolean =
            SortPrefs.isOrderEnabled(SortRecordModeFactory.SHORTCUT_FOLDER)

        val browserMode: Int = SortPrefs.getRecordSortMode(MyApplication.getAppContext(), "browser_last")
        InjectorUtils.injectFactory<FileExtensionConfig>()?.sortFiles(list, sortMode, browserMode, true, isOrderStateEnable)
        val injectedCallbacks = InjectorUtils.injectFactory<ActivityCallbacks>()
        injectedCallbacks?.onListUpdated(list)
        // The list that was sorted is returned as is, so the cast holds only when the caller
        // passed an `ArrayList`.
        return list as ArrayList<FileItem2>
    }


}
