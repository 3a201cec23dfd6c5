/*
 * Backs the document category list. initLoader stores the query fields and then either registers
 * DocumentLoaderCallBack with the LoaderController or forces the existing loader to reload.
 * Because buildLoader reads those fields when it creates the DocumentLoader, they must be set
 * first. On completion, handleLoadComplete filters the rows, keeps only still-present selected
 * keys and posts a new FileListState into the inherited selectionState. selectionModeState holds
 * the list mode, where 2 is treated as selection mode and 1 as normal; toggleSelectAll,
 * exitSelectionModeIfActive and the load callback all read or change this shared state.
 */
package com.oplus.filemanager.category.document.ui

import advert.AdSwitch
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import app.callback.BaseLoader
import com.velvatra.common.MyApplication
import com.velvatra.common.controller.LoaderController
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.utils.LogUtils
import com.oplus.dropdrag.SelectionTracker
import fileinfo.ApkFileInfo
import app.filelist.BaseViewModel
import app.filelist.ContentLoader
import app.filelist.FileListState
import app.filelist.ListStateHolder
import app.filelist.SelectionViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.filelist.PathLoadResult
import app.filelist.FileItem2

/**
 * Unchecked casts are needed where the loader's result map is cast to HashMap<Int, FileItem2> when
 * posting state.
 */
@Suppress("UNCHECKED_CAST")
class DocumentViewModel : SelectionViewModel() {

    /**
     * Loader id used both to register with the controller and to build DocumentLoader; it and the
     * query fields below change only through initLoader.
     */
    var keywordLoaderId: Int = 0
        private set
    /**
     * Read by buildLoader only when the loader is first created, together with uri, tag,
     * selectedList and includeAvoidData.
     */
    var keyword: String? = null
        private set
    var uri: Uri? = null
        private set
    var tag: String? = null
        private set
    var selectedList: ArrayList<String>? = null
        private set
    /**
     * When this is true at load completion, loadingState is set to 0 and the flag is cleared.
     */
    var loadingMore: Boolean = false
    var includeAvoidData: Boolean = false
    /**
     * Starts at 1, normal mode; exitSelectionModeIfActive and handleLoadComplete treat 2 as
     * selection mode.
     */
    val selectionModeState = ListStateHolder(MutableLiveData(1))
    /**
     * Display mode: 1 gives the LIST layout and any other value gives GRID.
     */
    private var mState: Int = 1
    val loadingState: MutableLiveData<Int> = MutableLiveData()

    /** The file open in the preview pane; its row is drawn selected and a click hands it on. */
    val previewFile = MutableLiveData<FileItem2>()

    /** A list position the page scrolls to. */
    val scrollPosition = MutableLiveData<Int>()

    // Size of the file list without the entries counted by AdSwitch
    override fun getRealFileSize(): Int {
            // Entries counted by AdSwitch.getAdCount are subtracted. For example, 12 entries with
            // 2 counted give a size of 10; a missing state or list counts as 0.
            val apkCount = if (selectionState.getValue() != null && selectionState.getValue()?.fileList != null) {
                AdSwitch.getAdCount(selectionState.getValue()?.fileList)
            } else {
                0
            }
            return selectionState.getValue()?.fileList?.size?.minus(apkCount) ?: 0
    }

    override fun getSelectionLayoutType(): SelectionTracker.LAYOUT_TYPE =
        (if (mState == 1) SelectionTracker.LAYOUT_TYPE.LIST
        else SelectionTracker.LAYOUT_TYPE.GRID)

    /**
     * Does nothing until a loader has been created, because the cast result is then null.
     */
    override fun onDelayedLoad() {
        (loaderCallback.loader as DocumentLoader?)?.forceLoad()
    }

    /**
     * Selects all when the selected count differs from getRealFileSize (e.g. 3 of 10), and clears
     * when they are equal (10 of 10). Only ApkFileInfo items with a non-null id are added.
     */
    fun toggleSelectAll() {
        val local = selectionState.value
        val selectedSet = local?.selected
        if (selectedSet == null || local == null || getRealFileSize() != selectedSet.size) {
            selectionState.getValue()?.selected?.clear()
            selectionState.getValue()?.fileList?.forEach { item ->
                (item as? ApkFileInfo)?.id?.let { intValue ->
                    selectionState.getValue()?.selected?.add(intValue.toInt())
                }
            }
        } else {
            selectionState.getValue()?.selected?.clear()
        }
        // The selected set was changed in place, so the same state object is set again to notify
        // observers.
        selectionState.setValue(selectionState.getValue())
    }

    fun initLoader(controller: LoaderController, loaderId: Int, keyword: String?, uri: Uri?, tag: String?, selectedList: ArrayList<String>?, includeAvoidData: Boolean) {
        this.keywordLoaderId = loaderId
        this.keyword = keyword
        this.uri = uri
        this.tag = tag
        this.selectedList = selectedList
        this.includeAvoidData = includeAvoidData
        // On the first call the callback is registered under keywordLoaderId; on later calls the
        // existing loader is reused and forced to reload.
        if (loaderCallback.loader == null) {
            controller.initLoader(keywordLoaderId, loaderCallback)
        } else {
            onDelayedLoad()
        }
    }

