/*
 * Holds the shortcut folder list's state: the current path, the scan mode, and the `FileListState`
 * published through `selectionState`. `setPathAndLoad` stores the path, then either starts loader
 * 1 through the `LoaderController` or reloads the existing loader. The nested callbacks create a
 * `ShortcutFolderLoader`. When a result arrives, they rebuild the selection against the new result
 * map and post a fresh `FileListState` from the view model's scope. The selection helpers change
 * that state in place, then reassign it so observers refresh.
 */
package com.oplus.filemanager.shortcutfolder.ui

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.callback.BaseLoader
import app.filelist.BaseViewModel
import app.filelist.ContentLoader
import com.velvatra.common.MyApplication
import com.velvatra.common.controller.LoaderController
import com.velvatra.common.utils.FileManagerConfig
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.oplus.filemanager.interfaze.selronor.ISelroNor
import com.velvatra.common.utils.StatisticsUtils
import com.oplus.dropdrag.SelectionTracker
import app.filelist.FileItem2
import app.filelist.FileListState
import app.filelist.ListStateHolder
import app.filelist.PathLoadResult
import app.filelist.SelectionViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShortcutFolderViewModel : SelectionViewModel() {

    companion object

    val loadState = MutableLiveData<Int>()

    /** The file shown in the preview pane beside the list. */
    val previewFile = MutableLiveData<FileItem2>()

    /**
     * List model shared with each posted `FileListState`; the code treats 2 as select-all mode and
     * 1 as normal mode.
     */
    val selectionState4 = ListStateHolder(MutableLiveData(1))
    /**
     * A stored value of 0 becomes 1, and any other stored value is kept; for example, a stored 2
     * opens in grid layout.
     */
    private val scanModeData by lazy {
        val currentScanMode = FileManagerConfig.getInt("file_label_scan_mode", 0)
        MutableLiveData(if (currentScanMode == 0) {
            1
        }else{
            currentScanMode
        })
    }

    /**
     * 获取扫描模式，通过SP获取，默认初始值1，不显示缩略图模式
     */
    fun getScanMode() = scanModeData


    // 当前文件
    private var filePath: String = ""

    // 加载当前路径下的内容并回写到 ViewModel
    class ViewModelLoaderCallbacks(private val viewModelFile: ShortcutFolderViewModel) :
        BaseLoader(
            viewModelFile, viewModelFile.loadState
        ) {
        /**
         * The loader starts with the view model's current `filePath`, or an empty path when the
         * view model is not a `ShortcutFolderViewModel`.
         */
        override fun createLoader(viewModel: BaseViewModel?): ContentLoader {
            return ShortcutFolderLoader(MyApplication.getAppContext(), (viewModel as? ShortcutFolderViewModel)?.filePath ?: "")
        }

        /**
         * This does nothing until `initLoader` has created a loader. The path is set before
         * `forceLoad` so the new load reads the latest `filePath`.
         */
        fun reloadLoader() {
            val loader = this.loader as ShortcutFolderLoader?
            loader?.apply {
                path = viewModelFile.filePath
                forceLoad()
            }
        }

        /**
         * Only the earlier selected keys that still exist in the new result map are kept. For
         * example, selected [5, 9] with map keys {5, 7} gives [5].
         */
        fun handleResults(
            viewModel: ShortcutFolderViewModel,
            fileList: List<FileItem2>,
            resultMap: HashMap<Int, FileItem2>
        ) {

            viewModel.selectionState4.updateInitState(true)

            viewModel.launchSafely {

                val resultList = ArrayList<Int>()
                if ((viewModel.selectionState.value?.selectedList?.size ?: 0) > 0) {
                    val hashSet: ArrayList<Int> = ArrayList((viewModel.selectionState.value as FileListState?)!!.selectedList)
                    withContext(Dispatchers.IO) {
                        for (key in hashSet) {
                            if (resultMap.containsKey(key)) {
                                resultList.add(key)
                            }
                        }
                    }
                }

                // An empty result cannot stay in select-all mode, so the list model drops back to
                // normal.
                if (fileList.isEmpty()) {
                    val isSelectAllMode =
                        viewModel.selectionState4.getListModel().value == 2
                    if (isSelectAllMode) {
                        FileManagerLog.debugWithTag("ShortcutFolderViewModel",
                            "onLoadComplete mResultList is empty change to normal mode")
                        viewModel.selectionState4.getListModel().value = 1
                    }
                }

                viewModel.selectionState.value = FileListState(
                    fileList,
                    viewModel.selectionState4,
                    resultList,
                    resultMap
                )

                FileManagerLog.debugWithTag(
                    "ShortcutFolderViewModel",
                    "handleLoadComplete size" + fileList.size
                )
            }
        }

        /**
         * Data that is not a `PathLoadResult` is ignored without logging.
         */
        override fun deliverLoadResult(viewModel: BaseViewModel?, data: Any?) {
            val result = data as? PathLoadResult
            FileManagerLog.debugWithTag("ShortcutFolderViewModel","onLoadComplete viewModel $:viewModel")
            result?.let { pathLoadResult ->
                val fileList = pathLoadResult.resultList
                @Suppress("UNCHECKED_CAST")
                val resultMap = pathLoadResult.resultMap as HashMap<Int, FileItem2>

                (viewModel as? ShortcutFolderViewModel)?.let { vm ->
                    handleResults(vm, fileList, resultMap)
                } ?: run {
                    FileManagerLog.debugWithTag("ShortcutFolderViewModel","onLoadComplete viewModel is null")
                }
            }
        }
    }

    /**
     * Built when the view model is built, so `createLoader` and `reloadLoader` always read this
     * instance's `filePath`.
     */
    val labelCallback: ViewModelLoaderCallbacks = ViewModelLoaderCallbacks(this)

    /**
     * Counts the files in the current state, including header items; this is 0 before the first
     * load.
     */
    override fun getItemCount(): Int {
        return (selectionState.value as FileListState?)?.fileList?.size ?: 0
    }

    /**
     * Scan mode 2 gives a grid layout; every other value gives a list.
     */
    override fun getSelectionLayoutType(): SelectionTracker.LAYOUT_TYPE {
        return if (getScanMode().value != 2) {
            SelectionTracker.LAYOUT_TYPE.LIST
        } else {
            SelectionTracker.LAYOUT_TYPE.GRID
        }
    }

    override fun onDelayedLoad() {
        FileManagerLog.debugWithTag("ShortcutFolderViewModel","loadData() mFileLabelCallback：$labelCallback")
        labelCallback.reloadLoader()
    }

    /**
     * This only schedules the load on the main thread and returns without waiting for it to
     * finish.
     */
    suspend fun loadDataCoroutine(){
        viewModelScope.launch(Dispatchers.Main) {
            onDelayedLoad()
        }
    }

    /**
     * Toggles select-all. If every item is already selected, the selection is cleared; this
     * includes an empty list, where 0 equals 0.
     */
    fun updateSelection() {
        if ((selectionState.value as FileListState?)?.selectedList?.size == getItemCount()) {
            (selectionState.value as FileListState?)?.selectedList?.clear()
            // The list was changed in place, so reassigning the same value makes `LiveData` notify
            // observers.
            selectionState.value = selectionState.value
            return
        }
        (selectionState.value as FileListState?)?.selectedList?.clear()
        (selectionState.value as FileListState?)?.fileList?.forEach {
            // Header items are skipped. Each other item is keyed by the hash of its lowercased
            // file name, the same kind of key the result map uses for retained selections.
            if (it.headerLabel == null) {
                it.fileName?.lowercase()?.hashCode()?.let { hash ->
                    (selectionState.value as FileListState?)?.selectedList?.add(hash)
                }
            }
        }
        selectionState.value = selectionState.value
    }

    /**
     * Any mode other than 1 switches to 1 and is recorded as "1"; mode 1 switches to 2 and is
     * recorded as "0". The new mode is then saved for the next start.
     */
    fun toggleScanMode(context: Context) {
        if (getScanMode().value != 1) {
            getScanMode().value = 1
            StatisticsUtils.statisticsMapEvent(
                context,
                "sdcard_switch",
                mapOf("sdcard_switch" to "1")
            )
        } else {
            getScanMode().value = 2
            StatisticsUtils.statisticsMapEvent(
                context,
                "sdcard_switch",
                mapOf("sdcard_switch" to "0")
            )
        }
        getScanMode().value?.let { value ->
            FileManagerConfig.putInt("file_label_scan_mode", value)
        }
    }

    /**
     * The first call starts loader 1 through the controller; with a null controller, the path is
     * stored but nothing loads. Later calls reload the existing loader with the new path.
     */
    fun setPathAndLoad(path: String, loaderController: LoaderController?) {
        filePath = path
        if (labelCallback.loader == null) {
            loaderController?.let {
                labelCallback.let {
                    val callback = labelCallback
                    loaderController.initLoader(1, callback)
                }
            }
        } else {
            labelCallback.reloadLoader()
        }
    }

    /**
     * Besides answering, this leaves select-all mode by switching the selection mode to 1.
     */
    fun isSelectAllMode(): Boolean {
        val isSelectAllMode = selectionState4.getListModel().value == 2
        if (isSelectAllMode) {
            setSelectionMode(1)
        }
        return isSelectAllMode
    }

    fun reloadLabels() {
        labelCallback.reloadLoader()
    }

    /** Records that [file] was used now, as its open time (the recent-use order reads it). */
    fun updateFileUsedTime(file: FileItem2) {
        // Items without `mData` are skipped, so no open time is written for them.
        val path = file.mData ?: return
        Injector.injectFactory<ISelroNor>()?.updateOpenTime(path, System.currentTimeMillis())
    }
}
