/*
 * Lets the user pick files from a list and hands the chosen paths to an encryption screen.
 * FilePickerLoaderCallbacks builds a FilePickerLoader from the index recorded by initLoader. When
 * a load finishes, it posts a new FileListState into selectionState that keeps only the old
 * selections still present in the result. rebuildSelection toggles between selecting every item
 * and selecting none. onClickEncryption copies the selected paths into SafeFileUtils' cache and
 * closes the activity with RESULT_OK.
 */
package com.oplus.filemanager.filechoose.ui.filepicker

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import app.callback.BaseLoader
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.controller.LoaderController
import com.velvatra.common.helper.FileWrapper
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.SafeFileUtils
import com.oplus.dropdrag.SelectionTracker
import com.oplus.encrypt.EncryptActivity
import ui.filepicker.FilePickerFactory
import app.filelist.ContentLoader
import app.filelist.FileListState
import app.filelist.ListStateHolder
import app.filelist.SelectionViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.filelist.BaseViewModel
import app.filelist.FileItem
import app.filelist.PathLoadResult
import fileinfo.ApkFileInfo

class FilePickerViewModel : SelectionViewModel() {

    /**
     * Recorded only on the first initLoader call; until then it is null, so createLoaderFor
     * returns null and no loader is built.
     */
    var selectedIndex: Int? = null
        private set

    val loadingState = ListStateHolder(MutableLiveData(2))

    val loaderCallbacks = FilePickerLoaderCallbacks(this)

    /**
     * Falls back to zero when there is no state or no file list yet.
     */
    fun getSelectableCount(): Int = selectionState.value?.fileList?.size ?: 0

    override fun getSelectionLayoutType() = SelectionTracker.LAYOUT_TYPE.LIST

    /**
     * Does nothing while no loader exists, because the safe-call skips forceLoad.
     */
    override fun onDelayedLoad() {
        (loaderCallbacks.loader as FilePickerLoader?)?.forceLoad()
    }

    /**
     * Acts as a select-all toggle: when every item is already selected it clears the selection,
     * otherwise it selects all items.
     */
    fun rebuildSelection() {
        // For example, 5 files with 5 selected clears to none, and 5 files with 3 selected selects
        // all. If both lists are null the sizes compare equal and the clear is a no-op.
        if (selectionState.value?.fileList?.size == selectionState.value?.selectedList?.size) {
            selectionState.value?.selectedList?.clear()
            selectionState.value = selectionState.value
        } else {
            selectionState.value?.selectedList?.clear()
            // Only ApkFileInfo items with a non-null id are added, so other item types never
            // become selected here.
            selectionState.value?.fileList?.forEach {
                (it as? ApkFileInfo)?.id?.let { fileIndex ->
                    selectionState.value?.selectedList?.add(fileIndex)
                }
            }
            // The list was changed in place, so the same value is assigned again to notify
            // observers.
            selectionState.value = selectionState.value
        }
    }

    /**
     * Only the first call stores the index and registers the loader. Later calls reuse the
     * existing loader and ignore the new index.
     */
    fun initLoader(loaderController: LoaderController?, index: Int) {
        if (loaderCallbacks.loader == null) {
            selectedIndex = index
            loaderController?.initLoader(FILE_PICKER_LOADER_ID, loaderCallbacks)
        } else {
            onDelayedLoad()
        }
    }

    /**
     * Only an EncryptActivity gets the paths and a result; any other activity is just logged.
     */
    fun onClickEncryption(mActivity: BaseVMActivity) {
        (mActivity as? EncryptActivity)?.let {
            launchSafely {
                // The cache is cleared first so it holds exactly the current selection, one
                // FileWrapper per selected path.
                SafeFileUtils.clearCache()
                val wrappers = ArrayList<FileWrapper>()
                for (item in getSelectedFiles()) {
                    wrappers.add(FileWrapper(item.path))
                }
                SafeFileUtils.setCache(wrappers)
            }
            // The result and finish are issued right after the cache work is handed to
            // launchSafely.
            mActivity.run {
                setResult(Activity.RESULT_OK)
                finish()
            }
            FileManagerLog.debugWithTag(TAG, "onClickEncryption")
        } ?: let {
            FileManagerLog.debugWithTag(TAG, "onClickEncryption not EncryptActivity")

        }
    }

    /**
     * Connects the loader framework to this view model by casting the generic view model and
     * result to the picker-specific types.
     */
    class FilePickerLoaderCallbacks(viewModel: FilePickerViewModel) :
        BaseLoader(viewModel, viewModel.modeChangesLive) {
        override fun createLoader(viewModel: BaseViewModel?): ContentLoader? {
            return createLoaderFor(viewModel as? FilePickerViewModel)
        }

        override fun deliverLoadResult(viewModel: BaseViewModel?, data: Any?) {
            onLoadFinished(viewModel as? FilePickerViewModel, data as? PathLoadResult)
        }

        /**
         * Returns null when the model is null or initLoader has not yet set selectedIndex.
         */
        fun createLoaderFor(model: FilePickerViewModel?): FilePickerLoader? {
            return model?.selectedIndex?.let {
                FilePickerFactory.createLoader(it)
            }
        }

        fun onLoadFinished(
            model: FilePickerViewModel?,
            data: PathLoadResult?
        ) {
            FileManagerLog.debugWithTag(
                TAG,
                "FileSelectionFragmentViewModel onLoadFinished size${data?.resultList?.size}"
            )
            // A null model or result leaves the state unchanged, apart from the log line.
            if (model != null && data != null) {
                model.loadingState.updateInitState(true)
                model.launchSafely {
                    val selectedList = ArrayList<Int>()
                    model.selectionState.value?.selectedList?.let {
                        if (it.size > 0) {
                            // Works on a copy so the IO-thread scan does not iterate the live
                            // selection list.
                            val oldSelectedList = ArrayList(it)
                            withContext(Dispatchers.IO) {
                                // Drops selections missing from the new result. For example, old
                                // [1, 4, 7] with result keys {1, 7, 9} keeps [1, 7].
                                oldSelectedList.forEach { index ->
                                    if (data.resultMap.containsKey(index)) {
                                        selectedList.add(index)
                                    }
                                }
                            }
                        }
                    }
                    // postValue is used because this may run off the main thread after the IO
                    // switch.
                    model.selectionState.postValue(
                        FileListState(
                            data.resultList,
                            model.loadingState,
                            selectedList,
                            @Suppress("UNCHECKED_CAST")
                            (data.resultMap as HashMap<Int, FileItem>)
                        )
                    )

                }
            }
        }
    }

    companion object {
        private const val TAG = "FilePickerFragmentViewModel"
        private const val FILE_PICKER_LOADER_ID = 1
    }
}
