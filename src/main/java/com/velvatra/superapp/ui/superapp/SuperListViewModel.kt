/*
 * Holds the state of one file-list page that a SuperLoader fills. setup stores the page index,
 * paths and flags, then either starts a loader through the LoaderController or forces the existing
 * loader to reload. Results come back through SuperLoaderCallbacks.deliverLoadResult. It keeps
 * only the previously selected keys that the new resultMap still contains, then posts a new
 * FileListState to selectionStateLive. refreshResults builds selection keys as hash codes of
 * lowercased display names. selectionHolder switches between normal mode 1 and selection mode 2,
 * and an empty result while in mode 2 forces mode 1.
 */
package com.velvatra.superapp.ui.superapp

import androidx.lifecycle.MutableLiveData
import app.callback.BaseLoader
import app.filelist.BaseViewModel
import app.filelist.ContentLoader
import app.filelist.FileItem2
import com.velvatra.common.MyApplication
import com.velvatra.common.controller.LoaderController
import com.velvatra.common.utils.FileManagerLog
import com.oplus.dropdrag.SelectionTracker
import app.filelist.FileListState
import app.filelist.ListStateHolder
import app.filelist.PathLoadResult
import app.filelist.SelectionViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

class SuperListViewModel : SelectionViewModel() {
    private var pageIndex = 0
    private var paths: Array<String>? = null
    private var flags = 0

    /**
     * When true, the next delivered result sets the scroll position to 0 and clears this flag.
     */
    private var resetRequested = false
    // List model: 1 is normal mode, 2 is selection mode
    private val selectionHolder = ListStateHolder(MutableLiveData(1))
    private val scrollPosition = MutableLiveData<Int>()

    // 1 shows a list, any other value a grid
    private var layoutType: Int = 2

    /**
     * setup checks this object's loader to choose between starting and reloading; the reload
     * methods below do nothing while the loader is null.
     */
    private val loaderCallbacks = SuperLoaderCallbacks(this)

    override fun getSelectionLayoutType(): SelectionTracker.LAYOUT_TYPE {
        return if (layoutType == 1) {
            SelectionTracker.LAYOUT_TYPE.LIST
        } else {
            SelectionTracker.LAYOUT_TYPE.GRID
        }
    }

    override fun getRealFileSize(): Int {
        return selectionStateLive.value?.fileList?.size ?: 0
    }

    override fun onDelayedLoad() {
        (loaderCallbacks.loader as SuperLoader?)?.forceLoad()
    }

    /**
     * Toggles select-all on the live state and must run on the main thread, because it uses
     * setValue. When the selected count equals the file count, it clears the selection; this
     * includes 0 of 0, and both counts being null. Otherwise it refills the set with one hash per
     * file that has a non-empty name. For example, 3 of 5 selected selects every named file, while
     * 5 of 5 clears the set. Setting the same state object again notifies observers, because the
     * set was changed in place.
     */
    fun refreshResults() {
        val fileCount = selectionStateLive.value?.fileList?.size
        val checkCount = selectionStateLive.value?.selected?.size
        if (fileCount == checkCount) {
            //Cancel All
            selectionStateLive.value?.selected?.clear()
            selectionStateLive.setValue(selectionStateLive.value)
        } else {
            //Select All
            selectionStateLive.value?.selected?.clear()
            selectionStateLive.value?.fileList?.forEach {
                val name = it.displayName
                if (name.isNullOrEmpty()) return@forEach
                selectionStateLive.value?.selected?.add(name.lowercase(Locale.getDefault()).hashCode())
            }
            selectionStateLive.setValue(selectionStateLive.value)
        }
    }

    fun getFlags(): Int {
        return flags
    }

    fun getSelectionHolder(): ListStateHolder {
        return selectionHolder
    }

    fun isResetRequested(): Boolean {
        return resetRequested
    }

    fun setLayoutType(layoutType: Int) {
        this.layoutType = layoutType
    }

    fun setResetRequested(resetRequest: Boolean) {
        resetRequested = resetRequest
    }

    fun getPaths(): Array<String>? {
        return paths
    }

    fun getScrollPosition(): MutableLiveData<Int> {
        return scrollPosition
    }

    fun setPageIndex(index: Int) {
        this.pageIndex = index
    }

    fun getPageIndex(): Int {
        return pageIndex
    }

