/*
 * Backs the compressed-archive category list with selection support. changeCompressType stores the
 * category and either starts a loader keyed by its hash or forces the existing loader to reload.
 * Load results reach handleLoadResult through CategoryCompressLoaderCallbacks. It filters hidden
 * paths, keeps only the old selected ids that still exist, leaves selection mode when the list is
 * empty, and posts a new FileListState. The list, selection and mode state all live in
 * selectionState and selectionModeState, which the UI observes.
 */
package com.velvatra.categorycompress.ui

import androidx.lifecycle.MutableLiveData
import fileinfo.ApkFileInfo
import app.filelist.FileItem
import app.callback.BaseLoader
import com.velvatra.common.MyApplication
import com.velvatra.common.controller.LoaderController
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.utils.LogUtils
import com.oplus.dropdrag.SelectionTracker
import app.filelist.BaseViewModel
import app.filelist.ContentLoader
import app.filelist.FileListState
import app.filelist.ListStateHolder
import app.filelist.SelectionViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.filelist.PathLoadResult

class CategoryCompressViewModel : SelectionViewModel() {

    /**
     * Read by buildLoader when the loader is created, so it must be set before the first
     * initLoader.
     */
    private var compressType = CATEGORY_ALL
    private var reloadPending = false

    // 1 is the normal mode, 2 the selection mode
    val selectionModeState: ListStateHolder =
        ListStateHolder(MutableLiveData(1))

    // 1 shows a list, any other value a grid
    private var layoutType = 1
    val loadingStatus = MutableLiveData<Int>()

    private val loaderCallbacks = CategoryCompressLoaderCallbacks(this)

    /**
     * Returns 0 while no state has been posted yet.
     */
    override fun getItemCount(): Int = selectionState.value?.fileList?.size ?: 0

    /**
     * Works as a select-all toggle. When every item is already selected it clears the selection,
     * and otherwise it replaces it with every item's id. For example, 5 files with 2 selected
     * become 5 selected, and 5 of 5 selected become none.
     */
    fun syncResultList() {
        val resultSize = selectionState.value?.fileList?.size
        val selectedSize = selectionState.value?.selectedList?.size
        if (resultSize == selectedSize) {
            selectionState.value?.selectedList?.clear()
        } else {
            selectionState.value?.selectedList?.clear()
            selectionState.value?.fileList?.forEach { it ->
                (it as ApkFileInfo).id.let {
                    selectionState.value?.selectedList?.add(it)
                }
            }
        }
        // The selected list was changed in place, so the same value is assigned again to notify
        // observers.
        selectionState.value = selectionState.value
    }

    override fun getSelectionLayoutType(): SelectionTracker.LAYOUT_TYPE {
        return if (layoutType == 1) SelectionTracker.LAYOUT_TYPE.LIST else SelectionTracker.LAYOUT_TYPE.GRID
    }

    /**
     * The first call creates the loader, and nothing happens if the controller is null. Later
     * calls only force the existing loader to reload through onDelayedLoad.
     */
    fun changeCompressType(mLoaderController: LoaderController?, compressType: String){
        this.compressType = compressType
        if (loaderCallbacks.loader == null) {
            mLoaderController?.initLoader(compressType.hashCode(), loaderCallbacks)
        } else {
            onDelayedLoad()
        }
    }

    /**
     * Returns true only when it switched from selection mode 2 back to normal mode 1, so callers
     * can tell whether anything changed.
     */
    fun resetGridModeIfNeeded(): Boolean {
        var handled = false
        if (selectionModeState.listModelRef.value == 2) {
            setSelectionMode(1)
            handled = true
        }
        return handled
    }

    fun setLayoutType(layoutType: Int) {
        this.layoutType = layoutType
    }

    /**
     * Does nothing until the loader exists or when it is not a CategoryCompressLoader.
     */
    override fun onDelayedLoad() {
        (loaderCallbacks.loader as? CategoryCompressLoader)?.forceLoad()
    }

    /**
     * Only passes the sort parameters to the loader and starts no reload here.
     */
    fun loadRange(sortType: Int,sortOrder: Int){
        (loaderCallbacks.loader as? CategoryCompressLoader)?.setSortParams(sortType, sortOrder)
    }

    /**
     * Connects BaseLoader to this view model by creating the loader and handing each result back
     * to handleLoadResult.
     */
    class CategoryCompressLoaderCallbacks(viewModel: CategoryCompressViewModel) : BaseLoader(viewModel, viewModel.modeChangesLive) {

        override fun createLoader(viewModel: BaseViewModel?): ContentLoader? {
            return buildLoader(viewModel as CategoryCompressViewModel?)
        }

        override fun deliverLoadResult(viewModel: BaseViewModel?, result: Any?) {
            handleLoadResult(viewModel as CategoryCompressViewModel?, result as PathLoadResult?)
        }

        fun buildLoader(viewModel: CategoryCompressViewModel?): CategoryCompressLoader? {
            return viewModel?.let {
                CategoryCompressLoader(
                    MyApplication.getAppContext(),
                    viewModel.compressType
                )
            }
        }

        /**
         * Returns without posting anything when data or its result list is null. Items with a null
         * path are kept, and the others must pass FileDisplayHelper.shouldShow.
         */
        fun handleLoadResult(viewModel: CategoryCompressViewModel?, data: PathLoadResult?) {
            val size = data?.resultList?.size
            LogUtils.debugWithTag(TAG, "onLoadFinished size=$size")
            val apkInfos =
                data?.resultList
                    ?.filter { item ->
                        return@filter item.path?.let {
                            FileDisplayHelper.shouldShow(it)
                        } ?: true
                    }
            if (apkInfos != null) {
                viewModel?.let {
                    val mergedResult = apkInfos
                    // This cannot be null here, because apkInfos was derived from data.
                    val loaderData = data!!

                    it.selectionModeState.updateInitState(true)

                    // The old selection is copied before it is checked on the IO dispatcher. Only
                    // ids still present in the new resultMap are kept, so if [3, 7] was selected
                    // and only id 3 remains, the result is [3].
                    it.launchSafely {
                        val selectedList = ArrayList<Int>()
                        it.selectionState.value?.selectedList?.let { list ->
                            if (list.size > 0) {
                                val oldSelectedList = ArrayList(list)
                                withContext(Dispatchers.IO) {
                                    for (item in oldSelectedList) {
                                        if (loaderData.resultMap.containsKey(item)) {
                                            selectedList.add(item)
                                        }
                                    }
                                }
                            }
                        }
                        // An empty result cannot stay in selection mode, so the mode is reset to
                        // normal.
                        if (mergedResult.isEmpty() && it.selectionModeState.listModelRef.value == 2) {
                            LogUtils.debugWithTag(
                                TAG,
                                "onLoadComplete mResultList is empty change to normal mode"
                            )
                            it.selectionModeState.listModelRef.value = 1
                        }
                        it.selectionState.postValue(
                            FileListState(mergedResult, it.selectionModeState, selectedList, loaderData.resultMap as HashMap<Int, FileItem>)
                        )
                        // A pending reload is finished by reporting loading status 0 and clearing
                        // the flag.
                        if (it.reloadPending) {
                            it.loadingStatus.value = 0
                            it.reloadPending = false
                        }
                    }
                }?: LogUtils.debugWithTag(TAG, "onLoadComplete viewModel is null")
            }
        }
    }

    companion object {
        const val CATEGORY_ALL = "all"
        private const val TAG = "CategoryCompressViewModel"
        val archiveExtensions = arrayListOf<String>(".rar", ".zip", ".jar", ".7z")

    }
}
