/*
 * Loads one tab's file list from a parent view model on an IO coroutine and publishes it, with the
 * kept selection, as one list state. loadTab stores the tab index and parent and starts
 * onDelayedLoad, and reload starts it again with the stored values. A load posts 0 to
 * modeChangesLive, builds the list, an id map and a total count, pads a fast first load to a
 * minimum time, hands the result to onLoadComplete, and then posts 1. onLoadComplete drops
 * selected ids that are missing from the new map and leaves selection mode when the list is empty.
 * The select-all toggle and finishLoading work on that same state and listStateHolder.
 */
package com.oplus.filemanager.categorydfm.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.FileManagerLog
import com.oplus.dropdrag.SelectionTracker
import com.oplus.filemanager.categorydfm.dfm.DFMMediaHelper
import app.filelist.FileItem
import app.filelist.FileItem2
import app.filelist.ListStateHolder
import app.filelist.SelectionViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * DFM 页面单个 Tab 的 ViewModel
 * * 负责管理单个 Tab 的数据加载以及选择状态的维护。
 */
class DFMFragmentViewModel : SelectionViewModel() {

    // ========================================================================
    // 1. 依赖与状态定义
    // ========================================================================

    /**
     * 当前 Tab 索引
     */
    private var tabPosition = 0

    /**
     * 父 ViewModel，提供数据源
     */
    private var parentViewModel: DFMParentViewModel? = null

    /**
     * 列表状态维护器，其列表模式为 1 时是普通模式，为 2 时是选择模式
     */
    private val listStateHolder = ListStateHolder(MutableLiveData(1))

    /**
     * 当前布局模式 (1: List, 其他: Grid)
     */
    private var layoutMode = 1

    /**
     * The file shown in the preview pane; its row is drawn selected and a click hands it on.
     */
    private val currentFile = MutableLiveData<FileItem2>()

    /**
     * Returns the mutable LiveData itself, not a read-only view, so callers can set the previewed
     * file through it.
     */
    fun getCurrentFile(): MutableLiveData<FileItem2> = currentFile

    // ========================================================================
    // 2. SelectionViewModel 抽象方法实现
    // ========================================================================

    /**
     * 获取当前选中的文件列表布局类型。
     * @return LIST 或 GRID 布局类型，用于拖拽等交互逻辑
     */
    override fun getSelectionLayoutType(): SelectionTracker.LAYOUT_TYPE {
        // Only 1 maps to LIST, and every other value maps to GRID, so a stored 2 or 0 both give
        // GRID.
        return if (layoutMode == 1) SelectionTracker.LAYOUT_TYPE.LIST else SelectionTracker.LAYOUT_TYPE.GRID
    }

    /**
     * 返回当前列表中的文件数量。
     * @return 文件数量
     */
    override fun getRealFileSize(): Int {
        // Counts the files in the last published state, and gives 0 before any load has set that
        // state.
        return selectionState.value?.getFiles()?.size ?: 0
    }

    /**
     * 是否需要断开 PC 连接
     * @return 始终为 true
     */
    override fun disconnectPcIfNeeded(): Boolean {
        return true
    }

    // ========================================================================
    // 3. 数据加载与加载管理
    // ========================================================================

