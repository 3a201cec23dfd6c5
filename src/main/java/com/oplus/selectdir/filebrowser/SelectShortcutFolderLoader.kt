/*
 * Loads and sorts shortcut folder rows, reusing the directory picker loader with three
 * differences. loadItems yields nothing for a child that does not exist. sortItems reads one
 * storage-wide sort setting rather than a per-path one and skips the Android data gating. It hands
 * the list to ShortcutFolderApi in place of ActivityCallbacks.
 */
package com.oplus.selectdir.filebrowser

import android.content.Context
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import app.fileinfo.DestPathHolder
import app.filelist.FileItem2
import extension.FileExtensionConfig
import java.io.File
import org.koin.core.component.inject
import shortcut.ShortcutFolderApi
import sort.SortPrefs
import sort.SortRecordModeFactory

class SelectShortcutFolderLoader(context: Context, path: String) : SelectFileBrowserLoader(context, path) {
    override fun loadItems(volume: String?, parentPath: String?, path: String?): List<FileItem2>? {
        val destPathHolder = DestPathHolder(parentPath + File.separator + path)
        // Null rather than an empty list marks a missing child, which is the same result the base
        // loader gives for an unloadable entry.
        return if (destPathHolder.exists()) {
            listOf(destPathHolder)
        } else null
    }

    override fun sortItems(allFileList: List<FileItem2>?): List<FileItem2>? {
        val list = allFileList ?: return null
        // Because the storage key ignores path, every shortcut folder selection shares one sort
        // mode and order flag.
        val mode = SortPrefs.getRecordSortMode(MyApplication.getAppContext(), SortRecordModeFactory.getStorageKey())
        val orderEnable = SortPrefs.isOrderEnabled(SortRecordModeFactory.getStorageKey())
        val lastMode = SortPrefs.getRecordSortMode(MyApplication.getAppContext(), "browser_last")

        runCatching {
            Injector.inject<FileExtensionConfig>().value
        }.onFailure {
            FileManagerLog.errorWithTag("Injector", "inject has error:${it.message}")
        }.getOrNull()?.sortFiles(list, mode, lastMode, true, orderEnable)

        runCatching {
            // An injection failure is logged, and the list is returned without the updateList
            // call.
            Injector.inject<ShortcutFolderApi>().value
        }.onFailure {
            FileManagerLog.errorWithTag("Injector", "inject has error:${it.message}")
        }.getOrNull()?.updateList(list)
        return list
    }
}
