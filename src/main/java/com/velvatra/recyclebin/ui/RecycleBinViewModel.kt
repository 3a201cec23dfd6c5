/*
 * Holds the recycle-bin page state: the selection list state, the list mode, a loading flag, a
 * scroll target and two privacy-password flags stored in preferences. On its first call, startLoad
 * registers ViewModelLoaderCallbacks with the LoaderController under id 1; later calls only force
 * a reload. The callbacks create a RecycleBinLoader, and each result launches postResults.
 * postResults keeps only the previously selected keys that still exist in the new result map,
 * leaves select mode when the result is empty and posts a new FileListState. updateSelection
 * switches between selecting all and selecting none, using the same sort-value keys that the
 * loader's getItemKey returns.
 */
package com.velvatra.recyclebin.ui

import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.callback.BaseLoader
import com.velvatra.common.MyApplication
import com.velvatra.common.controller.LoaderController
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.PreferenceUtils
import com.velvatra.recyclebin.ui.adapter.RecycleBinAdapter
import com.oplus.dropdrag.SelectionTracker
import app.compat.PrivacyPasswordSettingCompat
import entity.FileEntity
import app.filelist.FileListState
import app.filelist.ListStateHolder
import app.filelist.SelectionViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.filelist.BaseViewModel
import app.filelist.ContentLoader
import app.filelist.FileItem
import app.filelist.PathLoadResult

/**
 * 回收站
 *
 */
class RecycleBinViewModel : SelectionViewModel() {


    private var passwordShown: Boolean = false
    private var passwordTipShown: Boolean = false

    /**
     * The list mode starts at 1; exitSelectMode and postResults both switch mode 2 back to 1.
     */
    val selectState = ListStateHolder(MutableLiveData<Int>(1))

    /**
     * postResults writes 0 here when the loading flag is set.
     */
    val loadingState = MutableLiveData<Int>()

    /** A list position the page scrolls to; null leaves the scroll where it is. */
    private val scrollPosition = MutableLiveData<Int?>()

    fun getScrollPosition(): MutableLiveData<Int?> = scrollPosition
    /**
     * postResults updates loadingState and clears this flag only when it is true.
     */
    private var loading = false
    /**
     * Created together with the view model and passed this view model as its owner.
     */
    private val loaderCallbacks: ViewModelLoaderCallbacks = ViewModelLoaderCallbacks(this)


    override fun getSelectionLayoutType(): SelectionTracker.LAYOUT_TYPE {
        return SelectionTracker.LAYOUT_TYPE.LIST
    }

    override fun disconnectPcIfNeeded(): Boolean {
        return false
    }

    /**
     * Does nothing until startLoad has created the loader.
     */
    override fun onDelayedLoad() {
        // 启动回收站数据加载器
        loaderCallbacks.loader?.forceLoad()
    }

    fun loadPasswordSettings() {
        // When privacy is unavailable, both flags keep their current values, which start as false.
        if (!PrivacyPasswordSettingCompat.isPrivacyAvailable()) {
            return
        }

        passwordShown = PreferenceUtils.getBoolean(key = PRIVACY_PASSWORD_SHOW, defaultValue = false)
        passwordTipShown = PreferenceUtils.getBoolean(key = PRIVACY_PASSWORD_TIP_SHOW, defaultValue = false)
    }

    /**
     * 启动数据加载
     */
    fun startLoad(loaderController: LoaderController) {
        // The loader is null before the first initLoader, so only that call goes through the
        // controller.
        if (loaderCallbacks.loader == null) {
            loaderController.initLoader(1, loaderCallbacks)
        } else {
            onDelayedLoad()
        }
    }

    /**
     * 更新选择数据
     */
    fun updateSelection(adapter: RecycleBinAdapter?) {
        // If the adapter's selected count equals the stored count, the selection is cleared.
        // Otherwise it is replaced with every entry's key, and a null adapter also selects all.
        // For example, with 5 entries and 2 selected, all 5 keys are selected; entries with a null
        // sort value are skipped.
        val listState = selectionStateLive.value
        if (listState != null) {
            if (adapter != null && adapter.selectedCount == listState.selected.size) {
                listState.selected.clear()
            } else {
                listState.selected.clear()
                for (data in listState.fileList) {
                    val entity: FileEntity = data as FileEntity
                    val sortValue = entity.getSortValue()
                    if (sortValue != null) {
                        listState.selected.add(sortValue)
                    }
                }
            }
        }
        // Reassigning the same object notifies observers after the in-place change to selected.
        selectionStateLive.value = selectionStateLive.value
    }

