/*
 * Holds the state for a list of files that carry one label, and drives their loading and
 * selection. The first initOrReloadLoader call creates the loader through
 * LabelListLoaderCallbacks. Later calls re-point that loader at the current folderIdLiveData and
 * force a reload. Each PathLoadResult goes through publishResults, which keeps only the selected
 * keys still present and replaces selectionState. scanModeLiveData is saved in FileManagerConfig
 * and chooses list or grid layout, while viewModeHolder's list model (1 or 2) is the mode that
 * isGridModeAndReset and publishResults reset to 1.
 */
package com.oplus.filemanager.filelabel.list

import android.content.Context

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.velvatra.common.MyApplication
import com.velvatra.common.controller.LoaderController
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.FileManagerConfig
import com.oplus.dropdrag.SelectionTracker

import app.callback.BaseLoader
import app.filelist.BaseViewModel
import app.filelist.FileItem2
import com.velvatra.common.fileutils.FileMediaHelper
import app.filelist.ListStateHolder
import app.filelist.PathLoadResult
import app.filelist.FileListState
import app.filelist.SelectionViewModel
import app.request.RequestExecutor
import com.oplus.filemanager.provider.FileLabelMappingDbHelper

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LabelListViewModel : SelectionViewModel() {
    companion object {
        private const val TAG = "LabelListViewModel"
        private const val FILE_LABEL_SCAN_MODE = "file_label_scan_mode"
    }

    val folderIdLiveData = MutableLiveData<Long>()
    val includeHiddenLiveData = MutableLiveData<Boolean>()

    /** The file shown in the preview pane; the list redraws its rows when it changes. */
    val previewSelectedFile = MutableLiveData<FileItem2>()

    val viewModeHolder =
        ListStateHolder(MutableLiveData<Int>(1))
    /**
     * Counts only entries whose descRes is null, so other rows are left out. A null state or file
     * list gives 0. toggleSelectAll compares this count with the number of selected keys.
     */
    override fun getRealFileSize(): Int {
        var size = 0
        selectionState.value?.fileList?.forEach { info ->
            if (info.descRes == null) {
                size++
            }
        }
        FileManagerLog.debugWithTag(TAG, "getRealFileSize $size")
        return size
    }

    /**
     * Only scan mode 2 gives a grid; 1, any other value or null gives a list.
     */
    override fun getSelectionLayoutType(): SelectionTracker.LAYOUT_TYPE {
        return if (scanModeLiveData.value != 2) {
            SelectionTracker.LAYOUT_TYPE.LIST
        } else {
            SelectionTracker.LAYOUT_TYPE.GRID
        }
    }

    val loaderCallbacks: LabelListLoaderCallbacks =
        LabelListLoaderCallbacks(this)

    // A stored value of 0 means no mode has been saved yet, so mode 1 is used
    val scanModeLiveData by lazy {
        MutableLiveData<Int>(
            FileManagerConfig.getInt(
                FILE_LABEL_SCAN_MODE, 0
            ).takeIf { it != 0 } ?: 1
        )
    }

    class LabelListLoaderCallbacks(viewModelFile: LabelListViewModel) :
        BaseLoader(
            viewModelFile,
            viewModelFile.modeChangesLive
        ) {
        @JvmField
        val viewModel3: LabelListViewModel = viewModelFile

        /**
         * An unset folder id becomes 0, and includeHiddenLiveData counts only when it is exactly
         * true, so null means false.
         */
        override fun createLoader(viewModel: BaseViewModel?): LabelFileListLoader {
            return viewModel3.let {
                LabelFileListLoader(
                    MyApplication.getAppContext(),
                    it.folderIdLiveData.value ?: 0L,
                    it.includeHiddenLiveData.value == true
                )
            }
        }

        /**
         * Does nothing until a loader exists, which initOrReloadLoader arranges. The folder id is
         * read again on each call, so a changed id is applied before forceLoad.
         */
        fun startLoading() {
            val folderLoader = loader as LabelFileListLoader?
            folderLoader?.let {
                val id = viewModel3.folderIdLiveData.value ?: 0L
                it.setLabelId(id)
                it.forceLoad()
            }
        }

        /**
         * Data that is not a PathLoadResult is dropped without a log. resultMap is cast to HashMap
         * without a check.
         */
        override fun deliverLoadResult(viewModel: BaseViewModel?, data: Any?) {
            FileManagerLog.debugWithTag(TAG, "onLoadComplete viewModel \$:viewModel")
            (data as? PathLoadResult)?.let { result ->
                if (viewModel is LabelListViewModel) {
                    @Suppress("UNCHECKED_CAST")
                    publishResults(viewModel, result.resultList.toMutableList(), result.resultMap as HashMap<Int, FileItem2>)
                } else {
                    FileManagerLog.debugWithTag(TAG, "onLoadComplete viewModel is null")
                }
            }
        }

        fun publishResults(
            viewModel: LabelListViewModel,
            list: MutableList<FileItem2>,
            map: HashMap<Int, FileItem2>
        ) {
            viewModel.viewModeHolder.updateInitState(true)
            // Filters the selection, then publishes a new state; the folder id plays no part here.
            viewModel.launchSafely {
                // Keep only the selected keys that are still present in the new result
                val selectKeys = ArrayList<Int>()
                viewModel.selectionState.value?.selectedList?.let {
                    if (it.isNotEmpty()) {
                        val selectedSnapshot = ArrayList(it)
                        withContext(Dispatchers.IO) {
                            for (i in selectedSnapshot) {
                                if (map.containsKey(i)) {
                                    selectKeys.add(i)
                                }
                            }
                        }
                    }
                }
                // When the new list is empty and the list model is 2, the model is set to 1 before
                // the state below is built.
                if (list.isEmpty() && viewModel.viewModeHolder.getListModel().value == 2) {
                    FileManagerLog.debugWithTag(
                        TAG,
                        "onLoadComplete mResultList is empty change to normal mode"
                    )
                    viewModel.viewModeHolder.getListModel().value = 1
                }
                // Replaces the whole state; keys missing from the new map are dropped from the
                // selection.
                viewModel.selectionState.value = FileListState(list, viewModel.viewModeHolder, selectKeys, map)
                FileManagerLog.debugWithTag(TAG, "handleLoadComplete size" + list.size)
            }
        }
    }

    /**
     * Deferred loads go the same way as loadData.
     */
    override fun onDelayedLoad() = loadData()

    fun loadData() {
        FileManagerLog.debugWithTag(TAG, "loadData() mFileLabelCallback\uff1a$loaderCallbacks")
        loaderCallbacks.startLoading()
    }

    /**
     * Pruning runs on the caller's coroutine, and the load then starts on Main. The function
     * returns without waiting for that load to finish.
     */
    suspend fun loadDataAfterDelay() {
        folderIdLiveData.value?.let { deleteUnExistFilesById(it) }
        viewModelScope.launch(Dispatchers.Main) {
            loadData()
        }
    }

    /**
     * Toggles between 1 and 2. Any value other than 1, null included, becomes 1 and logs "1"; 1
     * becomes 2 and logs "0". The new value is then saved.
     */
    fun toggleScanMode(context: Context) {
        if (scanModeLiveData.value != 1) {
            scanModeLiveData.value = 1
            StatisticsUtils.statisticsMapEvent(
                context, "sdcard_switch", mapOf(
                    "sdcard_switch" to "1"
                )
            )
        } else {
            scanModeLiveData.value = 2
            StatisticsUtils.statisticsMapEvent(
                context, "sdcard_switch", mapOf(
                    "sdcard_switch" to "0"
                )
            )
        }
        scanModeLiveData.value?.let {
            FileManagerConfig.putInt(FILE_LABEL_SCAN_MODE, it)
        }
    }

    fun toggleSelectAll() {
        // Selects everything when there is no selected list or its size differs from
        // getRealFileSize; otherwise it clears. Example: with 3 real files and 2 selected, it
        // clears and adds 3 keys, each the hash of the lowercased name. Unnamed items are skipped.
        if (selectionState.value?.selectedList == null || getRealFileSize() != selectionState.value?.selectedList?.size) {
            selectionState.value?.selectedList?.clear()
            selectionState.value?.fileList?.forEach {
                if (it.descRes == null) {
                    it.name?.lowercase(Locale.getDefault())?.hashCode()?.let { keyInt ->
                        selectionState.value?.selectedList?.add(keyInt)
                    }
                }
            }
            // selectedList was changed in place, so the same state is set again to notify
            // observers.
            selectionState.value = selectionState.value
        } else {
            selectionState.value?.selectedList?.clear()
            selectionState.value = selectionState.value
        }
    }

    // Removes label mappings whose files no longer exist
    private suspend fun deleteUnExistFilesById(labelId: Long) {
        // A mapping counts as gone when RequestExecutor.execute returns false for it. Entries with
        // no filePath are never removed, and the delete runs only when something was collected.
        val deleteList = ArrayList<String>()
        val fileList = FileLabelMappingDbHelper.getFileListByLabelId(labelId)
        fileList?.forEach {
            if (!RequestExecutor.execute(it)) {
                it.filePath?.let { path -> deleteList.add(path) }
            }
        }
        FileManagerLog.debugWithTag(TAG, "deleteUnExistFileById ${deleteList.size}")
        if (deleteList.size > 0) {
            FileLabelMappingDbHelper.removeMappingFileByPaths(deleteList)
        }
    }

    /**
     * The first call registers loader id 1 with the controller, and a null controller does
     * nothing. Later calls reload the existing loader.
     */
    fun initOrReloadLoader(loaderController: LoaderController?) {
        if (loaderCallbacks.loader == null) {
            loaderController?.initLoader(1, loaderCallbacks)
        } else {
            loaderCallbacks.startLoading()
        }
    }

    /**
     * Returns true only when the list model was 2, after setting the selection mode to 1.
     */
    fun isGridModeAndReset() = if (viewModeHolder.getListModel().value == 2) {
        setSelectionMode(1)
        true
    } else {
        false
    }

    /**
     * The media ids of the listed images, in list order, so the viewer can page through them from
     * [file]; null when the file has no media id.
     */
    fun getMediaImgIds(file: FileItem2): ArrayList<String>? =
        if (FileMediaHelper.hasMediaId(file)) FileMediaHelper.getMediaImageIds(file, selectionState.value?.fileList) else null

    /**
     * Same as loadData, without the log line.
     */
    fun reloadLoader() {
        loaderCallbacks.startLoading()
    }

}