    /**
     * 延迟加载实现 (覆盖父类方法)。
     * 核心职责：异步加载当前 Tab 数据。
     */
    override fun onDelayedLoad() {
        FileManagerLog.debugWithTag(TAG, "loadData tab:$tabPosition parentViewModel $parentViewModel")

        // The work runs off the main thread, so every LiveData update in this block uses postValue
        // rather than setValue.
        viewModelScope.launch(Dispatchers.IO) {
            // 通知 UI 开始加载
            modeChangesLive.postValue(0)
            val startTime = System.currentTimeMillis()

            // 直接从 parentViewModel 获取数据
            val dfmViewModel = parentViewModel
            // With no parent the coroutine posts 2 and stops; onLoadComplete is never called, so
            // the previous list state stays, and 1 is never posted for this load.
            if (dfmViewModel == null) {
                // 父 ViewModel 不存在，直接返回
                modeChangesLive.postValue(2)
                return@launch
            }

            // 从父 ViewModel 获取当前 Tab 的数据
            val selectedList = dfmViewModel.getTabData(tabPosition)
            val isLoadAgain = dfmViewModel.loadAgain

            // Only when the parent asks for a reload and the tab is not 0 is the total queried
            // through DFMMediaHelper; tab 0, or a first load, uses the size of the list it already
            // has.
            val totalCount = if (isLoadAgain && tabPosition != 0) {
                DFMMediaHelper(MyApplication.getContext()).queryItemCountIO(tabPosition)
            } else {
                selectedList.size
            }

            // 将文件转换为 Key-Value Map，方便根据 id 快速查找
            val resultMap = hashMapOf<Int, FileItem>().apply {
                // Keys are dbId converted to Int; if two items share an id, the later one replaces
                // the earlier in the map, while the list still holds both.
                selectedList.forEach { put(it.dbId.toInt(), it) }
            }

            val endTime = System.currentTimeMillis()
            // This is the list from the previous published state, and it is empty on the first
            // load.
            val originalList = selectionState.value?.getFiles() ?: arrayListOf()

            // 加载过快且当前列表为空时，补足到最短加载时长
            val elapsedTime = endTime - startTime
            // Padding applies only when going from an empty list to a non-empty one; for example,
            // a 120 ms load sleeps 180 ms more so the loading state lasts 300 ms.
            if (elapsedTime < DELAY_TO_SHOW_LOADING && originalList.isEmpty() && selectedList.isNotEmpty()) {
                val delayTime = DELAY_TO_SHOW_LOADING - elapsedTime
                FileManagerLog.debugWithTag(TAG, "loadData delayTime $delayTime ms")
                try {
                    // This blocks the IO thread for the remaining time, and any exception from the
                    // sleep, interruption included, is swallowed so the load still completes.
                    Thread.sleep(delayTime)
                } catch (e: Throwable) {
                    // 忽略异常
                }
            }

            // 加载完成后，调用 onLoadComplete 更新核心状态
            onLoadComplete(DFMFragmentUriResult(selectedList, resultMap, isLoadAgain, totalCount))
            // 加载逻辑结束，通知 UI 结束加载
            modeChangesLive.postValue(1)
        }
    }

    /**
     * 加载完成回调处理核心逻辑。
     * 职责：同步选中状态、处理空状态切换，并向 UI 发送更新后的状态。
     *
     * @param result 加载结果
     */
    private fun onLoadComplete(result: DFMFragmentUriResult) {
        // Marks the holder as initialised before the new state is built, so the state posted below
        // carries it.
        FileManagerLog.debugWithTag(TAG, "onLoadComplete size:${result.resultList.size}")
        listStateHolder.updateInitState(true)

        // 更新列表数据前，清理不再存在于 keyMap 中的选中项，防止数据不一致
        val selectedCountList = arrayListOf<Int>()
        // Keeps only previously selected ids whose key is still in the new map, in their old
        // order, so items that vanished on reload are no longer counted as selected.
        selectionState.value?.selectedList?.forEach {
            if (result.resultMap.containsKey(it)) {
                // 数据仍存在，则保留在选择列表中
                selectedCountList.add(it)
            }
        }

        // 列表为空且处于选择模式时，切回普通模式
        if (result.resultList.isEmpty() && listStateHolder.getListModel().value == 2) {
            // Switches to normal mode only when the new list is empty while selection mode (2) is
            // active; a non-empty list leaves the mode unchanged.
            FileManagerLog.debugWithTag(TAG, "onLoadComplete mResultList is empty change to normal mode")
            listStateHolder.getListModel().postValue(1)
        }

        // 更新核心状态，会触发 LiveData 通知 UI 刷新
        selectionState.postValue(DFMFileListState(result.resultList, listStateHolder, selectedCountList, result.resultMap, result.totalCount, result.partialData))

        // The isLoadAgain flag was passed into the result's partialData slot, so partialData in
        // the posted state equals the parent's loadAgain value.
        FileManagerLog.info(TAG, "onLoadComplete finish")
    }

    // ========================================================================
    // 4. UI 状态控制与辅助方法
    // ========================================================================