    override fun getRealFileSize(): Int {
        // The tips footer the loader appends has an empty path and is not counted.
        val fileSize =
            selectionStateLive.value?.fileList?.count { !it.path.isNullOrEmpty() }
                ?: 0
        FileManagerLog.debugWithTag(TAG, "getRealFileSize:  $fileSize")
        return fileSize
    }

    fun isPasswordShown(): Boolean {
        return passwordShown
    }

    fun isPasswordTipShown(): Boolean {
        return passwordTipShown
    }

    /**
     * Returns true only when it actually left mode 2, so the caller can tell whether anything
     * changed.
     */
    fun exitSelectMode(): Boolean {
        val currentMode = selectState.getListModel()
        currentMode.value?.let {
            if (it == 2) {
                setSelectionMode(1)
                return true
            }
        }
        return false
    }

    fun reloadAll() {
        (loaderCallbacks.loader as? RecycleBinLoader)?.setSortType(-1)
        onDelayedLoad()
    }

    fun setPasswordShown() {
        // The value is saved to preferences first, then cached in memory.
        PreferenceUtils.putValue(key = PRIVACY_PASSWORD_SHOW, value = true)
        passwordShown = true
    }

    fun setPasswordTipShown() {
        PreferenceUtils.putValue(key = PRIVACY_PASSWORD_TIP_SHOW, value = true)
        passwordTipShown = true
    }


    private class ViewModelLoaderCallbacks(
        viewModel: RecycleBinViewModel
    ) : BaseLoader(viewModel, viewModel.modeChanges) {

        override fun createLoader(viewModel: BaseViewModel?): ContentLoader {
            // Uses the application context rather than any UI context.
            val context: Context = MyApplication.getAppContext()
            return RecycleBinLoader(context)
        }

        override fun deliverLoadResult(viewModel: BaseViewModel?, result: Any?) {
            // If the result is not a PathLoadResult, or its list cannot be cast, nothing is posted
            // and the selection state stays as it was.
            val vm = viewModel as? RecycleBinViewModel
            val data = result as? PathLoadResult
            @Suppress("UNCHECKED_CAST")
            val infos: List<FileEntity>? = data?.resultList as? List<FileEntity>
            FileManagerLog.debugWithTag(TAG, "onLoadFinished size  " + infos?.size)
            if (vm == null) {
                return
            }

            if (infos == null) {
                return
            }
            // Set on the calling thread, before the asynchronous posting starts.
            vm.selectState.initState = true
            vm.launchSafely {
                postResults(vm, data, infos)
            }
        }

        private suspend fun postResults(vm: RecycleBinViewModel, data: PathLoadResult?, infos: List<FileEntity>) {
            val resultList = arrayListOf<Int>()
            // Keeps only the selected keys that survive the reload. For example, if {4, 9} were
            // selected and the new map holds only 4, resultList becomes [4]. The key checks run on
            // the IO dispatcher, and an empty or null selection skips them.
            vm.selectionStateLive.value?.selected?.takeUnless(Collection<*>::isEmpty)?.let { selected ->
                withContext(Dispatchers.IO) {
                    selected.forEach { key ->
                        if (data!!.resultMap.containsKey(key)) {
                            resultList.add(key)
                        }
                    }
                }
            }

            val currentMode = vm.selectState.getListModel()
            // 空数据
            if (infos.isEmpty()) {
                // An empty result cannot stay in select mode, so mode 2 is set back to 1.
                if (currentMode.value == 2) {
                    FileManagerLog.debugWithTag(
                        TAG, "onLoadComplete mResultList is empty change to normal mode"
                    )
                    currentMode.value = 1
                }
            }

            // postValue delivers the new state to observers on the main thread later, so it can
            // arrive after the loadingState change below.
            vm.selectionStateLive.postValue(
                FileListState(
                    infos,
                    vm.selectState,
                    resultList,
                    @Suppress("UNCHECKED_CAST")
                    (data?.resultMap as HashMap<Int, FileItem>)
                )
            )

            if (vm.loading) {
                vm.loadingState.value = 0
                vm.loading = false
            }
        }
    }

    companion object {
        private const val TAG = "RecycleBinViewModel"
        /**
         * Preference keys for the two privacy-password flags.
         */
        private const val PRIVACY_PASSWORD_SHOW = "privacy_password_show"
        private const val PRIVACY_PASSWORD_TIP_SHOW = "privacy_password_tip_show"
    }
}
