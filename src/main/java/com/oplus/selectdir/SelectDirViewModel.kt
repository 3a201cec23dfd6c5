package com.oplus.selectdir

import androidx.lifecycle.MutableLiveData
import app.filelist.FileItem2
import app.filelist.FileListState
import app.filelist.ListStateHolder
import app.filelist.SelectionViewModel
import com.oplus.selectdir.filebrowser.SelectFileBrowserLoader
import com.oplus.selectdir.filebrowser.SelectShortcutFolderLoader
import com.velvatra.common.MyApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * The destination-folder picker's list: the entries of [currentPath] as SelectFileBrowserLoader
 * reads them (SelectShortcutFolderLoader when picking new shortcut folders, request 77), and the
 * selection state the list rows check and uncheck. Items are keyed as SelectDirPathAdapter keys
 * its rows: by the lower-cased path's hash.
 */
class SelectDirViewModel : SelectionViewModel() {
    val currentPath = MutableLiveData<String>()
    private var shortcutMode = false

    init {
        selectionState.value = FileListState(ArrayList(), ListStateHolder(MutableLiveData(1)), ArrayList(), HashMap())
    }

    /** Picking shortcut folders: the rows carry checkboxes, so the list starts in selection mode. */
    fun enterShortcutMode() {
        shortcutMode = true
        selectionState.value?.state?.getListModel()?.value = 2
    }

    /** Lists [path] off the main thread and shows it. */
    fun loadPath(path: String) {
        launchSafely {
            val result = withContext(Dispatchers.IO) {
                val context = MyApplication.getAppContext()
                val loader = if (shortcutMode) SelectShortcutFolderLoader(context, path) else SelectFileBrowserLoader(context, path)
                loader.loadInBackground()
            }
            currentPath.value = path
            val state = selectionState.value ?: return@launchSafely
            state.fileList = result.resultList
            state.keyMap.clear()
            result.resultList.forEach { item ->
                item.path?.let { state.keyMap[it.lowercase(Locale.getDefault()).hashCode()] = item }
            }
            selectionState.value = state
        }
    }

    fun getFiles(): List<FileItem2> = selectionState.value?.fileList.orEmpty()

    override fun getItemCount(): Int = getFiles().size

    override fun onDelayedLoad() {
        currentPath.value?.let { loadPath(it) }
    }
}
