/*
 * Drives the APK category list. init stores the uri, path, position and hidden flag, then either
 * hands ApkLoaderFactory to the LoaderController or, when a loader already exists, forces it to
 * reload. The factory builds an ApkLoader from those stored values. When results arrive it filters
 * them through FileDisplayHelper and stores them as selectedItems. A coroutine then keeps only the
 * still-present selected ids, falls back from mode 2 to 1 on an empty list, and posts a new
 * FileListState that the selection helpers read.
 */
package com.oplus.filemanager.category.apk.ui

import android.net.Uri
import androidx.lifecycle.MutableLiveData
import app.callback.BaseLoader
import app.filelist.BaseViewModel
import app.filelist.ContentLoader
import app.filelist.FileItem2
import app.filelist.FileListState
import app.filelist.ListStateHolder
import app.filelist.SelectionViewModel
import com.velvatra.common.MyApplication
import com.velvatra.common.controller.LoaderController
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.utils.LogUtils
import com.oplus.dropdrag.SelectionTracker
import app.filelist.PathLoadResult
import advert.AdSwitch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import fileinfo.ApkFileInfo

class ApkViewModel : SelectionViewModel() {
    /**
     * Set from outside; when true, the next delivered result sets stateLiveData to 0 and clears
     * this flag.
     */
    var needsModeReset: Boolean = false
    /**
     * List mode holder that starts at 1; the value 2 is what exitSelectMode and deliverLoadResult
     * test for.
     */
    private val modeState = ListStateHolder(MutableLiveData(1))
    private var fileUri: Uri? = null
    private var dirPath: String? = null
    private var includeHidden = false
    private var position = 0
    /**
     * Holds the whole filtered result list from the last load, not just the user's choice;
     * toggleSelectAll and selectedCount read it.
     */
    private var selectedItems: List<ApkFileInfo>? = null
    private var layoutType: Int = 1
    val stateLiveData: MutableLiveData<Int> = MutableLiveData<Int>()
    /** The file last opened from the list (shown in the preview pane; its row is drawn selected). */
    val currentFile = MutableLiveData<FileItem2>()
    private val loaderFactory: ApkLoaderFactory = ApkLoaderFactory(this)

    fun getModeState(): ListStateHolder = modeState

    fun getFileUri(): Uri? = fileUri

    fun getDirPath(): String? = dirPath

    fun isIncludeHidden(): Boolean = includeHidden

    fun getPosition(): Int = position
    fun getSelectedItems(): List<ApkFileInfo>? = selectedItems
    fun setSelectedItems(list: List<ApkFileInfo>?) {
        selectedItems = list
    }

    fun setLayoutType(type: Int) {
        layoutType = type
    }

    /**
     * Total list size minus the entries AdSwitch.getAdCount reports; for example, 12 files with 2
     * counted gives 10, and a missing state or list gives 0.
     */
    override fun getRealFileSize(): Int {
        val size: Int
        if (selectionState.getValue() != null && selectionState.getValue()!!.fileList != null) {
            size = AdSwitch.getAdCount(
                selectionState.getValue()?.fileList
            )
        } else {
            size = 0
        }
        // entries counted by AdSwitch are left out of the selectable total
        val files = selectionState.getValue()?.fileList
        return if (files != null) files.size - size else 0
    }

    override fun getSelectionLayoutType(): SelectionTracker.LAYOUT_TYPE =
        if (layoutType == 1) SelectionTracker.LAYOUT_TYPE.LIST else SelectionTracker.LAYOUT_TYPE.GRID

    /**
     * Reloads through the existing loader; does nothing before the factory has created one.
     */
    override fun onDelayedLoad() {
        (loaderFactory.loader as ApkLoader?)?.forceLoad()
    }

    fun toggleSelectAll() {
        // when everything is already selected the selection is cleared, otherwise all items get selected
        if (selectionState.getValue() == null ||
            selectionState.getValue()!!.selectedList == null ||
            getRealFileSize() != selectionState.getValue()!!.selectedList!!.size
        ) {
            // Rebuilds the selection from scratch using the id of every loaded item, skipping
            // items whose id is null.
            if (selectionState.getValue() != null && selectionState.getValue()!!.selectedList != null) {
                selectionState.getValue()!!.selectedList!!.clear()
            }
            if (selectedItems != null) {
                for (fileWrapper in selectedItems!!) {
                    val mediaId: Int? = fileWrapper.id
                    if (mediaId != null && selectionState.getValue() != null && selectionState.getValue()!!.selectedList != null) {
                        selectionState.getValue()!!.selectedList!!.add(mediaId.toInt())
                    }
                }
            }
            // Re-setting the same state object notifies observers of the in-place list change.
            selectionState.setValue(selectionState.getValue())
            return
        }
        if (selectionState.getValue() != null && selectionState.getValue()!!.selectedList != null) {
            selectionState.getValue()!!.selectedList!!.clear()
        }
        selectionState.setValue(selectionState.getValue())
    }