    /**
     * 若当前处于选择模式，则切回普通模式。
     *
     * @return 如果切回了普通模式，返回 true
     */
    fun finishLoading(): Boolean {
        // Leaves selection mode through setSelectionMode(1) only when the list model is 2; the
        // return value tells the caller whether that happened.
        if (listStateHolder.getListModel().value == 2) {
            setSelectionMode(1)
            return true
        }
        return false
    }

    /**
     * 更新全选按钮状态 (切换选中状态)。
     * 逻辑：如果当前全选了，则取消所有选择；如果只选了部分，或什么都没选，则选择当前所有展示的文件。
     */
    fun updateSelectionState() {
        // 判断当前是否已全选
        val isAllSelected = selectionState.value?.selectedList != null && getRealFileSize() == selectionState.value?.selectedList?.size
        // All-selected is judged by size alone, so 5 files with 5 selected ids counts as all; with
        // an empty list and no selection, 0 equals 0 and the branch just clears.
        if (isAllSelected) {
            // 如果已全选，则取消所有选中项
            selectionState.value?.selectedList?.clear()
            // The selected list is changed in place, so assigning the same state object again is
            // what notifies observers; setValue requires the main thread.
            selectionState.value = selectionState.value
            return
        }

        // 否则，选中当前列表中所有项目
        selectionState.value?.selectedList?.clear()
        // Refills the selection with the id of each file in the current state, replacing any
        // partial selection.
        selectionState.value?.getFiles()?.forEach {
            selectionState.value?.selectedList?.add(it.dbId.toInt())
        }
        // 重新赋值以触发状态观察者
        selectionState.value = selectionState.value
    }

    /**
     * 设置布局展示模式 (List 或 Grid)。
     */
    fun setLayoutMode(layout: Int) {
        // Only stores the value; getSelectionLayoutType reads it later, and nothing is refreshed
        // here.
        layoutMode = layout
    }

    /**
     * 获取当前布局模式。
     */
    fun getLayoutMode(): Int {
        return layoutMode
    }

    /**
     * 获取列表状态维护器。
     */
    fun getListStateHolder(): ListStateHolder {
        return listStateHolder
    }

    /**
     * 外部触发数据加载。
     * 设置 Tab 和父级 ViewModel 引用，并触发加载。
     * * @param tabPosition 目标 Tab 的位置编号。
     * @param viewModel 父级 DFMParentViewModel 实例。
     */
    fun loadTab(tabPosition: Int, viewModel: DFMParentViewModel?) {
        FileManagerLog.debugWithTag(TAG, "loadData tabPosition $tabPosition")
        // Both fields are read inside the coroutine that onDelayedLoad starts, so they must be set
        // before that call.
        this.tabPosition = tabPosition
        parentViewModel = viewModel
        // 触发核心加载逻辑
        onDelayedLoad()
    }

    /**
     * 重新加载
     * 职责：发起一次新的数据加载流程。
     */
    fun reload() {
        // 触发核心加载逻辑，内部会处理进度显示和数据刷新
        onDelayedLoad()
    }


    // ========================================================================
    // 5. 内部数据结构与伴生对象
    // ========================================================================

    /**
     * 附带总数与部分数据标记的列表状态。
     */
    class DFMFileListState(
        fileList: List<FileItem>,
        stateModel: ListStateHolder,
        selectedList: ArrayList<Int>,
        keyMap: HashMap<Int, FileItem>,
        /**
         * 总数
         */
        var totalCount: Int,
        /**
         * 是否只包含部分数据
         */
        var partialData : Boolean = true
    ) : app.filelist.FileListState(fileList, stateModel, selectedList, keyMap)

    /**
     * 数据加载结果封装。
     */
    private data class DFMFragmentUriResult(
        /** 完整的数据列表 */
        val resultList: List<FileItem>,
        /** 用于按 id 快速查找的哈希表 */
        val resultMap: HashMap<Int, FileItem>,
        val partialData: Boolean = true,
        val totalCount: Int,
    )

    /**
     * DELAY_TO_SHOW_LOADING is the minimum time in milliseconds a first non-empty load keeps the
     * loading state.
     */
    companion object {
        private const val TAG = "DFMFragmentViewModel"
        private const val DELAY_TO_SHOW_LOADING = 300L
    }
}