    /**
     * Returns true only when mode 2 was switched back to 1, so the caller can tell whether
     * anything changed.
     */
    fun exitSelectionModeIfActive(): Boolean {
        var handledExit = false
        if (selectionModeState.getListModel().value == 2) {
            handledExit = true
            setSelectionMode(1)
        }
        return handledExit
    }

    /**
     * Only affects getSelectionLayoutType and does not trigger a reload.
     */
    fun setDisplayMode(mode: Int) {
        mState = mode
    }

    fun resetAndReload() {
        // Resets the loader's sort order to -1 before forcing a reload.
        val documentLoader = loaderCallback.loader as DocumentLoader?
        documentLoader?.setSortOrder(-1)
        onDelayedLoad()
    }

    /**
     * documentExtensions is exposed to Java as a static field and filled once, when the class is
     * loaded, with nine dotted lowercase suffixes.
     */
    companion object {
        @JvmField
        val documentExtensions: ArrayList<String> = ArrayList()

        init {
            val extensions = documentExtensions
            extensions.add(".doc")
            extensions.add(".docx")
            extensions.add(".xls")
            extensions.add(".xlsx")
            extensions.add(".ppt")
            extensions.add(".pptx")
            extensions.add(".pdf")
            extensions.add(".ofd")
            extensions.add(".txt")
        }
    }

    /**
     * Bridges BaseLoader to this view model, creating the DocumentLoader and routing its result to
     * handleLoadComplete.
     */
    class DocumentLoaderCallBack(viewModel: DocumentViewModel) : BaseLoader(viewModel, viewModel.modeChanges) {
        override fun createLoader(viewModel: BaseViewModel?): ContentLoader? {
            return buildLoader(viewModel as DocumentViewModel?)
        }

        override fun deliverLoadResult(viewModel: BaseViewModel?, result: Any?) {
            handleLoadComplete(viewModel as DocumentViewModel?, result as PathLoadResult?)
        }

        /**
         * Returns null when no view model is given; otherwise it copies the view model's current
         * query fields into a new loader.
         */
        fun buildLoader(viewModel: DocumentViewModel?): DocumentLoader? {
            return viewModel?.let {
                DocumentLoader(
                    MyApplication.getAppContext(),
                    it.uri,
                    it.tag,
                    it.keywordLoaderId,
                    it.keyword,
                    it.selectedList,
                    it.includeAvoidData
                )
            }
        }

        /**
         * Does nothing when either the result or its list is null, which leaves the previous state
         * in place.
         */
        fun handleLoadComplete(viewModel: DocumentViewModel?, result: PathLoadResult?) {
            LogUtils.d(TAG, "DocumentLoaderCallBack onLoadComplete size " + result?.resultList?.size)
            val resultList = result?.resultList
            val list: ArrayList<FileItem2>?
            if (result != null) {
                val rawList = resultList
                if (rawList != null) {
                    list = ArrayList<FileItem2>().apply {
                        for (n in rawList) {
                            val path = n.path
                            // Entries with a null path are kept; all other entries are kept only
                            // when FileDisplayHelper.shouldShow accepts the path.
                            if (path == null || FileDisplayHelper.shouldShow(path)) {
                                add(n)
                            }
                        }
                    }
                } else {
                    list = null
                }
            } else {
                list = null
            }
            if (list != null && result != null) {
                if (viewModel != null) {
                    // Marks the mode holder as initialised before the new state is posted.
                    viewModel.selectionModeState.updateInitState(true)
                    viewModel.launchSafely {
                        val selectedItems = ArrayList<Int>()
                        val selected = viewModel.selectionState.getValue()?.selected
                        if (selected != null && selected.size > 0) {
                            // The selection is copied because it is iterated on
                            // Dispatchers.Default while the live set belongs to the view model
                            // state.
                            val selectedSnapshot = ArrayList(selected)
                            withContext(Dispatchers.Default) {
                                selectedSnapshot.forEach { key ->
                                    if (result.resultMap.containsKey(key)) {
                                        selectedItems.add(key)
                                    }
                                }
                            }
                        }
                        // An empty list cannot stay in selection mode, so mode 2 is switched back
                        // to 1.
                        if (list.isEmpty()) {
                            if (viewModel.selectionModeState.getListModel().value == 2) {
                                LogUtils.d(TAG, "onLoadComplete mResultList is empty change to normal mode")
                                viewModel.selectionModeState.getListModel().value = 1
                            }
                        }
                        // The filtered list is posted together with the unfiltered result map and
                        // the surviving selection.
                        viewModel.selectionState.postValue(FileListState(list, viewModel.selectionModeState, selectedItems, result.resultMap as HashMap<Int, FileItem2>))
                        if (viewModel.loadingMore) {
                            viewModel.loadingState.setValue(0)
                            viewModel.loadingMore = false
                        }
                    }
                } else {
                    LogUtils.d(TAG, "onLoadComplete viewModel is null")
                }
            }
        }

        companion object {
            private const val TAG: String = "DocumentViewModel"
        }
    }

    private val loaderCallback: DocumentLoaderCallBack = DocumentLoaderCallBack(this)

}
