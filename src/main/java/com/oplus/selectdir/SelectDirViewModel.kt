package com.oplus.selectdir

import androidx.lifecycle.MutableLiveData
import app.filelist.FileItem2
import app.filelist.FileListState
import app.filelist.ListStateHolder
import app.filelist.SelectionViewModel
import com.oplus.selectdir.filebrowser.SelectFileBrowserLoader
import com.velvatra.common.MyApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The destination-folder picker's list: the entries of [currentPath] as SelectFileBrowserLoader
 * reads them, and the selection state the list rows check and uncheck.
 */
class SelectDirViewModel : SelectionViewModel() {
    val currentPath = MutableLiveData<String>()

    init {
        selectionState.value = FileListState(ArrayList(), ListStateHolder(MutableLiveData(1)), ArrayList(), HashMap())
    }

    /** Lists [path] off the main thread and shows it. */
    fun loadPath(path: String) {
        launchSafely {
            val result = withContext(Dispatchers.IO) {
                SelectFileBrowserLoader(MyApplication.getAppContext(), path).loadInBackground()
            }
            currentPath.value = path
            val state = selectionState.value ?: return@launchSafely
            state.fileList = result.resultList
            state.keyMap.clear()
            result.resultMap.forEach { (key, item) -> (key as? Int)?.let { state.keyMap[it] = item } }
            selectionState.value = state
        }
    }

    fun getFiles(): List<FileItem2> = selectionState.value?.fileList.orEmpty()

    override fun getItemCount(): Int = getFiles().size

    override fun onDelayedLoad() {
        currentPath.value?.let { loadPath(it) }
    }
}
