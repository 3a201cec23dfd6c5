/*
 * Holds the query settings for an audio or video category screen, builds a CategoryAudioLoader
 * from them through LoaderCallbacks, and turns each load result into a FileListState on
 * selectionState. initLoader must store fileType, uri, baseSelection and needFilter before the
 * loader is created, because createLoader reads them. On delivery, earlier selections are kept
 * only if they are still present. For fileType 4 a footer item of type 104 is appended, and a
 * pending reset is signalled. The grid or list layout is saved per fileType in FileManagerConfig.
 */
package com.oplus.filemanager.category.audiovideo.ui

import advert.AdSwitch
import android.content.Context
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import app.filelist.BaseViewModel
import app.filelist.CursorFileItem
import app.filelist.FileItem2
import app.filelist.FileListState
import app.filelist.ListStateHolder
import app.filelist.SelectionViewModel
import app.callback.BaseLoader
import com.velvatra.common.MyApplication
import com.velvatra.common.controller.LoaderController
import com.velvatra.common.utils.FileManagerConfig
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.StatisticsUtils
import com.oplus.dropdrag.SelectionTracker
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.filelist.PathLoadResult
import fileinfo.VideoInfo

class CategoryAudioViewModel : SelectionViewModel() {

    /**
     * The list model starts at 1; deliverLoadResult puts it back to 1 when a load returns nothing
     * while it is 2.
     */
    private val selectionState2 = ListStateHolder(MutableLiveData<Int>(1))
    private val resetLiveData = MutableLiveData<Int>()
    private var fileType: Int = -1
    private var baseSelection: String? = null
    private var uri: Uri? = null
    private var resetAfterLoad: Boolean = false
    private var needFilter = false

    /**
     * Lazy, so the key uses whatever fileType holds on first access. Example: fileType 4 with no
     * saved value gives 2, while a saved 1 gives 1.
     */
    private val layoutModeLiveData: MutableLiveData<Int> by lazy {
        val scanModel = FileManagerConfig.getInt(SCAN_MODE_KEY + fileType, 0)
        MutableLiveData(if (scanModel == 0) {
            if (fileType == 4) 2 else 1
        } else {
            scanModel
        })
    }

    /**
     * Built once, so every load goes through the same callbacks object and its loader.
     */
    private val loaderCallbacks = LoaderCallbacks(this)

    /**
     * Counts the real items: ad items counted by AdSwitch are subtracted, and so is a trailing
     * footer of type 104. Example: 21 items, the last one a footer and 2 ads gives 18.
     */
    override fun getRealFileSize(): Int {
            var selectedSize = 0
            if (selectionState.value?.fileList != null) {
                selectedSize = AdSwitch.getAdCount(selectionState.value?.fileList)
            }
            selectionState.value?.fileList?.let {
                if (it.isNotEmpty()) {
                    val videoInfo = (it.last() as VideoInfo)
                    if (videoInfo.getType() == 104) {
                        FileManagerLog.debugWithTag("CategoryAudioFragmentViewModel", "getRealFileSize ${it.size - 1 - selectedSize}")
                        return it.size - 1 - selectedSize
                    }
                }
                FileManagerLog.debugWithTag("CategoryAudioFragmentViewModel", "getRealFileSize ${it.size - selectedSize}")
                return it.size - selectedSize
            }
            return 0
    }

    override fun getSelectionLayoutType(): SelectionTracker.LAYOUT_TYPE {
        return if (layoutModeLiveData.value == 2) {
            SelectionTracker.LAYOUT_TYPE.GRID
        } else {
            SelectionTracker.LAYOUT_TYPE.LIST
        }
    }

    class LoaderCallbacks(viewModel: CategoryAudioViewModel) : BaseLoader(viewModel, viewModel.modeChangesLive) {

        /**
         * Weak, so the callbacks do not keep the ViewModel reachable; createLoader returns null
         * once it is gone.
         */
        private var viewModelRef = WeakReference(viewModel)

