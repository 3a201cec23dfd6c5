/*
 * Loads one album's media into a selectable list and handles deleting items from it. prepareLoader
 * must run first: it stores the album's ContentValues and starts AlbumLoader through
 * loaderCallbacks. Later reloads go through onDelayedLoad, which applies the saved sort settings
 * and forces a new load. deliverLoadResult appends a footer MediaItem of type 104 and posts a
 * FileListState into selectionState. getRealFileSize, delete and select-all leave that footer out.
 * Two separate mode values exist: scanModeLiveData is saved in config and sets the selection
 * layout, while scanModeState is passed into each posted FileListState.
 */
package com.oplus.filemanager.category.album.ui

import android.content.ContentValues
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.lifecycle.MutableLiveData
import app.callback.BaseLoader
import app.filelist.BaseViewModel
import app.filelist.ContentLoader
import com.velvatra.common.MyApplication
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.controller.LoaderController
import com.velvatra.common.utils.FileManagerConfig
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.StatisticsUtils
import com.oplus.dropdrag.SelectionTracker
import fileaction.FileActionProvider
import app.filelist.FileItem2
import app.filelist.FileListState
import app.filelist.ListStateHolder
import app.filelist.SelectionViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import media.AlbumHolder
import media.MediaItem
import app.filelist2.ActionCallback
import app.filelist2.ActionHandle
import app.filelist2.FileActionCallback
import sort.SortPrefs
import sort.SortRecordModeFactory

class AlbumFragmentViewModel : SelectionViewModel(), FileActionCallback {

    companion object {
        private const val TAG = "AlbumFragmentViewModel"
    }

    /**
     * Read only when the loader is created, so it must be set before initLoader; setting it later
     * does not reach a loader that already exists.
     */
    var contentValues: ContentValues? = null
    /**
     * The last delete action started by onDelete; isActionRunning and cancelAction act on it.
     */
    var action: ActionHandle? = null
    /**
     * Starts at 1. deliverLoadResult drops it back to 1 when a load returns no items while it is
     * 2.
     */
    val scanModeState: ListStateHolder = ListStateHolder(MutableLiveData(1))
    /** The file last opened in the preview pane (the page hands it to the preview host). */
    val previewFile = MutableLiveData<FileItem2>()
    /**
     * Read from config on first access; a stored 0 means no mode was saved, so it becomes 2
     * (grid).
     */
    val scanModeLiveData by lazy {
        var scanMode = FileManagerConfig.getInt("album_scan_mode", 0)
        // 未保存过模式时默认使用网格模式
        if (scanMode == 0) {
            scanMode = 2
        }
        MutableLiveData(scanMode)
    }

    /**
     * Uses the saved scanModeLiveData, not scanModeState: value 2 gives the grid layout, anything
     * else gives the list layout.
     */
    override fun getSelectionLayoutType() =
        if (scanModeLiveData.value == 2) SelectionTracker.LAYOUT_TYPE.GRID
        else SelectionTracker.LAYOUT_TYPE.LIST

    /**
     * Counts the items the user can select by leaving out a trailing footer. For example, 21
     * entries whose last has type 104 give 20. The last entry must be a MediaItem or the cast
     * throws.
     */
    override fun getRealFileSize(): Int {
        val data = selectionState.value?.fileList
        if (data == null) return 0
        if (data.isNotEmpty()) {
            //检查最后一个是否为BottomNull(type为104)
            val lastData = data.last()
            if ((lastData as MediaItem).type == 104) {
                FileManagerLog.debugWithTag(
                    TAG,
                    "getRealFileSize ${data.size - 1}"
                )
                return data.size - 1
            }
        }
        FileManagerLog.debugWithTag(TAG, "getRealFileSize ${data.size}")
        return data.size
    }

    /**
     * Pushes the stored album sort mode and order into the loader and then forces a load. Nothing
     * happens unless the loader is an AlbumLoader.
     */
    override fun onDelayedLoad() {
        (loaderCallbacks.loader as? AlbumLoader)?.apply {
            setPageSize(SortPrefs.getRecordSortMode(
                MyApplication.getAppContext(),
                SortRecordModeFactory.getAlbumKey()
            ))
            setAscending(SortPrefs.isOrderEnabled(SortRecordModeFactory.getAlbumKey()))
        }
        (loaderCallbacks.loader as? AlbumLoader)?.forceLoad()
    }

    fun isActionRunning(): Boolean {
        return action?.isRunning() ?: false
    }

    /**
     * The all-selected flag compares against getRealFileSize, so the footer does not stop a full
     * selection from counting as all. The method returns true even when no action could be
     * obtained.
     */
    override fun onDelete(activity: ComponentActivity): Boolean {
        FileManagerLog.debugWithTag(TAG, "onDelete start")
        val fileActionProvider = Injector.injectFactory<FileActionProvider>()
        val deleteAction = fileActionProvider?.getFileActionDelete(
            activity,
            getSelectedFiles(),
            selectionState.value?.selectedList?.size == getRealFileSize(),
            1,
            1,
            false
        )
        action = deleteAction
        deleteAction?.execute(object : ActionCallback {
            override fun shouldInterrupt(): Boolean {
                return false
            }

            override fun onActionCancel() {
                reload()
            }

            // Whether it succeeded or not, leave selection mode, reload the list and let a
            // BaseVMActivity refresh its own data.
            override fun onActionDone(result: Boolean, data: Any?) {
                setSelectionMode(1)
                reload()
                if (activity is BaseVMActivity) {
                    activity.onRefreshData()
                }
            }
        }) ?: FileManagerLog.warnWithTag(TAG, "onDelete failed: action get null")
        return true
    }

