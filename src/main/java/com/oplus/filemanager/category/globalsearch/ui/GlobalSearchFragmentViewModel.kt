/*
 * Keeps the state of one category page of global search: it takes a search result from the shared
 * search model, narrows it to this page's category, runs the chosen filters off the main thread
 * and publishes the outcome as a FileListState through selectionState. initLoader must run first
 * to set the category, filter category and loader callback; onSearchDataUpdate then stores a
 * SearchResult and filters it, and onFilterSelectUpdate stores a new filter map and filters again.
 * A filtered list is published only if the hash of the filter descriptions still matches the one
 * taken before filtering, so a list built for an older filter set is dropped. Selection keeps
 * remote and local files apart, skips label items and names with illegal characters, and sizes
 * select-all by the kind already selected.
 */
package com.oplus.filemanager.category.globalsearch.ui

import android.util.ArrayMap
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.lifecycle.MutableLiveData
import com.velvatra.common.StringRes
import com.velvatra.common.controller.navigation.NavigationType
import com.velvatra.common.utils.EmojiUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.NetworkUtils
import com.velvatra.common.utils.ToastUtils
import com.oplus.filemanager.category.globalsearch.bean.FileItem
import com.oplus.filemanager.category.globalsearch.bean.FolderItem
import com.oplus.filemanager.category.globalsearch.bean.GroupFileBean
import com.oplus.filemanager.category.globalsearch.bean.LabelFileBean
import com.oplus.filemanager.category.globalsearch.bean.SearchCardItem
import com.oplus.filemanager.category.globalsearch.manager.filter.FilterHandlerFactory
import com.oplus.filemanager.category.globalsearch.manager.filter.FilterItem
import com.oplus.filemanager.category.globalsearch.manager.filter.FilterManager
import detail.SearchUtil
import remotedevice.DeviceManager
import download.DownloadManager
import app.filelist2.FileActionCallback
import app.filelist.CursorFileItem
import app.filelist.FileItem2
import app.filelist.FileListState
import app.filelist.HighLightFileItem
import app.filelist.ListStateHolder
import app.filelist.RemoteFileBean
import app.filelist.SelectionViewModel
import com.velvatra.common.base.DriveFileWrapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class GlobalSearchFragmentViewModel : SelectionViewModel(), FileActionCallback {
    /**
     * The list model starts at 1; cancelLoadingState compares it with 2 and then calls
     * setSelectionMode(1).
     */
    private val loadState = ListStateHolder(MutableLiveData(1))
    /**
     * Set with postValue from onFileClick, so it can be set from any thread; observers read it
     * through getSelectionLiveData.
     */
    private val selectedFile: MutableLiveData<FileItem2> = MutableLiveData()

    /**
     * Set by initLoader and run by onDelayedLoad; until initLoader runs, onDelayedLoad does
     * nothing.
     */
    private var loadData: (() -> Unit)? = null
    /**
     * Stays Int.MIN_VALUE until initLoader runs; checkNeedReloadData reads MIN_VALUE as the cue to
     * filter the merged list of all categories.
     */
    private var category: Int = Int.MIN_VALUE
    /**
     * Picks which filters apply (FilterManager.getSupportFilters) and whether a chosen filter item
     * is visible.
     */
    private var defaultCategory: Int = Int.MIN_VALUE
    /**
     * Tracks only the job started by onFilterSelectUpdate, so it can be cancelled when a newer
     * selection arrives or the model is cleared.
     */
    private var searchJob: Job? = null
    /**
     * Chosen filters keyed by condition id; null or empty means no filter applies.
     */
    private var filterMap: ArrayMap<Int, FilterItem>? = null
    /**
     * True unless initLoader got needReload = true; while true, filtering always starts from the
     * category list, never from allData.
     */
    private var skipReload = false

    /**
     * Cleared by initLoader and at the start of each onSearchDataUpdate, so getSearchKey and
     * filtering never see an older result.
     */
    private var searchResult: SearchResult? = null

    /** The list state (files, selection, search word) under the name the search fragment reads it. */
    val uiState: MutableLiveData<FileListState>
        get() = selectionState

    /**
     * mResultList is the category's list, mResultMap maps file id to item; allData starts as
     * mResultList and onSearchDataUpdate replaces it with the merged list.
     */
    data class SearchResult(val mResultList: List<FileItem2>, val mResultMap: HashMap<Int, FileItem2>, var searchKey: String?) {
        var allData: List<FileItem2> = mResultList
    }

    /**
     * searchKey is used only when result is null, as the keyword of the empty state.
     */
    fun onSearchDataUpdate(
        result: GlobalSearchViewModel.GlobalSearchResult?,
        searchKey: String? = result?.displayName
    ) {

        FileManagerLog.info(
            TAG,
            "onSearchDataUpdate category $category, this $this"
        )

        loadState.updateInitState(true)

        searchResult = null

        if (result != null) {
            // The category list is copied into a mutable list, so appending the deep-search tips
            // item later never touches the search model's own list.
            searchResult = SearchResult(
                result.searchResultSubList.getListByCategory(category).toMutableList(),
                searchKeyMap(result),
                result.displayName
            ).apply {
                allData = result.mergedList
            }
            FileManagerLog.info(
                TAG,
                "onSearchDataUpdate dataList ${searchResult?.mResultList?.size}, allData: ${searchResult?.allData?.size}}"
            )
            FileManagerLog.info(
                TAG,
                "onSearchDataUpdate dataList ${searchResult?.mResultList?.map { (it.displayName) }}, allData: ${searchResult?.allData?.map { it.displayName }}"
            )
            launchSafely {
                // The selected ids are copied before the switch to IO, so changes to the live list
                // during filtering do not affect this pass.
                val originData = this@GlobalSearchFragmentViewModel.selectionState.value?.selectedList?.let { ArrayList(it) }
                withContext(Dispatchers.IO) {
                    val selectedList = arrayListOf<Int>()

                    if (searchResult != null) {
                        if (!originData.isNullOrEmpty()) {
                            val selectedOrigin = originData
                            // Keeps only ids still present in the new result; e.g. selected [5, 9]
                            // with a new result map holding only 9 gives [9].
                            selectedOrigin.forEach { fileId ->
                                if (result.uriLoadResult.resultMap.containsKey(fileId)) {
                                    // 这里需要过滤，保证选中的FileItem 一定在结果列表里面
                                    selectedList.add(fileId)
                                }
                            }
                        }
                    }

                    // Filtering reads searchResult and filterMap as they are when this line runs
                    // on the IO thread.
                    val filterPair = buildFilterPair()

                    withContext(Dispatchers.Main) {
                        // If the filters changed while this pass ran, the hashes differ and the
                        // list is not published.
                        if (filterPair.first == computeFilterHash()) {
                            val mSearchResult = searchResult
                            val originalData = mSearchResult?.mResultList
                            // When no filter narrows the list, this is mResultList itself, whose
                            // last item is already the tips item, so the check below adds nothing.
                            val newTargetList: MutableList<FileItem2> =
                                filterPair.second as MutableList<FileItem2>
                            if (originalData != null && originalData.size > 0) {
                                // If the unfiltered category list ends with a deep-search tips item and the
                                // filtered list does not, that item is appended again so it stays
                                // last. When filtering leaves nothing, it is not added.
                                val deepSearchTips = originalData.last()
                                // E.g. original [a, b, tips] filtered to [b] becomes [b, tips];
                                // filtered to [] stays empty.
                                if (newTargetList.isNotEmpty() &&
                                    newTargetList.last() !is FileItem && deepSearchTips is FileItem
                                ) {
                                    FileManagerLog.debugWithTag(
                                        TAG,
                                        "onSearchDataUpdate: add deepSearchTips"
                                    )
                                    newTargetList.add(deepSearchTips)
                                }
                            }
                            // The key map comes from the unfiltered result, so lookups by id still
                            // work for items a filter removed.
                            selectionState.value = FileListState(
                                fileList = newTargetList,
                                stateModel = loadState,

                                selectedList = selectedList,
                                keyMap = searchKeyMap(result),
                                keyWord = result.displayName ?: ""
                            )
                        }
                    }
                }
            }
        } else {
            // A null result clears the page: empty list, no selection and searchKey as the
            // keyword.
            selectionState.value = FileListState(
                fileList = ArrayList(),
                stateModel = loadState,
                selectedList = arrayListOf(),
                keyMap = HashMap(),
                keyWord = searchKey ?: ""
            )
        }
    }

    /**
     * Returns true only if it left the state whose model value is 2, so callers can tell the event
     * was used.
     */
    fun cancelLoadingState(): Boolean {
        if (loadState.listModelRef.value == 2) {
            setSelectionMode(1)
            return true
        }
        return false
    }

    /**
     * Label beans and items whose names have illegal characters return true without reaching the
     * base class.
     */
    override fun enterSelectionMode2(fileId: Int): Boolean {
        val fileItem = selectionState.value?.keys?.get(fileId)
        if (fileItem is LabelFileBean) {
            return true
        }
        if (EmojiUtils.hasIllegalFileNameChar(fileItem?.displayName)) {
            FileManagerLog.debugWithTag(TAG, "enterSelectionMode $fileItem is illegal filename")
            return true
        }
        return super.enterSelectionMode2(fileId)
    }

    override fun onDelayedLoad() {
        loadData?.invoke()
    }

    /**
     * Two passes: first keep remote and local files apart, then drop labels and highlighted items
     * before the base class sees the ids.
     */
    override fun selectItems2(keys: List<Int>): Boolean {
        val newFilterFileIds = filterSelectRemoteFile(keys)
        val noneSearchLabelWrapperList = newFilterFileIds.filter {
            val fileItem = selectionState.value?.keys?.get(it)
            fileItem !is LabelFileBean && fileItem !is HighLightFileItem
        }
        FileManagerLog.info(
            TAG,
            "selectItems inputKeys $keys, noneSearchLabelWrapperList $noneSearchLabelWrapperList"
        )
        return super.selectItems2(noneSearchLabelWrapperList)
    }

    /**
     * Only records the clicked file for observers; returning false leaves any further handling to
     * the caller.
     */
    override fun onFileClick(
        activity: ComponentActivity,
        file: FileItem2,
        motionEvent: MotionEvent?,
        checkState: ArrayList<*>?
    ): Boolean {
        selectedFile.postValue(file)
        return false
    }

    /**
     * Works as a toggle: if every selectable item is already selected it clears the selection,
     * else it rebuilds it from the kind of file already selected.
     */
    fun selectAll() {
        val state = selectionState.value
        state?.let {
            val selectState = getSelectedState()
            val canSelectCount = getCanSelectCount()
            val selectedCount = it.selectedList.size
            FileManagerLog.debugWithTag(
                TAG,
                "selectAll remote Select：$selectState, canSelect:$canSelectCount selected:$selectedCount"
            )
            // E.g. 4 selectable and 4 selected clears all; 4 selectable and 2 selected reselects
            // all 4 of the same kind.
            if (canSelectCount == selectedCount) {
                // 全选为true 反选
                it.selectedList.clear()
            } else {
                it.selectedList.clear()
                if (selectState == true) {
                    it.fileList.filter {
                        it is RemoteFileBean && !EmojiUtils.hasIllegalFileNameChar(it.displayName)
                    }.mapNotNull { toFileId(it) }.let {
                        selectionState.value?.selectedList?.addAll(it)
                    }
                } else if (selectState == false) {
                    it.fileList.filter { isNormalFile(it) }.filter {
                        it !is HighLightFileItem && it !is RemoteFileBean
                    }.mapNotNull { toFileId(it) }.let {
                        selectionState.value?.selectedList?.addAll(it)
                    }
                } else {
                    // With nothing selected, every id goes through selectItems2, so the
                    // remote/local and label rules decide what is kept.
                    it.fileList.mapNotNull { toFileId(it) }.also(::selectItems2)
                }
            }
        }
        // The selected list was changed in place, so the same value is set again to notify
        // observers.
        selectionState.setValue(selectionState.value)
    }

    /**
     * 下载远程文件
     */
    fun downloadRemoteFile(activity: ComponentActivity,
                           showDialog: Boolean,
                           downloadFiles: List<FileItem2>,) {
            // The network is checked before the device, so with both missing the user sees only
            // the no-connection toast.
            if (!NetworkUtils.isNetworkAvailable(activity)) {
                FileManagerLog.warnWithTag(TAG,"downloadRemoteFile no network!!!")
                ToastUtils.show(StringRes.no_internet_connection)
                return
            }

            // No injected DeviceManager, no connected device or an empty id all end here with the
            // offline toast.
            val targetDeviceId = Injector.injectFactory<DeviceManager>()?.getConnectedDevice()?.deviceId
            if (targetDeviceId.isNullOrEmpty()) {
                FileManagerLog.warnWithTag(TAG,"downloadRemoteFile device offline")
                ToastUtils.show(StringRes.device_offline)
                return
            }
            // Only remote files that are not directories are sent, each as (path, size); a missing
            // path is sent as an empty string.
            val finalSelectedFilePathList = downloadFiles
                .filter { it is RemoteFileBean  && !it.isDirectory }
                .map { Pair((it as RemoteFileBean).originalPath.orEmpty(), it.size) }

            // E.g. showDialog false with 3 files gives 78; showDialog false with 1 file, or
            // showDialog true, keeps 79.
            var rePopInfo = 79
            if (!showDialog
                && finalSelectedFilePathList.size != 1
            ) {
                rePopInfo = 78
            }

            // If no DownloadManager is injected, nothing starts and no message is shown.
            Injector.injectFactory<DownloadManager>()?.startDownloadActivity(
                activity,
                targetDeviceId,
                ArrayList(finalSelectedFilePathList),
                rePopInfo
            )
    }

    /**
     * The display name of the last result; null before a result arrives or after a null one.
     */
    fun getSearchKey(): String? {
            return searchResult?.searchKey
    }

    /**
     * Open so subclasses can map their own categories; any unlisted code gives DEFAULT.
     */
    open fun getNavigationType(mCategory: Int): NavigationType {
        FileManagerLog.debugWithTag(TAG, "getNavigationType category:$mCategory")
        return when (mCategory) {
            1010000 -> NavigationType.REMOTE_MAC
            1001 -> NavigationType.RECYCLE_EDIT
            2054 -> NavigationType.DFM
            else -> NavigationType.DEFAULT
        }
    }

    /**
     * The hash is taken before filtering, so the pair records which filter set the list was built
     * with.
     */
    private fun buildFilterPair(): Pair<Long, List<FileItem2>> {
        return Pair(computeFilterHash(), innerFilterData())
    }

    /**
     * Sums the hash codes of the chosen descriptions, so the order of entries does not matter; no
     * filters give 0.
     */
    private fun computeFilterHash(): Long {
            var size: Long = 0
            filterMap?.values?.forEach {
                size += it.desc.hashCode()
            }
        return size
    }

    /**
     * Acts only when the current list holds remote files; otherwise the ids pass through
     * unchanged.
     */
    private fun filterSelectRemoteFile(fileIds: List<Int>): List<Int> {
        val mSelectionStateValue = selectionStateLive.value
        if (hasRemoteFile(mSelectionStateValue?.fileList)) {
            val lastSelectList = getSelectedFiles()
            val lastSelectFile = fileIds.mapNotNull {
                selectionStateLive.value?.keyMap?.get(it)
            }
            // 远程和普通不能同时选择，有远程选择远程，无远程选择本地
            val lastFilterSelect = if (lastSelectList.isEmpty()) {
                hasRemoteFile(lastSelectFile)
            } else {
                hasRemoteFile(lastSelectList)
            }
            FileManagerLog.debugWithTag(TAG, "filterSelectRemoteFile last select remote file:$lastFilterSelect")
            val newFileKeyList = arrayListOf<Int>()
            for (selectKey in fileIds) {
                val fileItem = selectionState.value?.keys?.get(selectKey)
                // Items with illegal names are dropped in both modes.
                if (EmojiUtils.hasIllegalFileNameChar(fileItem?.displayName)) {
                    FileManagerLog.debugWithTag(TAG, "filterSelectRemoteFile $fileItem is illegal name")
                    continue
                }
                if (lastFilterSelect) {
                    if (fileItem is RemoteFileBean) {
                        newFileKeyList.add(selectKey)
                    }
                    continue
                }
                if (fileItem !is RemoteFileBean) {
                    newFileKeyList.add(selectKey)
                }
            }
            FileManagerLog.info(TAG, "filterSelectRemoteFile inputKeys $fileIds, select File List: $newFileKeyList")
            return newFileKeyList
        }
        return fileIds
    }

    /**
     * Picks a base list, resets label sublists, then chains each supported filter so each one
     * works on the previous one's output.
     */
    private fun innerFilterData(): List<FileItem2> {
        FileManagerLog.debugWithTag(TAG, "innerFilterData begin category:$defaultCategory")
        // allData is used only when checkNeedReloadData allows it; otherwise the category list is
        // the base.
        val dataList: List<FileItem2> = if (checkNeedReloadData(filterMap)) {
            val allList = searchResult?.allData
            if (allList == null) {
                FileManagerLog.warnWithTag(TAG, "innerFilterData failed: allData data is null")
                return arrayListOf()
            }
            allList
        } else {
            val originList = searchResult?.mResultList
            if (originList == null) {
                FileManagerLog.warnWithTag(TAG, "innerFilterData failed: origin data is null")
                return arrayListOf()
            }
            originList
        }
        var curFileList = dataList
        dataList.forEach {
            if (it is LabelFileBean) {
                // reset label data, the filter may remove data from it.
                it.filterFileList.clear()
                it.filterFileList.addAll(it.fileList)
                FileManagerLog.verboseWithTag(TAG, "innerFilterData reset label = ${it.label.name}, size = ${it.fileList.size}, filterSize = ${it.filterFileList.size}")
            }
        }
        // With no supported filters the base list is returned as is, though labels were already
        // reset.
        val supportFilter = FilterManager.getSupportFilters(defaultCategory)
        if (supportFilter.isNullOrEmpty()) {
            FileManagerLog.debugWithTag(TAG, "innerFilterData: supportFilter is empty")
            return curFileList
        }
        // The order of supportFilter sets the chaining order; filters the user did not choose are
        // skipped.
        supportFilter.forEach { condition ->
            val newFilterItem = filterMap?.get(condition.id)
            if (newFilterItem != null) {
                val itemVisible = newFilterItem.checkVisibleInCategory(defaultCategory)
                FileManagerLog.debugWithTag(TAG, "innerFilterData: find filter [${newFilterItem.desc}]," +
                        " start filter data dataSize ${curFileList.size}" +
                        " itemVisible $itemVisible, data List ${curFileList.map { it.displayName }}")
                if (itemVisible) {
                    val filterInnerHandler = FilterHandlerFactory.getHandler(condition.id)
                    // A condition with no handler leaves the list as it was.
                    if (filterInnerHandler != null) {
                        curFileList = filterInnerHandler.filter(newFilterItem, curFileList)
                    }
                } else {
                    FileManagerLog.warnWithTag(TAG, "select an invisible item $newFilterItem, do not fileter, use original dataList")
                }
            }
        }
        return curFileList
    }

    /**
     * The map is always stored, so a later onSearchDataUpdate uses it even when filterData is
     * false and nothing is filtered now.
     */
    fun onFilterSelectUpdate(result: ArrayMap<Int, FilterItem>, filterData: Boolean) {
        FileManagerLog.info(TAG, "onFilterSelectUpdate input result $result, filterData $filterData")
        filterMap = result
        if (!filterData) {
            return
        }
        val originalSearchResult = searchResult
        if (originalSearchResult != null) {

            // Only the newest selection is filtered; the hash check at publish time also drops any
            // older pass that was not stopped.
            if (searchJob?.isActive == true) {
                searchJob?.cancel()
            }
            // GlobalScope is not tied to this model, so onCleared must cancel the job itself.
            searchJob = GlobalScope.launch {
                withContext(Dispatchers.IO) {
                    val filterPair = buildFilterPair()
                    withContext(Dispatchers.Main) {
                        // Uses the result captured at call time, so the tips item comes from the
                        // same result as the key map.
                        val originalData = originalSearchResult.mResultList
                        val newTargetList: MutableList<FileItem2> = filterPair.second as MutableList<FileItem2>

                        if (originalData.size > 0) {
                            val deepSearchTips = originalData.last()
                            if (newTargetList.isNotEmpty() &&
                                newTargetList.last() !is FileItem && deepSearchTips is FileItem
                            ) {
                                FileManagerLog.debugWithTag(
                                    TAG,
                                    "onFilterSelectUpdate: add deepSearchTips"
                                )
                                newTargetList.add(deepSearchTips)
                            }
                        }

                        if (filterPair.first == computeFilterHash()) {
                            // The selection is cleared, since ids chosen under the old filter may
                            // no longer be shown.
                            selectionState.setValue(
                                FileListState(
                                    fileList = newTargetList,
                                    stateModel = loadState,
                                    selectedList = arrayListOf(),
                                    keyMap = originalSearchResult.mResultMap,
                                    keyWord = originalSearchResult.searchKey ?: ""
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onCleared() {
        searchJob?.cancel()
        searchJob = null
    }

    /**
     * needReload defaults to false, which sets skipReload; defaultCategory defaults to category.
     * searchResult is cleared, so onSearchDataUpdate must follow before filtering has data.
     */
    fun initLoader(loadData: () -> Unit, category: Int, defaultCategory: Int = category,
                   needReload: Boolean = false) {
        this.loadData = loadData
        this.category = category
        this.defaultCategory = defaultCategory
        this.skipReload = !needReload
        this.searchResult = null
    }

    /**
     * True only when reload is allowed, category was set to Int.MIN_VALUE and a filter is chosen;
     * e.g. category 1001 gives false whatever the filters.
     */
    private fun checkNeedReloadData(filterMap: ArrayMap<Int, FilterItem>?): Boolean {
        if (skipReload) {
            return false
        }
        val categoryMeet = category == Int.MIN_VALUE
        val filterNotEmpty = !filterMap.isNullOrEmpty()
        FileManagerLog.info(
            TAG,
            "checkNeedReloadData categoryMeet $categoryMeet, filterNotEmpty $filterNotEmpty, result ${categoryMeet && filterNotEmpty}"
        )
        return categoryMeet && filterNotEmpty
    }

    /**
     * Labels, folders, groups, cards and deep-search tips are not normal files, and neither is
     * null.
     */
    fun isNormalFile(it: FileItem2?): Boolean {
        if (it == null) {
            return false
        }
        return (
            it !is LabelFileBean && it !is FolderItem && it !is GroupFileBean && it !is SearchCardItem
                && it !is FileItem
            )
    }

    /**
     * null when nothing is selected, true if any selected file is remote, false if all are local.
     */
    fun getSelectedState(): Boolean? {
        val selectList = getSelectedFiles()
        if (selectList.isEmpty()) {
            return null
        }
        return hasRemoteFile(selectList)
    }

    /**
     * True if any item is a label or a cursor item; a null list gives false.
     */
    fun hasFilterOrWrapper(list: List<FileItem2>?): Boolean {
        return list?.any {
            it is LabelFileBean || it is CursorFileItem
        } ?: false
    }

    fun hasRemoteFile(list: List<FileItem2>?): Boolean {
        return list?.any {
            it is RemoteFileBean
        } ?: false
    }

    /**
     * Open so subclasses can change the select-all target; selectAll compares it with the selected
     * count.
     */
    open fun getCanSelectCount(): Int {
        return getMaxSelectableCount()
    }

    /**
     * Gives the same number as getCanSelectCount unless a subclass overrides one of them.
     */
    open fun getSelectedCount(): Int {
        return getMaxSelectableCount()
    }

    fun getLoadState(): ListStateHolder = loadState

    fun getSelectionLiveData(): MutableLiveData<FileItem2> = selectedFile

    /**
     * A null item gives a null id, which mapNotNull callers drop.
     */
    fun toFileId(fileItem2: FileItem2?): Int? = fileItem2?.let { SearchUtil.getItemHashCode(it) }

    /** The search keys are the items' hash codes (SearchUtil.getItemHashCode), so the map is read with Int keys. */
    @Suppress("UNCHECKED_CAST")
    private fun searchKeyMap(result: GlobalSearchViewModel.GlobalSearchResult): HashMap<Int, FileItem2> =
        result.uriLoadResult.resultMap as HashMap<Int, FileItem2>

    /** The number of normal files in the list, the count that select-all compares against. */
    override fun getRealFileSize(): Int = selectionState.value?.fileList?.count { isNormalFile(it) } ?: 0

    /**
     * How many items select-all can take: with remote files selected only the remote ones with
     * legal names, with local files selected only the local normal files, else every normal file.
     */
    private fun getMaxSelectableCount(): Int {
        val files = selectionState.value?.fileList ?: return 0
        // E.g. a list of [r1 remote, l1 local, label] with r1 selected gives 1; with nothing
        // selected it gives 1 too, counting only l1.
        return when (getSelectedState()) {
            true -> files.count { it is RemoteFileBean && !EmojiUtils.hasIllegalFileNameChar(it.displayName) }
            false -> files.count { isNormalFile(it) && it !is HighLightFileItem && it !is RemoteFileBean }
            null -> getRealFileSize()
        }
    }

    /** The filters are those of the page's own category. */
    val filterCategory: Int
        get() = defaultCategory

    /** True when no selected file lies on the cloud drive, so nothing needs downloading. */
    fun isLocalFiles(files: List<FileItem2>): Boolean = files.none { it is DriveFileWrapper }

    /**
     * Tag used by every log call in this class.
     */
    companion object {
        private const val TAG = "GlobalSearchFragmentViewModel"
    }
}