        override fun createLoader(viewModel: BaseViewModel?): CategoryAudioLoader? {
            return viewModelRef.get()?.let {
                CategoryAudioLoader(
                    MyApplication.getContext(),
                    it.uri,
                    it.baseSelection,
                    it.fileType,
                    it.needFilter)
            }
        }

        override fun deliverLoadResult(viewModel: BaseViewModel?, data: Any?) {
            val viewModel = viewModel as? CategoryAudioViewModel
            val data = data as? PathLoadResult

            FileManagerLog.debugWithTag(TAG, "CategoryAudioFragmentViewModel onLoadFinished size" + data?.resultList?.size)
            if (data != null) {
                if (viewModel == null) {
                    FileManagerLog.debugWithTag(TAG, "onLoadComplete viewModel is null")
                } else {
                    viewModel.getSelectionState2().updateInitState(true)
                    // The result is processed in a coroutine, and the check of old selections runs
                    // on Dispatchers.IO.
                    viewModel.launchSafely {
                        val items = viewModel.selectionState
                        val newSelectedList = ArrayList<Int>()
                        // Keeps only previously selected ids that are still keys in the new
                        // resultMap, so deleted items drop out of the selection.
                        if ((items.value?.selectedList?.size ?: 0) > 0) {
                            val oldSelectedList = items.value?.selectedList?.toList()
                            withContext(Dispatchers.IO) {
                                oldSelectedList?.forEach {
                                    if (data.resultMap.containsKey(it)) {
                                        newSelectedList.add(it)
                                    }
                                }
                            }
                        }
                        // An empty result cannot stay in list model 2, so it is switched back to
                        // 1.
                        if (data.resultList.isEmpty() && viewModel.getSelectionState2().getListModel().value == 2) {
                            FileManagerLog.debugWithTag(TAG, "onLoadComplete mResultList is empty change to normal mode")
                            viewModel.getSelectionState2().getListModel().value = 1
                        }
                        if (viewModel.fileType == 4) {
                            if (viewModel.getLayoutMode().value == 2 && data.resultList.isNotEmpty()) {
                                val foot = VideoInfo()
                                foot.setType(104)
                                (data.resultList as MutableList<FileItem2>).add(foot)
                                FileManagerLog.debugWithTag(TAG, "onLoadComplete add foot")
                            }
                        }

                        // This block adds a footer for fileType 4 in any layout, but only if the
                        // last item is not already type 104. After the grid-mode block above has
                        // run, it adds nothing.
                        if (viewModel.fileType == 4 && data.resultList.isNotEmpty()) {
                            if ((data.resultList.last() as VideoInfo).getType() != 104) {
                                val foot = VideoInfo()
                                foot.setType(104)
                                (data.resultList as MutableList<FileItem2>).add(foot)
                                FileManagerLog.debugWithTag(TAG, "checkFootDataAdded add foot")
                            }
                        }
                        // postValue is used because this runs inside a coroutine and may be off
                        // the main thread.
                        @Suppress("UNCHECKED_CAST")
                        viewModel.selectionState.postValue(FileListState(data.resultList, viewModel.getSelectionState2(), newSelectedList, data.resultMap as HashMap<Int, FileItem2>, ""))

                        // A one-shot flag: it fires resetLiveData once after a load, then clears
                        // itself.
                        if (viewModel.resetAfterLoad) {
                            viewModel.resetLiveData.postValue(0)
                            viewModel.resetAfterLoad = false
                        }
                    }
                }
            }
        }
    }

    /**
     * Reloads through the existing loader with its current settings; it does nothing if no loader
     * exists yet.
     */
    override fun onDelayedLoad() {
        (loaderCallbacks.loader as CategoryAudioLoader?)?.forceLoad()
    }