    /**
     * Ties this view model and its modeChangesLive to the loader machinery; loader stays null
     * until prepareLoader calls initLoader.
     */
    val loaderCallbacks = AlbumLoaderCallbacks(this)

    class AlbumLoaderCallbacks(viewModel: AlbumFragmentViewModel) :
        BaseLoader(
            viewModel,
            viewModel.modeChangesLive
        ) {
        /** Without album values the loader finds no album and delivers an empty holder. */
        override fun createLoader(viewModel: BaseViewModel?): ContentLoader {
            return AlbumLoader(
                MyApplication.getContext(),
                (viewModel as? AlbumFragmentViewModel)?.contentValues ?: ContentValues()
            )
        }

        // Ignores null holders and non-album view models. Otherwise it marks the scan state as
        // initialised and builds the new list state in a coroutine.
        override fun deliverLoadResult(viewModel: BaseViewModel?, data: Any?) {
            val holder = data as? AlbumHolder
            val viewModel = viewModel as? AlbumFragmentViewModel
            FileManagerLog.debugWithTag(
                TAG,
                "AlbumViewModel onLoadFinished size" + holder?.resultList?.size
            )
            if (holder == null) {
                return
            }
            if (viewModel == null) {
                FileManagerLog.debugWithTag(TAG, "onLoadComplete viewModel is null")
                return
            }
            viewModel.scanModeState.updateInitState(true)
            viewModel.launchSafely {
                val selectedIds = arrayListOf<Int>()
                if ((viewModel.selectionState.value?.selectedList?.size ?: 0) > 0) {
                    // Copies the selection so it can be scanned on Dispatchers.Default without
                    // reading the live list.
                    val selectListSet = ArrayList(viewModel.selectionState.value!!.selectedList)
                    withContext(Dispatchers.Default) {
                        selectListSet.forEach {
                            // Keeps only the selected ids still present in the new result. For
                            // example, selected [3, 7] with itemMap keys {3, 5} leaves [3].
                            if (holder.itemMap.containsKey(it)) {
                                selectedIds.add(it)
                            }
                        }
                    }
                }
                if (holder.resultList.isEmpty() &&
                    viewModel.scanModeState.getListModel().value == 2
                ) {
                    FileManagerLog.debugWithTag(
                        TAG,
                        "onLoadComplete mResultList is empty change to normal mode"
                    )
                    viewModel.scanModeState.getListModel().value = 1
                }
                //Foot
                if (holder.resultList.isNotEmpty()) {
                    // The footer is added only when the last item isn't one already, so delivering
                    // the same holder twice doesn't add a second footer.
                    val lastData = holder.resultList.last()
                    if ((lastData as MediaItem).type != 104) {
                        val footData = MediaItem()
                        footData.type = 104
                        holder.resultList.add(footData)
                        FileManagerLog.debugWithTag(TAG, "checkFootDataAdded add foot")
                    }
                }
                // postValue is accepted from any thread, so the update does not depend on which
                // dispatcher runs this block.
                viewModel.selectionState.postValue(
                    FileListState(
                        holder.resultList,
                        viewModel.scanModeState,
                        selectedIds,
                        holder.itemMap
                    )
                )
            }
        }
    }

    /**
     * Any mode other than 1 switches to 1 and logs "1"; mode 1 switches to 2 and logs "0". The new
     * mode is then saved under the same key that scanModeLiveData reads at startup.
     */
    fun toggleScanMode(context: Context?) {
        if (scanModeLiveData.value != 1) {
            scanModeLiveData.value = 1
            StatisticsUtils.statisticsMapEvent(
                context,
                "pic_switch",
                mapOf("pic_switch" to "1")
            )
        } else {
            scanModeLiveData.value = 2
            StatisticsUtils.statisticsMapEvent(
                context,
                "pic_switch",
                mapOf(
                    "pic_switch" to "0"
                )
            )
        }
        scanModeLiveData.value?.let {
            FileManagerConfig.putInt("album_scan_mode", it)
        }
    }

    /**
     * Returns true, after setting selection mode 1, only when scanModeState is 2; otherwise it
     * changes nothing.
     */
    fun exitGridMode(): Boolean {
        if (scanModeState.getListModel().value == 2) {
            setSelectionMode(1)
            return true
        }
        return false
    }

    /**
     * After the first call, the contentValues passed in are ignored and the existing loader just
     * reloads.
     */
    fun prepareLoader(lm: LoaderController?, contentValues: ContentValues) {
        if (loaderCallbacks.loader == null) {
            this.contentValues = contentValues
            lm?.initLoader(2, loaderCallbacks)
        } else {
            onDelayedLoad()
        }
    }

    fun reload() {
        onDelayedLoad()
    }

    fun cancelAction() {
        action?.cancel()
    }

    /**
     * Works as a select-all toggle. If every real item is already selected, it clears the
     * selection; otherwise it selects every MediaItem with a null type.
     */
    fun rebuildSelection() {
        val selectListData = selectionState.value
        // 文件列表长度等于选中的个数提示全选
        if (selectListData?.selectedList?.let { getRealFileSize() == it.size } == true) {
            selectionState.value?.selectedList?.clear()
            // 强制更新界面
            selectionState.value = selectionState.value
        } else {
            // 清空选中的信息
            selectionState.value?.selectedList?.clear()
            // 只选中没有类型标记的条目，底部占位项不可被选中
            selectionState.value?.fileList?.filterIsInstance<MediaItem>()?.filter { mediaItem ->
                mediaItem.type == null
            }?.forEach {
                selectionState.value?.selectedList?.add(it.id)
            }
            // 强制刷新界面
            selectionState.value = selectionState.value
        }
    }

}