    /**
     * Counts the loaded items, not the selected ids, so it is 0 before the first load.
     */
    val selectedCount: Int
        get() {
            return if (selectedItems != null) {
                selectedItems!!.size
            } else {
                0
            }
        }

    /**
     * Returns true only when the holder is at 2, after switching selection mode back to 1;
     * otherwise it changes nothing.
     */
    fun exitSelectMode(): Boolean {
        if (modeState == null || modeState.getListModel().getValue() == null || modeState.getListModel()
                .getValue() as Int != 2
        ) {
            return false
        }
        setSelectionMode(1)
        return true
    }

    /**
     * The fields must be set first, because the factory reads them through the getters when it
     * creates the loader.
     */
    fun init(baseViewCallBack: LoaderController?, uri: Uri?, path: String?, pos: Int, hidden: Boolean) {
        position = pos
        includeHidden = hidden
        fileUri = uri
        dirPath = path
        // While no loader exists, the factory is handed to the controller for this position;
        // otherwise the existing loader reloads with the new values.
        if (loaderFactory.loader == null) {
            if (baseViewCallBack != null) {
                baseViewCallBack.initLoader(pos, loaderFactory)
            }
        } else {
            onDelayedLoad()
        }
    }

    /**
     * Passes the sort settings to the current loader; they are ignored if no loader exists yet.
     */
    fun updateItemRange(sortType: Int, sortDesc: Int) {
        (loaderFactory.loader as ApkLoader?)?.setSort(sortType, sortDesc)
    }

    class ApkLoaderFactory(viewModel: ApkViewModel) :
        BaseLoader(viewModel, viewModel.modeChangesLive) {

        /**
         * Returns null unless the view model is an ApkViewModel.
         */
        override fun createLoader(viewModel: BaseViewModel?): ContentLoader? {
            val viewModel = viewModel as? ApkViewModel
            return if (viewModel == null) null else ApkLoader(
                MyApplication.getContext(),
                viewModel.getFileUri(),
                viewModel.getDirPath(),
                viewModel.getPosition(),
                viewModel.isIncludeHidden()
            )
        }

        /**
         * A result that is not a PathLoadResult, or that has a null list, produces no update.
         */
        override fun deliverLoadResult(viewModel: BaseViewModel?, data: Any?) {
            val viewModel = viewModel as? ApkViewModel
            val data = data as? PathLoadResult
            @Suppress("UNCHECKED_CAST")
            val apkFileInfos = data?.resultList as List<ApkFileInfo>?
            LogUtils.debugWithTag("ApkViewModel", "onLoadFinished in apkLoader, size=" + apkFileInfos?.size)
            val list: ArrayList<ApkFileInfo>?
            if (apkFileInfos != null) {
                list = ArrayList()
                for (fileWrapper in apkFileInfos) {
                    val filePath = fileWrapper.filePath
                    // Entries with no path are kept; all others are kept only when
                    // FileDisplayHelper.shouldShow accepts the path.
                    if (filePath == null || FileDisplayHelper.shouldShow(filePath)) {
                        list.add(fileWrapper)
                    }
                }
            } else {
                list = null
            }
            if (list != null) {
                if (viewModel != null) {
                    viewModel.setSelectedItems(list)
                    viewModel.getModeState().updateInitState(true)
                    viewModel.launchSafely {
                        // keep only the selected ids that are still present in the new result
                        val avoidSelectedList = ArrayList<Int>()
                        val selectedList = viewModel.selectionState.value?.selectedList?.toList()
                        // The id check runs on Dispatchers.Default; for example, selected ids 3
                        // and 7 with only 7 in resultMap leaves just 7.
                        if (selectedList != null && selectedList.size > 0) {
                            withContext(Dispatchers.Default) {
                                for (id in selectedList) {
                                    if (data!!.resultMap.containsKey(id)) {
                                        avoidSelectedList.add(id)
                                    }
                                }
                            }
                        }
                        // An empty result while in mode 2 drops the holder back to 1.
                        if (list.isEmpty() && viewModel.getModeState().getListModel()
                                .getValue() != null && (viewModel.getModeState().getListModel()
                                .getValue() as Int) == 2
                        ) {
                            LogUtils.debugWithTag(
                                "ApkViewModel",
                                "onLoadComplete mResultList is empty change to normal mode"
                            )
                            viewModel.getModeState().getListModel()
                                .setValue(1)
                        }
                        // postValue delivers the state asynchronously, unlike the setValue calls
                        // elsewhere in this class.
                        viewModel.selectionState.postValue(
                            FileListState(
                                list,
                                viewModel.getModeState(),
                                avoidSelectedList,
                                @Suppress("UNCHECKED_CAST")
                                (data!!.resultMap as HashMap<Int, FileItem2>)
                            )
                        )
                        // The reset happens only after a result is posted, and only once per
                        // request.
                        if (viewModel.needsModeReset) {
                            viewModel.stateLiveData.setValue(0)
                            viewModel.needsModeReset = false
                        }
                    }
                } else {
                    LogUtils.debugWithTag("ApkViewModel", "onLoadComplete viewModel is null")
                }
            }
        }
    }

    companion object
}