    /**
     * The id is both the page index and the loader id. The fields are stored before initLoader
     * because createLoader reads them back through the getters.
     */
    fun setup(loaderController: LoaderController?, id: Int, pathArray: Array<String>?, flags: Int) {
        pageIndex = id
        paths = pathArray
        this.flags = flags
        if (loaderCallbacks.loader == null) {
            loaderController?.initLoader(id, loaderCallbacks)
        } else {
            onDelayedLoad()
        }
    }

    /**
     * Returns true only when the list was in selection mode 2 and has now been set to normal mode
     * 1.
     */
    fun exitSelectionMode(): Boolean {
        if (selectionHolder.getListModel().value == 2) {
            setSelectionMode(1)
            return true
        }
        return false
    }

    fun resetToNormalMode() {
        setSelectionMode(1)
    }

    fun reloadRange(start: Int, length: Int) {
        (loaderCallbacks.loader as SuperLoader?)?.setSortParams(start, length)
    }

    fun forceReload() {
        (loaderCallbacks.loader as SuperLoader?)?.forceLoad()
    }

    /**
     * A null array leaves the loader's paths as they were; the paths field of this view model is
     * not changed here.
     */
    fun updatePaths(ss: Array<String>?) {
        val loader = loaderCallbacks.loader as SuperLoader?
        ss?.let { loader?.setPaths(it) }
    }

    class SuperLoaderCallbacks(viewModel: SuperListViewModel) : BaseLoader(viewModel, viewModel.modeChanges) {
        /**
         * Builds the loader from the page index, the flags and the paths, using an empty array
         * when the paths are null. Any other view model type gets no loader.
         */
        override fun createLoader(viewModel: BaseViewModel?): ContentLoader? {
            return if (viewModel is SuperListViewModel) {
                SuperLoader(
                    MyApplication.getAppContext(),
                    viewModel.getPageIndex(),
                    viewModel.getPaths() ?: emptyArray(),
                    viewModel.getFlags()
                )
            } else {
                null
            }
        }

        /**
         * After logging the size, it drops data that is not a PathLoadResult. Otherwise it sets
         * initState and rebuilds the selection in a coroutine. For example, selected keys {a, b}
         * against resultMap keys {b, c} leave {b}, so selections of files that are gone are
         * dropped.
         */
        override fun deliverLoadResult(model: BaseViewModel?, data: Any?) {
            val viewModel = model as? SuperListViewModel
            val result = data as? PathLoadResult
            val fileCount = result?.resultList?.size
            FileManagerLog.debugWithTag(TAG, "SuperListViewModel onLoadFinished size$fileCount")
            result ?: return
            if (viewModel != null) {
                viewModel.getSelectionHolder().initState = true
                viewModel.launchSafely {
                    val trackerFiles = ArrayList<Int>()
                    if (viewModel.selectionStateLive.value?.selected?.isNotEmpty() == true) {
                        // The filter runs over a copy, so the loop on the IO dispatcher does not
                        // iterate the set that refreshResults changes in place.
                        val selectedSnapshot = ArrayList(viewModel.selectionStateLive.value!!.selected)
                        withContext(Dispatchers.IO) {
                            selectedSnapshot.forEach {
                                if (result.resultMap.containsKey(it)) {
                                    trackerFiles.add(it)
                                }
                            }
                        }
                    }
                    // 如果返回空的fileList，但是是多选模式，返回到普通模式
                    if (result.resultList.isEmpty() && viewModel.getSelectionHolder().getListModel().value == 2) {
                        FileManagerLog.debugWithTag(
                            TAG,
                            "onLoadComplete mResultList is empty change to normal mode"
                        )
                        viewModel.getSelectionHolder().getListModel().value = 1
                    }
                    // Replaces the whole state object with the new list, the filtered selection
                    // and the result map, instead of changing the old state.
                    viewModel.selectionStateLive.postValue(
                        FileListState(
                            result.resultList,
                            viewModel.getSelectionHolder(),
                            trackerFiles,
                            (result.resultMap as HashMap<Int, FileItem2>)
                        )
                    )
                    // The reset flag is used once, on the first result delivered after it was set.
                    if (viewModel.isResetRequested()) {
                        viewModel.getScrollPosition().value = 0
                        viewModel.setResetRequested(false)
                    }
                }
            } else {
               FileManagerLog.debugWithTag(TAG, "onLoadComplete viewModel is null")
            }
        }
    }

    companion object {
        private const val TAG = "SuperListViewModel"
    }
}