    /**
     * The statistics value is "0" when leaving mode 1 and "1" otherwise. The mode then flips
     * between 1 and 2, with any other value becoming 1, and the new value is saved under
     * SCAN_MODE_KEY plus fileType.
     */
    fun toggleLayoutMode(context: Context) {
        if (fileType == 2) {
            if (layoutModeLiveData.value == 1) {
                StatisticsUtils.statisticsMapEvent(context, "audio_switch",
                        (hashMapOf("audio_switch" to "0")))
            } else {
                StatisticsUtils.statisticsMapEvent(context, "audio_switch",
                        (hashMapOf("audio_switch" to "1")))
            }
        } else {
            if (layoutModeLiveData.value == 1) {
                StatisticsUtils.statisticsMapEvent(context, "video_switch",
                        (hashMapOf("video_switch" to "0")))
            } else {
                StatisticsUtils.statisticsMapEvent(context, "video_switch",
                        (hashMapOf("video_switch" to "1")))
            }
        }
        if (layoutModeLiveData.value == 1) {
            layoutModeLiveData.value = 2
        } else {
            layoutModeLiveData.value = 1
        }
        layoutModeLiveData.value?.let {
            FileManagerConfig.putInt(SCAN_MODE_KEY + fileType, it)
        }
    }

    fun toggleSelectAll() {
        // If every real item is already selected, clear the selection. Otherwise select the row
        // ids of items whose getType() is null, which leaves out footers. Assigning the value back
        // to itself notifies observers of the change made in place.
        if (selectionState.value?.selectedList != null && getRealFileSize() == selectionState.value?.selectedList?.size) {
            selectionState.value?.selectedList?.clear()
            selectionState.value = selectionState.value
        } else {
            selectionState.value?.selectedList?.clear()
            selectionState.value?.fileList?.filter { (it as VideoInfo).getType() == null && it.getRowId() != null }?.forEach {
                selectionState.value?.selectedList?.add((it as CursorFileItem).getRowId() ?: 0)
            }
            selectionState.value = selectionState.value
        }
    }

    fun getLayoutMode() = layoutModeLiveData

    fun getFileType(): Int {
        return fileType
    }

    fun isNeedFilter(): Boolean {
        return needFilter
    }

    fun getSelectionState2(): ListStateHolder {
        return selectionState2
    }

    fun isResetAfterLoad(): Boolean {
        return resetAfterLoad
    }

    fun getResetLiveData(): MutableLiveData<Int> {
        return resetLiveData
    }

    fun getBaseSelection(): String? {
        return baseSelection
    }

    fun getUri(): Uri? {
        return uri
    }

    fun initLoader(
        loaderController: LoaderController?,
        uri: Uri?,
        baseSelection: String?,
        fileType: Int,
        needFilter: Boolean
    ) {
        // The fields are set first so that createLoader reads these values; an existing loader was
        // built with its own values and is only force-loaded.
        this.fileType = fileType
        this.needFilter = needFilter
        this.uri = uri
        this.baseSelection = baseSelection
        if (loaderCallbacks.loader == null) {
            loaderController?.initLoader(
                10, loaderCallbacks)
        } else {
            onDelayedLoad()
        }
    }

    /**
     * Switches the list model from 2 back to 1; returns whether it was 2.
     */
    fun exitGridModeIfNeeded(): Boolean {
        if (selectionState2.getListModel().value == 2) {
            setSelectionMode(1)
            return true
        }
        return false
    }

    fun setFileType(fileType: Int) {
        this.fileType = fileType
    }

    fun setResetAfterLoad(reset: Boolean) {
        resetAfterLoad = reset
    }

    /**
     * Changes the sort settings only; callers must trigger a load for the new order to show.
     */
    fun changeLoaderSort(type: Int, state: Int) {
        (loaderCallbacks.loader as CategoryAudioLoader?)?.changeSortWithState(
            type,
            state
        )
    }

    /**
     * Restores the saved sort mode and direction, then reloads at once.
     */
    fun resetSortAndReload() {
        (loaderCallbacks.loader as CategoryAudioLoader?)?.changeSortType(
            -1
        )
        onDelayedLoad()
    }

    companion object {
        /**
         * The key is suffixed with fileType, for example "audio_scan_mode4", so each category
         * keeps its own layout.
         */
        const val SCAN_MODE_KEY = "audio_scan_mode"
        private const val TAG = "CategoryAudioFragmentViewModel"
    }
}
