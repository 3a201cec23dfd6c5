/*
 * Holds the state of the recent-files page. It loads date-grouped recent files through a
 * RecentFileObserver, flattens them into header and item rows, and posts them as a RecentListState
 * that also carries the selection as path-hash keys. Load results come back through
 * RecentLoadListener, which decides by load type whether to publish them at once, after a short
 * delay, or together with a handler message. Clicks, long clicks and the page's menu actions read
 * the selected files and start file actions. When an action ends, an observer passes it to
 * FileActionCallbacks, which removes changed files from the grouped source list and rebuilds the
 * rows. The view mode, list or grid, lives in a LiveData and is saved to config.
 */
package com.oplus.filemanager.recent.ui

import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Handler
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import com.velvatra.common.MyApplication
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.controller.FileEncryptController
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.fileutils.FileMediaHelper
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.StorageUtils
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.FileManagerConfig
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.PreferenceUtils
import com.velvatra.common.utils.ShortcutUtils
import com.velvatra.fileoperate.clouddriver.FileActionCloudDriver
import com.velvatra.fileoperate.compress.CompressConfirmType
import com.velvatra.fileoperate.compress.FileActionCompress
import com.velvatra.fileoperate.compress.CompressConfirmDialog
import com.velvatra.fileoperate.copy.FileActionCopy
import com.velvatra.fileoperate.cut.FileActionCut
import com.velvatra.fileoperate.decompress.FileActionDecompress
import com.velvatra.fileoperate.detail.FileDetailAction
import com.velvatra.fileoperate.detail.FileDetailObserver
import com.velvatra.fileoperate.encrypt.FileActionEncrypt
import com.velvatra.fileoperate.rename.FileActionRename
import com.velvatra.fileoperate.share.FileActionShare
import com.oplus.dropdrag.SelectionTracker
import com.oplus.encrypt.EncryptActivity
import com.oplus.filemanager.recent.task.RecentLoadCallback
import app.filetime.FileTimeUtil
import app.filelist2.ActionCallback
import com.oplus.filemanager.recent.utils.RecentFileObserver
import app.filelist.ListStateHolder
import app.filelist.FileListState
import app.filelist.SelectionViewModel
import app.filelist.FileItem2
import model.DateText
import app.filelist.FileItem
import model.RecentEntry
import model.RecentFileGroup
import app.filelist2.FileActionCallback.SelectionProvider
import app.filelist2.ActionHandle
import app.operate.RecentOperate
import app.fileaction.ActionNotifier
import app.fileinfo.DestPathHolder
import app.encrypt.EncryptChecker
import app.helper.VolumeEnvironment
import fileaction.FileActionProvider
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.commons.io.FilenameUtils
import app.upgrade.FileExistChecker
import com.velvatra.fileoperate.decompress.FileDecompressObserver
import com.velvatra.common.utils.PCConnectAction
import app.preview.PreviewCompressController
import com.velvatra.common.utils.ToastUtils
import com.velvatra.common.fileutils.JavaFileHelper
import androidx.lifecycle.ViewModel
import com.velvatra.fileoperate.open.FileActionOpen
import com.velvatra.fileoperate.open.OpenCallback
import com.velvatra.fileoperate.rename.RenameActionBase
import app.callback.FileListCallback
import com.velvatra.common.R
import com.oplus.filemanager.recent.utils.RecentCallbackHolder

class MainRecentViewModel : SelectionViewModel() {

    /** The selection state of the base, typed as the recent list's state (only RecentListState is set). */
    @Suppress("UNCHECKED_CAST")
    val uiState: MutableLiveData<RecentListState>
        get() = selectionState as MutableLiveData<RecentListState>

    /**
     * Returns the same LiveData as uiState. Writing its value directly must happen on the main
     * thread, while postValue may be called from any thread.
     */
    fun getState(): MutableLiveData<RecentListState> = uiState

    /**
     * Handler of the page. Load results send messages 1 and 3 to it and remove a pending message
     * 4, and delayed refreshes are posted on it. While it is unset, those messages and posts are
     * skipped.
     */
    private var mHandler: Handler? = null

    /**
     * Decompress confirmation dialog that was last shown. notifyPath updates its save path, and
     * isRecentActive reports the page busy while it is showing.
     */
    internal var mDecompressDialog: CompressConfirmDialog? = null

    /**
     * Latest file action started by a click or menu path. Each new action replaces it, so
     * isRecentActive and releaseFileActions see only the most recent one.
     */
    private var mFileAction: ActionNotifier? = null

    /**
     * Archive waiting to be decompressed when the selection is not a single archive. Both
     * decompressFiles and the dialog's dismiss listener set it back to null.
     */
    private var mDecompressFile: FileItem2? = null

    /**
     * Delete action kept apart from mFileAction, so isRecentActive still sees a running delete
     * after other actions have started.
     */
    private var mDeleteAction: ActionHandle? = null

    /**
     * Detail dialog observer from the last showDetail call. Configuration changes and
     * refreshDetail are forwarded to it.
     */
    private var mDetailObserver: FileDetailObserver? = null

    /**
     * Filled from preferences by restoreSelectModeFlag. When true, the next load that brings data
     * turns on selection mode once.
     */
    private var mChangeToSelectMode = false

    /**
     * Type of the last load request or result: 0, 1 or 2, as handled in RecentLoadListener.
     */
    private var mLoadType = 0

    /**
     * Becomes true when a type-0 load is requested and returns to false only in resetState.
     */
    private var mLoadEnabled = false

    /**
     * Reset to 0 by successful loads, failed type-1 loads and resetState. Nothing in this class
     * reads it.
     */
    private var mRetryCount = 0

    /**
     * Read and written only through getLoadTime and setLoadTime. resetState restores this starting
     * value.
     */
    private var mLoadTime = -120000L

    /**
     * Runs the recent-file loads and reports each outcome to mLoadListener. It is destroyed in
     * onCleared.
     */
    private var mRecentFileObserver = RecentFileObserver()

    /**
     * Holds this view model through a weak reference, so a load still running does not keep it
     * alive.
     */
    private val mLoadListener = RecentLoadListener(this)

    /**
     * Set from outside through setLoadingFlag. While it is true, exitSelectionMode and
     * exitSelectionOnRename leave selection mode on.
     */
    private var mLoadingFlag = false

    /**
     * Marks that the shown list was changed by removing files or by renaming one to a hidden name.
     * consumeDataChanged reads and clears it, and every load success or failure clears it as well.
     */
    private var mDataHasChanged = false

    /**
     * Shared list model passed into each RecentListState. resetState sets its value back to 1.
     */
    private val mListStateHolder = ListStateHolder(MutableLiveData(1))

    /**
     * Completion handlers shared by the click paths, the observers at the bottom of this file and
     * RecentOperationObserver.
     */
    internal val mActionCallbacks = FileActionCallbacks()

    /**
     * Time of the last pull-to-refresh, taken from elapsedRealtime. checkNeedShowDelay measures
     * the delay from it; until the first pull it is 0.
     */
    private var mPullRefreshTime = 0L

    /**
     * Created on first use from the saved mode, falling back to 1 when nothing is saved.
     * setViewMode keeps this LiveData and the config in step.
     */
    private val mViewModeLiveData: MutableLiveData<Int> by lazy {
        MutableLiveData(FileManagerConfig.getInt("recent_scan_mode_sp_key", 1))
    }

    companion object {
        private const val TAG = "MainRecentViewModel"

        private const val CHANGE_TO_SELECT_MODE_KEY = "change_to_select_mode"
    }

    fun getViewModeLiveData(): MutableLiveData<Int> = mViewModeLiveData

    fun getListState(): ListStateHolder = mListStateHolder

    /**
     * Must be set before load results arrive, or their messages and delayed posts are skipped.
     */
    fun setHandler(handler: Handler) {
        mHandler = handler
    }

    /**
     * Forwards the change to the detail dialog, if showDetail has created one.
     */
    fun onConfigurationChanged(configuration: Configuration?) {
        mDetailObserver?.handleConfigChange(configuration)
    }

    /**
     * Returns the page to its first state: loading disabled, counters reset and an empty list set
     * synchronously. Because the value is set directly, this must run on the main thread.
     */
    fun resetState() {
        FileManagerLog.debug(TAG, "reset ViewModel")
        mLoadEnabled = false
        mRetryCount = 0
        mLoadTime = -120000L
        mListStateHolder.getListModel().value = 1
        // hasData stays false here, unlike the states posted by postFileList.
        getState().value = RecentListState(
            ArrayList(), // sourceList
            ArrayList(), // fileList
            ArrayList(), // allEntityList
            mListStateHolder,
            ArrayList(), // selectedList
            HashMap() // keyMap
        )
    }

    /**
     * Sets the save path of the decompress dialog, for example after a folder is picked. Does
     * nothing when no dialog exists.
     */
    fun notifyPath(path: String) {
        mDecompressDialog?.setSavePath(path)
    }

    /**
     * After a drag out of the list, runs the completion handler that matches the drag operation on
     * the current selection, so the dropped files leave the list. Any other operation, including
     * null, changes nothing.
     */
    fun refreshAfterDragOut(context: Context?, dragOperate: String?) {
        FileManagerLog.debug(TAG, "refreshAfterDragOut dragOperate $dragOperate")

        when (dragOperate) {
            "DRAG_OP_DELETE_TO_RECYCLE_BIN" -> {
                getState().value?.selectedList?.let {
                    // onDeleteDone removes these files and rebuilds the rows on the main
                    // dispatcher.
                    mActionCallbacks.onDeleteDone(
                        true,
                        null,
                        getSelectedFiles()
                    )
                }
            }
            "DRAG_OP_CUT" -> {
                getState().value?.selectedList?.let {
                    // With isRefresh false, onCutDone removes the moved files from the source list
                    // before the rebuild.
                    mActionCallbacks.onCutDone(
                        true,
                        null,
                        getSelectedFiles(),
                        false
                    )
                }
            }
            "DRAG_OP_ENCRYPT" -> {
                getState().value?.selectedList?.let {
                    val selectBaseFileBean = getSelectedFiles()
                    // Without a context nothing happens, because onEncryptDone needs one to format
                    // the time for statistics.
                    context?.let { ctx ->
                        mActionCallbacks.onEncryptDone(
                            ctx,
                            true,
                            null,
                            selectBaseFileBean
                        )
                    }
                }
            }
        }
    }

    fun setLoadingFlag(loading: Boolean) {
        mLoadingFlag = loading
    }

    /**
     * Returns mLoadingFlag as set through setLoadingFlag.
     */
    fun isStatisticsEnabled(): Boolean = mLoadingFlag

    /**
     * Rebuilds the flat rows from grouped data on the given dispatcher and posts a new state.
     * Example: a first group of three items with an enabled header and a second group of two items
     * with a disabled header give the rows header0, a, b, c, header1. allEntityList still holds
     * all five files, and keyMap has a key for each of them.
     */
    fun setUiData(
        data: MutableList<RecentFileGroup>?,
        dispatcher: CoroutineDispatcher = Dispatchers.IO
    ) {
        FileManagerLog.debug(TAG, "setUiData : data size=${data?.size}")
        launchSafely {
            withContext(dispatcher) {
                // A null list produces an empty state, as after a failed refresh.
                val sourceList = data ?: ArrayList()
                val fileList = ArrayList<RecentEntry>()
                val allEntityList = ArrayList<RecentEntry>()
                val keyMap = HashMap<Int, FileItem2>()
                var index = 0
                for (i in sourceList.indices) {
                    val recentFileGroup = sourceList[i]
                    // allEntityList and keyMap take every non-null item, including those of groups
                    // whose rows are not shown.
                    recentFileGroup.items.forEach { item ->
                        if (item != null) {
                            allEntityList.add(item)
                            keyMap[hashFileName(item)] = item
                        }
                    }
                    // Each day's files come under its date header (type 900), as in processRecentItems.
                    recentFileGroup.dateText?.let { dateText ->
                        dateText.fileType = 900
                        dateText.groupIndex = i
                        fileList.add(dateText)
                    }
                    // The key map resolves each selection key to its file.
                    index = computeSpanCount(
                        fileList,
                        recentFileGroup,
                        recentFileGroup.dateText,
                        i,
                        index
                    )
                }
                // Keeps only the selection keys that still map to a file, so removed files drop
                // out of the selection while the old order is kept.
                val selected = ArrayList<Int>()
                getState().value?.selectedList?.forEach { key ->
                    if (keyMap.containsKey(key)) {
                        selected.add(key)
                    }
                }
                // Because the state is posted, this may run off the main thread. Observers receive
                // the new state later, on the main thread.
                postFileList(sourceList, fileList, allEntityList, mListStateHolder, selected, keyMap)
            }
        }
    }

    /**
     * Only logs. Loading is started through loadRecentData and pullRefreshLoadData.
     */
    override fun onDelayedLoad() {
        FileManagerLog.debug(TAG, "Selection View Model loaddata")
    }

    fun isLoadEnabled(): Boolean = mLoadEnabled

    /**
     * Counts every file in allEntityList but no header rows, and returns 0 before any state
     * exists.
     */
    override fun getRealFileSize(): Int = getState().value?.allEntityList?.size ?: 0

    fun getLoadTime(): Long = mLoadTime

    fun setLoadTime(loadTime: Long) {
        mLoadTime = loadTime
    }

    fun getLoadType(): Int = mLoadType

    fun setLoadType(loadType: Int) {
        mLoadType = loadType
    }

    fun setRetryCount(retryCount: Int) {
        mRetryCount = retryCount
    }

    fun setDataHasChanged(hasChanged: Boolean) {
        mDataHasChanged = hasChanged
    }

    /**
     * Returns the flag and clears it, so a second call with no change in between returns false.
     */
    fun consumeDataChanged(): Boolean {
        val changed: Boolean = mDataHasChanged
        FileManagerLog.debug(TAG, "get mDataHasChanged: $changed")
        mDataHasChanged = false
        return changed
    }

    /**
     * Starts a type-1 load with the current grouped list. It also stores the start time, so
     * checkNeedShowDelay can hold the result back.
     */
    fun pullRefreshLoadData() {
        FileManagerLog.debug(TAG, "pullRefreshLoadData")
        mPullRefreshTime = SystemClock.elapsedRealtime()
        mRecentFileObserver.loadRecentData(
            1,
            getState().value?.sourceList,
            mLoadListener
        )
        mLoadType = 1
    }

    /**
     * Starts a load of the given type with the current grouped list and keeps the type for the
     * load listener. Only type 0 sets mLoadEnabled.
     */
    fun loadRecentData(type: Int) {
        FileManagerLog.debug(TAG, "loadRecentData: type= $type")

        mRecentFileObserver.loadRecentData(
            type,
            getState().value?.sourceList,
            mLoadListener
        )

        mLoadType = type
        if (type == 0) mLoadEnabled = true
    }

    /**
     * Turns on selection mode once when the stored flag asks for it. The flag is cleared first, so
     * the next load does not repeat it.
     */
    fun checkChangeToSelectMode() {
        FileManagerLog.debug(TAG, "checkChangeToSelectMode")
        if (mChangeToSelectMode) {
            clearSelectModeFlag()
            setSelectionMode(2)
        }
    }

    /**
     * Clears the flag both in memory and in preferences.
     */
    fun clearSelectModeFlag() {
        mChangeToSelectMode = false
        PreferenceUtils.putValue(key = CHANGE_TO_SELECT_MODE_KEY, value = false)
    }

    fun restoreSelectModeFlag() {
        mChangeToSelectMode = PreferenceUtils.getBoolean(key = CHANGE_TO_SELECT_MODE_KEY)
    }

    /**
     * Publishes the loaded data no sooner than 800 ms after the last pull-to-refresh started, then
     * sends message 3. Example: a result arriving 300 ms after the pull waits 500 ms, while one
     * arriving after 900 ms is posted with no delay. Without a handler, nothing is shown.
     */
    fun checkNeedShowDelay(dataList: MutableList<RecentFileGroup>?) {
        val elapsedTime = SystemClock.elapsedRealtime() - mPullRefreshTime
        val timeOfShowDelay = if (elapsedTime > 800) 0L else 800 - elapsedTime
        FileManagerLog.debug(TAG, "checkNeedShowDelay : data size=${dataList?.size}  data = $dataList")
        mHandler?.postDelayed(
            {
                setUiData(dataList)
                // With no data there is nothing to select, so a pending request for selection mode
                // is dropped.
                if (dataList.isNullOrEmpty()) {
                    clearSelectModeFlag()
                } else {
                    checkChangeToSelectMode()
                }
                mHandler?.sendEmptyMessage(
                    3
                )
            },
            timeOfShowDelay
        )
    }

    /**
     * Wraps the lists in a new state marked as holding data and posts it, so it may be called from
     * any thread.
     */
    fun postFileList(
        sourceList: MutableList<RecentFileGroup>,
        fileList: List<RecentEntry>,
        allEntityList: List<RecentEntry>,
        stateModel: ListStateHolder,
        selectedList: ArrayList<Int> = ArrayList(),
        keyMap: HashMap<Int, FileItem2> = HashMap()
    ) {
        val data = RecentListState(sourceList, fileList, allEntityList, stateModel, selectedList, keyMap)
        data.hasData = true
        getState().postValue(data)
    }

    /**
     * Only files of type 4 get a list, built from all entries of the current state. Every other
     * type returns null. Callers run this on the IO dispatcher.
     */
    fun getMediaItems(file: FileItem2): ArrayList<String>? {
        var mediaItems: ArrayList<String>? = null
        if (file.fileType == 4) {
            val allEntityList: List<RecentEntry>? = getState().value?.allEntityList
            FileManagerLog.debug(
                TAG,
                "mAllEntityList size=" + allEntityList?.size
            )
            mediaItems = FileMediaHelper.getMediaImageIds(file, allEntityList)
        }
        return mediaItems
    }

    /**
     * True while the latest file action or the delete action is running, or while the decompress
     * dialog is showing.
     */
    fun isRecentActive(): Boolean {
        return mFileAction?.isRunning() == true ||
            mDeleteAction?.isRunning() == true ||
            mDecompressDialog?.isShowing == true
    }

    fun isLoadingData(): Boolean = mRecentFileObserver.isLoading

    /**
     * The returned observer routes operation codes from the bridge to mActionCallbacks.
     */
    fun createOperationObserver(
        recentOperateBridge: RecentOperate.RecentOperateBridge
    ): RecentOperate.FileOperationObserver {
        return RecentOperationObserver(recentOperateBridge, mActionCallbacks)
    }

    /**
     * Releases the latest file action and the delete action. The dialog and any running load are
     * left as they are.
     */
    fun releaseFileActions() {
        mFileAction?.release()
        mDeleteAction?.release()
    }

    /**
     * In selection mode, a click toggles the item. Otherwise a repeat-click guard applies, media
     * ids are collected on IO, and the file is opened with the result reported through
     * onOpenWithDone.
     */
    fun onItemClick(
        activity: BaseVMActivity?,
        baseFile: FileItem,
        event: MotionEvent?
    ) {
        if (isSelectionMode()) {
            setItemSelected(baseFile)
            return
        }

        // Clicks that CommonUtils judges to be repeats for this id are ignored.
        if (CommonUtils.isRepeatClick(101)) return

        launchSafely {
            val mediaList = withContext(Dispatchers.IO) { getMediaItems(baseFile) }
            activity?.let { act ->
                mFileAction = FileActionOpen.Companion.Builder(act, baseFile).setRecent(true)
                    .setOrderMediaIdList(mediaList).build()
                    .start(object : ActionCallback {
                        override fun onActionDone(result: Boolean, data: Any?) {
                            mActionCallbacks.onOpenWithDone(act, result, baseFile, listOf(baseFile))
                        }
                    })
            }
        }
    }

    /**
     * Enters selection mode 2 if needed and then adds the item. Unlike a click, it never removes
     * an item from the selection.
     */
    fun onItemLongClick(activity: BaseVMActivity?, file: FileItem) {
        if (isSelectionMode().not()) {
            setSelectionMode(2)
        }
        selectItem(file)
    }

    /**
     * Encrypts the selected files with the bound service. On success the files leave the list and
     * the action is reported. On failure the rows are rebuilt 200 ms later without removing
     * anything, and a cancel rebuilds them the same way at once.
     */
    fun encryptSelectedFiles(
        activity: ComponentActivity,
        encryptActivity: EncryptActivity,
        encryptService: FileEncryptController.EncryptService
    ) {
        getState().value?.selectedList?.let { selectedList ->
            FileManagerLog.debug(
                TAG,
                "onClickEncryption selectedList.size=" + selectedList.size
            )

            val selectBaseFileBean = getSelectedFiles()
            FileManagerLog.debug(
                TAG,
                "onClickEncryption selectBaseFileBean.size=" + selectBaseFileBean.size + " "
            )
            mFileAction = FileActionEncrypt(encryptActivity, encryptService, selectBaseFileBean).start(object : ActionCallback {
                override fun onActionDone(result: Boolean, data: Any?) {
                    FileManagerLog.debug(
                        TAG,
                        "recent page onEncrypt result $result"
                    )

                    if (result) {
                        mActionCallbacks.onEncryptDone(
                            activity,
                            result,
                            data,
                            selectBaseFileBean
                        )
                    } else {
                        FileManagerLog.debug(
                            TAG,
                            "onActionDone result=false refresh data"
                        )
                        mHandler?.postDelayed(
                            {
                                updateListData(selectBaseFileBean, true)
                            },
                            200
                        )
                    }
                }

                override fun onActionCancel() {
                    mActionCallbacks.onEncryptCancelled(selectBaseFileBean)
                }
            })
        }
    }

    /**
     * Publishes the mode and saves it to config under the key the LiveData is first read from.
     */
    fun setViewMode(mode: Int) {
        mode.let { currentMode ->
            getViewModeLiveData().value = currentMode
            FileManagerConfig.putInt("recent_scan_mode_sp_key", currentMode)
        }
    }

    /**
     * Switches mode 1 to 2, and any other value, including none, to 1.
     */
    fun toggleViewMode() {
        val viewMode: Int? = getViewModeLiveData().value
        if (viewMode == null || viewMode != 1) {
            setViewMode(1)
        } else {
            setViewMode(2)
        }
    }

    /**
     * Mode 2 selects the grid layout for drag selection. Any other value, or none, selects the
     * list layout.
     */
    override fun getSelectionLayoutType(): SelectionTracker.LAYOUT_TYPE {
        val viewMode: Int? = getViewModeLiveData().value
        return if (viewMode == null || viewMode != 2) {
            SelectionTracker.LAYOUT_TYPE.LIST
        } else {
            SelectionTracker.LAYOUT_TYPE.GRID
        }
    }

    /**
     * Leaves selection mode and returns true if it was on. Otherwise it returns false and changes
     * nothing.
     */
    fun toggleSelectMode(): Boolean {
        val isSelectMode = isSelectionMode()

        if (isSelectMode) {
            setSelectionMode(1)
            return true
        }
        return false
    }

    /**
     * Adds or removes the given keys from the current selection, skipping keys already in the
     * wanted state. Nothing happens outside selection mode or when the list is null.
     */
    fun setSelectionState(isSelect: Boolean, mutableList: ArrayList<Int>?) {
        getState().value?.let { currentSelectionState ->
            if (mutableList != null && isSelectionMode()) {
                if (isSelect) {
                    mutableList.forEach {
                        if (!currentSelectionState.selectedList.contains(it)) {
                            currentSelectionState.selectedList.add(it)
                        }
                    }
                } else {
                    mutableList.forEach {
                        if (currentSelectionState.selectedList.contains(it)) {
                            currentSelectionState.selectedList.remove(it)
                        }
                    }
                }
                // The selection list was changed in place, so setting the same object again is
                // what makes observers redraw.
                getState().value = getState().value
            }
        }
    }

    /**
     * Clears the selection when its size equals the number of files; otherwise selects the key of
     * every file. Example: with 5 files, a selection of 5 becomes 0 and a selection of 3 becomes
     * 5.
     */
    fun toggleSelectAll() {
        val selectedCount = getState().value?.selectedList?.size
        val allCount = getState().value?.allEntityList?.size

        if (selectedCount == allCount) {
            getState().value?.selectedList?.clear()
        } else {
            getState().value?.selectedList?.clear()
            getState().value?.allEntityList?.forEach {
                getState().value?.selectedList?.add(hashFileName(it))
            }
        }
        getState().value = getState().value
    }

    /**
     * With isSelect true, a selected item is removed and an unselected one added, so a click
     * toggles it. With false, the item is only ever added. Works only in selection mode.
     */
    fun setItemSelected(fileItem: FileItem, isSelect: Boolean = true) {
        val state = getState().value
        if (state != null && isSelectionMode()) {
            val key = hashFileName(fileItem)
            if (!state.selectedList.contains(key)) {
                state.selectedList.add(key)
            } else if (isSelect) {
                state.selectedList.remove(key)
            }
            getState().value = getState().value
        }
    }

    fun selectItem(fileItem: FileItem) {
        setItemSelected(fileItem, false)
    }

    /**
     * Opens the detail dialog for the selection with a new observer. The statistics event is
     * logged every time, even when no state exists.
     */
    fun showDetail(mActivity: ComponentActivity) {
        mDetailObserver = FileDetailObserver(mActivity)

        getState().value?.selectedList?.let {
            // Recent records keep their dates in seconds; the detail dialog reads milliseconds.
            val files = getSelectedFiles().map { f -> FileItem2().apply { copyFrom(f); dateModified *= 1000 } }
            val detailOperate = FileDetailAction(mActivity, files)
            // The observer was assigned at the start of this method, so it is not null here.
            mFileAction = detailOperate.start(mDetailObserver!!)
        }
        StatisticsUtils.statisticsEvent(mActivity, "detail_action")
    }

    /**
     * Cancels the pending callbacks of the current detail observer.
     */
    fun refreshDetail() {
        mDetailObserver?.cancelCallbacks()
    }

    /**
     * Renames only when exactly one file is selected. The result comes back through RenameObserver
     * to onRenameDone.
     */
    fun renameFile(activity: ComponentActivity) {
        val list = getSelectedFiles()

        if (list.size == 1) {
            val fileToRename = list[0]

            mFileAction = FileActionRename(activity, fileToRename).start(RenameObserver(activity, this, list))
        }
    }

    /**
     * Checks that encryption is allowed, then binds the activity's encrypt service.
     * encryptSelectedFiles runs once EncryptServiceCallback sees the connection. Activities that
     * are not an EncryptActivity only log.
     */
    fun onClickEncryption(mActivity: ComponentActivity) {
        if (!EncryptChecker.canEncrypt(mActivity)) return

        if (mActivity is EncryptActivity) {
            val controller = mActivity.getFileEncryptController()
            controller?.bindService(EncryptServiceCallback(mActivity, this))
        } else {
            FileManagerLog.debug(TAG, "onClickEncryption not EncryptActivity")
        }
    }

    /**
     * Opens the single selected file. Media ids are gathered on IO, the open starts on Main, and
     * OpenFileObserver reports the result.
     */
    fun openSelectedFile(mActivity: ComponentActivity) {
        getState().value?.let { currentState ->
            val list = currentState.selectedList
            if (list != null && list.size == 1) {
                val file = getSelectedFiles()[0]
                viewModelScope.launch(Dispatchers.IO) {
                    val mediaList = getMediaItems(file)
                    withContext(Dispatchers.Main) {
                        mFileAction = FileActionOpen.Companion.Builder(mActivity, file).setRecent(true)
                            .setOrderMediaIdList(mediaList).build()
                            .start(OpenFileObserver(mActivity, this@MainRecentViewModel))
                    }
                }
            }
        }
    }

    /**
     * Deletes the selection through the injected provider, passing true as the third argument when
     * every file is selected. The action is kept in mDeleteAction. A missing provider or a null
     * result from execute is logged.
     */
    fun deleteFile(activity: BaseVMActivity) {
        getState().value?.selectedList?.let {
            val selectBaseFileBean = getSelectedFiles()

            val fileActionProvider = Injector.injectFactory<FileActionProvider>()
            val deleteAction = fileActionProvider?.getFileActionDelete(
                activity,
                selectBaseFileBean,
                getState().value?.allEntityList?.size == selectBaseFileBean.size,
                1003
            )
            mDeleteAction = deleteAction
            if (deleteAction?.execute(DeleteObserver(activity, this, selectBaseFileBean)) == null) {
                FileManagerLog.warn(TAG, "onDelete failed: action get null")
            }
        }
    }

    /**
     * Shares the selection from the fragment's activity, passing rect on to the share action.
     * Nothing happens once the fragment has no activity.
     */
    fun shareFiles(fragment: Fragment, rect: Rect?) {
        fragment.activity?.let {
            val shareBean = FileActionShare.FileActionShareBean(fragment, getSelectedFiles(), it, rect)
            mFileAction = FileActionShare(shareBean).start(ShareFileCallback(it))
        }
    }

    /**
     * Creates the shortcuts on IO in the activity's lifecycle scope, so the work is tied to the
     * activity rather than to this view model.
     */
    fun createShortcut(mActivity: ComponentActivity) {
        getState().value?.let { currentState ->
            val list = currentState.selectedList
            if (list != null) {
                val resultBeans = getSelectedFiles()
                if (resultBeans.isNotEmpty()) {
                    mActivity.lifecycleScope.launch(Dispatchers.IO) {
                        ShortcutUtils.createShortcuts(mActivity, resultBeans)
                    }
                }
            }
        }
    }

    /**
     * Copies the selection to path. CopyFileObserver then refreshes the list and leaves selection
     * mode.
     */
    fun copyFiles(fragment: Fragment, path: String) {
        fragment.activity?.let { act ->
            getState().value?.selectedList?.let {
                val selectBaseFileBean = getSelectedFiles()
                mFileAction = FileActionCopy(fragment.lifecycle, selectBaseFileBean, DestPathHolder(path)).start(
                    CopyFileObserver(act, this, path, selectBaseFileBean))
            }
        }
    }

    /**
     * Moves the selection to path. The compress value is given both to setCompleted and to
     * CutFileObserver.
     */
    fun cutFiles(fragment: Fragment, path: String, compress: Boolean) {
        fragment.activity?.let { activity ->
            getState().value?.selectedList?.let {
                val selectBaseFileBean = getSelectedFiles()
                val actionCut = FileActionCut(fragment, selectBaseFileBean, DestPathHolder(path), 1003)
                actionCut.setCompleted(compress)
                mFileAction = actionCut.start(CutFileObserver(activity, this, selectBaseFileBean, compress, path))
            }
        }
    }

    /**
     * Returns true when there is nothing to compress or the action started, and false when no
     * target folder can be found. An empty destPath falls back to the first file's parent, so a
     * file dir/x.txt is compressed into dir.
     */
    fun compressFiles(activity: ComponentActivity, destPath: String, fileName: String): Boolean {
        val selectBaseFileBean = getSelectedFiles()
        if (selectBaseFileBean.isEmpty()) {
            return true
        }
        var dest = destPath
        if (dest.isEmpty()) {
            val path = selectBaseFileBean[0].path

            if (!path.isNullOrEmpty()) {
                dest = selectBaseFileBean[0].path.let { File(it).parent }
            }
        }
        if (dest.isEmpty()) {
            FileManagerLog.debug(TAG, "onCompress failed: dir is null or empty.")
            return false
        }

        mFileAction = FileActionCompress(activity, selectBaseFileBean, DestPathHolder(dest), fileName)
            .start(CompressObserver(activity, this))
        return true
    }

    fun decompressFiles(activity: ComponentActivity, dir: String?, pwd: String?): Boolean {
        val list1 = getSelectedFiles()
        // A single archive selection (type 128) is handled first. Clearing mDecompressFile
        // afterwards keeps the second branch from also running in the same call.
        if (list1.size == 1 && list1[0].fileType == 128) {
            val dest = if (!dir.isNullOrEmpty()) {
                dir
            } else {
                list1[0].path?.let { File(it).parent }
            }
            // With no folder from the caller and no parent folder, nothing is decompressed and the
            // result is false.
            if (dest.isNullOrEmpty()) {
                FileManagerLog.debug(TAG, "onDecompress failed: dir is null or empty.")
                return false
            }
            val bean = list1[0]
            val destHolder = DestPathHolder(dest)
            mFileAction = FileActionDecompress(activity, bean, destHolder, true).apply {
                // A given password is queued on the action before the action starts.
                pwd?.let { passwordQueue.offer(it) }
            }.start(DecompressObserver(activity, this@MainRecentViewModel))
            mDecompressFile = null
        }
        // Otherwise the pending archive is decompressed with the retry observer. The method
        // returns true even when neither branch ran.
        mDecompressFile?.let { selectedFile ->
            val dest1 = if (!dir.isNullOrEmpty()) {
                dir
            } else {
                selectedFile.path?.let { File(it).parent }
            }
            if (dest1.isNullOrEmpty()) {
                FileManagerLog.debug(TAG, "onDecompress failed: dir is null or empty.")
                return false
            }
            val destHolder = DestPathHolder(dest1)
            mFileAction = FileActionDecompress(activity, selectedFile, destHolder, true).apply {
                pwd?.let { passwordQueue.offer(it) }
            }.start(
                DecompressRetryObserver(
                    activity,
                    this@MainRecentViewModel
                )
            )
            mDecompressFile = null
        }
        return true
    }

    /**
     * Shows a new decompress dialog, closing any earlier one. The save path is the archive's
     * folder for a single archive selection, otherwise the pending archive's path without its
     * extension, otherwise the MyFiles folder under the app data directory.
     */
    fun showDecompressDialog(
        baseVMActivity: ComponentActivity,
        compressCallback: ((Context, String) -> Unit)? = null
    ) {
        val bean = getSelectedFiles()
        mDecompressDialog?.dismiss()
        val decompressDialog = CompressConfirmDialog(
            baseVMActivity,
            R.style.COUIFitContentBottomSheetDialog,
            CompressConfirmType.DECOMPRESS
        )
        if (bean.size == 1 && bean[0].fileType == 128) {
            val parent = bean[0].path?.let { File(it).parent }
            decompressDialog.setSavePath(
                parent ?: (VolumeEnvironment.getAppDataDir(MyApplication.getAppContext()) + "/MyFiles")
            )
        } else {
            val file = mDecompressFile
            if (file != null) {
                decompressDialog.setSavePath(StorageUtils.getFileNameWithoutExtension(file.path ?: ""))
            } else {
                decompressDialog.setSavePath(VolumeEnvironment.getAppDataDir(MyApplication.getAppContext()) + "/MyFiles")
            }
        }
        decompressDialog.setPathClickListener {
            // Opens the activity's path picker for the target folder (request code 10).
            if (baseVMActivity is FileListCallback) {
                baseVMActivity.onItemCountChanged(10)
            }
        }

        if (bean.size == 1) {
            // The shown name drops only the last extension, so a.tar.gz becomes a.tar.
            decompressDialog.setFileName(bean[0].name?.substringBeforeLast(".") ?: "")
        } else if (mDecompressFile != null) {
            decompressDialog.setFileName(mDecompressFile?.name?.substringBeforeLast(".") ?: "")
        } else {
            FileManagerLog.error(TAG, "file name is exception")
        }

        decompressDialog.setCallback(object : CompressConfirmDialog.DecompressCallback {
            // Choosing a folder passes the picked path to compressCallback, and an empty path
            // there is only logged. Otherwise decompression starts with the chosen path and
            // password.
            override fun onConfirm(context: Context, decompressPwd: String?, path: String?, isFolder: Boolean) {
                if (isFolder) {
                    if (path.isNullOrEmpty()) {
                        FileManagerLog.debug(TAG, "showDecompressDialog: Null let path")
                    } else {
                        compressCallback?.invoke(context, path)
                    }
                } else {
                    decompressFiles(baseVMActivity, path, decompressPwd)
                }
            }

            override fun onCancel(context: Context?) {
            }
        })
        // Closing the dialog in any way drops the pending archive.
        decompressDialog.setOnDismissListener {
            mDecompressFile = null
        }
        decompressDialog.show()
        mDecompressDialog = decompressDialog
    }

    /**
     * Closes the dialog and forgets it, so isRecentActive stops reporting it.
     */
    fun dismissDecompressDialog() {
        mDecompressDialog?.dismiss()
        mDecompressDialog = null
    }

    /**
     * Selection key of a file: the hash of its lowercased path, so two paths that differ only in
     * case share a key. setUiData builds keyMap and prunes selectedList with this same key.
     */
    fun hashFileName(file: FileItem2): Int {
        val path = file.path
        if (!path.isNullOrEmpty()) {
            return path.lowercase(Locale.getDefault()).hashCode()
        }
        // same value as "null".hashCode()
        return 3392903
    }

    /**
     * Uploads the selection through the cloud drive action. CloudDriverObserver reports the upload
     * when it ends.
     */
    fun cloudUpload(activity: ComponentActivity) {
        getState().value?.selectedList?.let {
            val selectFiles = getSelectedFiles()
            mFileAction = FileActionCloudDriver(activity, selectFiles, activity).start(CloudDriverObserver(activity, this, selectFiles))
        }
    }

    /**
     * True when the file's key is in the list.
     */
    fun containsFileItem(fileItem: FileItem, newList: ArrayList<Int>): Boolean = newList.contains(hashFileName(fileItem))

    fun checkSelectedList(entries: List<RecentEntry>, selectedList: ArrayList<Int>) {
        for (entry in entries) {
            if (entry is FileItem) {
                containsFileItem(entry, selectedList)
            }
        }
    }

    /**
     * Finds the first item whose absolutePath equals path, sets its path and name to the new one,
     * and returns true. When no item matches, empty groups are dropped and the result is false.
     */
    fun renameSelectData(dataList: MutableList<RecentFileGroup>, path: String?, rename: String?): Boolean {
        for (recentFileGroup in dataList) {
            val iterator = recentFileGroup.items.iterator()
            while (iterator.hasNext()) {
                val fileItem = iterator.next()
                if (fileItem == null || fileItem.absolutePath != path) {
                    continue
                }
                fileItem.absolutePath = rename
                fileItem.name = FilenameUtils.getName(rename)
                FileManagerLog.info(TAG, "renameSelectData ")
                // A new name that counts as hidden takes the item out of the list, drops a group
                // left empty and marks the data as changed.
                if (FileDisplayHelper.isHiddenName(fileItem.name)) {
                    iterator.remove()
                    mDataHasChanged = true
                    dataList.removeIf { recentFileGroup -> recentFileGroup.items.isEmpty() }
                }
                // Only the first matching item is renamed.
                return true
            }
        }
        dataList.removeIf { recentFileGroup -> recentFileGroup.items.isEmpty() }
        return false
    }

    /**
     * Removes every item whose absolutePath equals the file's path from all groups, updates each
     * header's count and drops empty groups. It changes the source list in place and marks the
     * data as changed only when something was removed.
     */
    fun updateFileItem(file: FileItem2) {
        getState().value?.let { state ->
            val list = state.sourceList
            for (recentFileGroup in list) {
                val iterator = recentFileGroup.items.iterator()
                while (iterator.hasNext()) {
                    val entity = iterator.next()
                    if (entity == null || entity.absolutePath != file.path) {
                        continue
                    }
                    iterator.remove()
                    mDataHasChanged = true
                }
                recentFileGroup.dateText?.count = recentFileGroup.items.size
            }

            list.removeIf { recentFileGroup -> recentFileGroup.items.isEmpty() }
        }
    }

    /**
     * Rebuilds the rows from the current grouped list without removing anything.
     */
    fun reloadData() {
        setUiData(getState().value?.sourceList)
    }

    /**
     * Removes the given files and rebuilds the rows on the IO dispatcher.
     */
    fun postListData(dirList: List<FileItem2>?) {
        updateListData(dirList)
    }

    /**
     * Does the same on the main dispatcher.
     */
    fun postListDataOnMain(dirList: List<FileItem2>?) {
        updateListData(dirList, false, Dispatchers.Main)
    }

    /**
     * Removes the files unless isRefresh is true, then rebuilds the rows from the updated source
     * list, both on the given dispatcher. Callers pass isRefresh true to redraw after a cancelled
     * or failed action.
     */
    fun updateListData(
        list: List<FileItem2>?,
        isRefresh: Boolean = false,
        dispatcher: CoroutineDispatcher = Dispatchers.IO
    ) {
        launchSafely {
            withContext(dispatcher) {
                if (!isRefresh) {
                    list?.forEach { file -> updateFileItem(file) }
                }
            }
            setUiData(getState().value?.sourceList, dispatcher)
        }
    }

    /**
     * Cancels a running load.
     */
    fun cancelLoadData() {
        mRecentFileObserver.cancelLoad()
    }

    /**
     * Destroys the observer so its loads stop reporting to this view model.
     */
    override fun onCleared() {
        super.onCleared()
        FileManagerLog.error(TAG, "onCleared")
        mRecentFileObserver.destroy()
    }

    /**
     * Appends the group's non-null items as type-902 rows tagged with the group index, but only
     * when a header exists and is enabled. Returns initialSpan plus the number of rows added; for
     * example, initialSpan 3 and a group of two items return 5.
     */
    fun computeSpanCount(
        outputList: MutableList<RecentEntry>,
        group: RecentFileGroup?,
        dateText: DateText?,
        imageModeIndex: Int,
        initialSpan: Int
    ): Int {
        var count = initialSpan
        if (group != null && dateText != null && dateText.isEnabled) {
            val entityList = group.items
            for (i in 0 until entityList.size) {
                val fileItem: FileItem? = entityList[i]
                if (fileItem != null) {
                    fileItem.fileType = 902
                    fileItem.index = imageModeIndex
                    outputList.add(fileItem)
                    count++
                }
            }
        }
        return count
    }

    /**
     * Receives load outcomes by type: type 0 sends message 1 at once, type 1 goes through
     * checkNeedShowDelay, and type 2 is set without any message. Each success or failure first
     * records the type and clears the changed flag.
     */
    class RecentLoadListener(viewModel: MainRecentViewModel) : RecentLoadCallback {
        private val mViewModelRef = WeakReference(viewModel)

        override fun loadFail(type: Int, data: Any?) {
            val model = mViewModelRef.get() ?: return
            model.setLoadType(type)
            model.setDataHasChanged(false)
            if (type == 0) {
                // Message 4 is removed before message 1 is sent, so a pending message 4 does not
                // follow this result.
                model.mHandler?.removeMessages(4)
                model.mHandler?.sendEmptyMessage(1)
            } else if (type == 1) {
                model.setRetryCount(0)
                // A failed refresh shows an empty list after the pull delay and clears the request
                // for selection mode.
                model.checkNeedShowDelay(null)
            }
        }

        /**
         * Only logs the last load type.
         */
        override fun loadInvalid() {
            val model = mViewModelRef.get()
            FileManagerLog.info(TAG, "loadInvalid ${model?.getLoadType()}")
        }

        override fun loadSucc(type: Int, list: MutableList<RecentFileGroup>?) {
            val model = mViewModelRef.get()
            if (model == null) {
                FileManagerLog.debug(TAG, "loadSucc viewModel is null")
                return
            }
            model.setLoadType(type)
            model.setDataHasChanged(false)
            when (type) {
                0 -> {
                    model.mHandler?.removeMessages(4)
                    model.setRetryCount(0)
                    model.setUiData(list)
                    model.mHandler?.sendEmptyMessage(1)
                }
                1 -> {
                    FileManagerLog.debug(TAG, "loadSuccess put new files refresh last time")
                    // Stores the wall-clock time of the successful refresh in preferences.
                    PreferenceUtils.putValue(key = "key_new_files_refresh_last_time", value = System.currentTimeMillis())
                    model.setRetryCount(0)
                    model.checkNeedShowDelay(list)
                }
                2 -> model.setUiData(list)
            }
        }
    }

    /**
     * An inner class, so each handler can reach the view model's state and list methods. The
     * handlers finish actions by removing changed files from the source list, rebuilding the rows
     * and reporting statistics.
     */
    inner class FileActionCallbacks {

        /**
         * Removes any entries at the copy targets, built from path and each file's name, then
         * rebuilds. Files without a name are skipped.
         */
        fun refreshAfterCopy(path: String, selectBaseFileBean: List<FileItem2>) {
            val list = ArrayList<FileItem2>()
            for (file in selectBaseFileBean) {
                val name = file.name
                if (!name.isNullOrEmpty()) {
                    list.add(DestPathHolder(File(path, name).absolutePath))
                }
            }
            postListData(list)
        }

        /**
         * Leaves selection mode unless the loading flag is set.
         */
        fun exitSelectionMode() {
            if (!isStatisticsEnabled()) {
                setSelectionMode(1)
            }
        }

        /**
         * Removes both the moved source files and any entries at their new paths, then rebuilds.
         */
        fun refreshAfterCut(path: String, selectBaseFileBean: List<FileItem2>) {
            val list = ArrayList<FileItem2>()
            list.addAll(selectBaseFileBean)
            for (file in selectBaseFileBean) {
                val name = file.name
                if (!name.isNullOrEmpty()) {
                    list.add(DestPathHolder(File(path, name).absolutePath))
                }
            }
            postListData(list)
        }

        /**
         * Unless isRefresh is true, removes the moved files before rebuilding.
         */
        fun onCutDone(result: Boolean, data: Any?, selectBaseFileBean: List<FileItem2>, isRefresh: Boolean = false) {
            FileManagerLog.debug(TAG, "cutFile onActionDone $result;$data")
            updateListData(selectBaseFileBean, isRefresh)
        }

        /**
         * Leaves selection mode whatever the result.
         */
        fun onDecompressDone(result: Boolean) {
            FileManagerLog.debug(TAG, "onDecompress onActionDone $result")
            setSelectionMode(1)
        }

        /**
         * Removes the deleted files and rebuilds on the main dispatcher.
         */
        fun onDeleteDone(result: Boolean, data: Any?, selectBaseFileBean: List<FileItem2>) {
            FileManagerLog.debug(TAG, "deleteFile onActionDone $result;$data ")
            postListDataOnMain(selectBaseFileBean)
        }

        /**
         * Rebuilds without removing anything, since nothing was deleted.
         */
        fun onDeleteCancelled(selectBaseFileBean: List<FileItem2>) {
            updateListData(selectBaseFileBean, true)
        }

        fun onEncryptCancelled(selectBaseFileBean: List<FileItem2>) {
            FileManagerLog.debug(TAG, "onClickEncryption onActionCancelled")
            updateListData(selectBaseFileBean, true)
        }

        /**
         * Removes the encrypted files, then reports the file count as text, for example "3" for
         * three files, with the current local time.
         */
        fun onEncryptDone(context: Context, result: Boolean, data: Any?, selectBaseFileBean: List<FileItem2>) {
            FileManagerLog.debug(TAG, "onClickEncryption onActionDone $result;$data")
            postListData(selectBaseFileBean)
            val count = selectBaseFileBean.size.toString()
            val time = CommonUtils.getDateAndTimeFormat(context, System.currentTimeMillis())
            OptimizeStatisticsUtil.reportOperation(
                OptimizeStatisticsUtil.OperationInfo(count, "encrypt", time, "", selectBaseFileBean)
            )
        }

        /**
         * On success, records the file's dateModified under its path with FileTimeUtil. The open
         * is reported whatever the result.
         */
        fun onOpenWithDone(context: Context, result: Boolean, baseFile: FileItem2, selectBaseFileBean: List<FileItem2>) {
            if (result) {
                baseFile.path?.let { FileTimeUtil.addOrUpdateFileTime(it, baseFile.dateModified) }
            }
            val count = selectBaseFileBean.size.toString()
            val time = CommonUtils.getDateAndTimeFormat(context, System.currentTimeMillis())
            OptimizeStatisticsUtil.reportOperation(
                OptimizeStatisticsUtil.OperationInfo(count, "open_with", time, "", selectBaseFileBean)
            )
        }

        fun exitSelectionOnRename() {
            if (!isStatisticsEnabled()) {
                setSelectionMode(1)
            }
        }

        /**
         * For a successful rename that returns a Pair of old and new path, renames the entry on IO
         * and then rebuilds. The rename is reported whatever the result.
         */
        fun onRenameDone(context: Context, result: Boolean, data: Any?, selectBaseFileBean: List<FileItem2>) {
            FileManagerLog.debug(TAG, "onClickRename onActionDone $result;$data")
            if (result && data is Pair<*, *>) {
                val state = getState().value
                if (state != null) {
                    launchSafely {
                        withContext(Dispatchers.IO) {
                            renameSelectData(state.sourceList, data.first as? String, data.second as? String)
                        }
                        setUiData(getState().value?.sourceList)
                    }
                }
            }
            val count = selectBaseFileBean.size.toString()
            val time = CommonUtils.getDateAndTimeFormat(context, System.currentTimeMillis())
            OptimizeStatisticsUtil.reportOperation(
                OptimizeStatisticsUtil.OperationInfo(count, "rename", time, "", selectBaseFileBean)
            )
        }

        /**
         * Reports the upload with the number of files and the current time.
         */
        fun onUploadCloudDone(context: Context, selectBaseFileBean: List<FileItem2>) {
            val count = selectBaseFileBean.size.toString()
            val time = CommonUtils.getDateAndTimeFormat(context, System.currentTimeMillis())
            OptimizeStatisticsUtil.reportOperation(
                OptimizeStatisticsUtil.OperationInfo(count, "upload_cloud", time, "", selectBaseFileBean)
            )
        }
    }

    /**
     * Maps operation codes from RecentOperate to handlers and ignores codes not listed.
     */
    class RecentOperationObserver(
        private val recentBridge: RecentOperate.RecentOperateBridge,
        private val actionImpl: FileActionCallbacks
    ) : RecentOperate.FileOperationObserver {

        override fun onActionCancelled(operate: Int) {
            if (operate == 12) {
                actionImpl.onDeleteCancelled(getSelectFileList())
            }
        }

        override fun onActionReloadData(operate: Int) {
            when (operate) {
                4 -> actionImpl.exitSelectionOnRename()
                5 -> actionImpl.onEncryptCancelled(getSelectFileList())
                10 -> actionImpl.refreshAfterCopy(recentBridge.getCopyTargetPath(), getSelectFileList())
                11 -> actionImpl.refreshAfterCut(recentBridge.getCutTargetPath(), getSelectFileList())
                19 -> actionImpl.exitSelectionMode()
            }
        }

        fun getContext(): Context = recentBridge.getOwnerContext()

        /**
         * Returns the bridge's selection at the time of the call, not the one from when the action
         * started.
         */
        fun getSelectFileList(): List<FileItem2> = recentBridge.getSelectedFiles()

        override fun onActionDone(operate: Int, result: Boolean, data: Any?) {
            when (operate) {
                3 -> actionImpl.onDecompressDone(result)
                4 -> actionImpl.onRenameDone(getContext(), result, data, getSelectFileList())
                5 -> actionImpl.onEncryptDone(getContext(), result, data, getSelectFileList())
                // Code 7 uses the first file of the bridge's selection.
                7 -> actionImpl.onOpenWithDone(getContext(), result, getSelectFileList()[0], getSelectFileList())
                8 -> actionImpl.onUploadCloudDone(getContext(), getSelectFileList())
                11 -> actionImpl.onCutDone(result, data, getSelectFileList())
                12 -> actionImpl.onDeleteDone(result, data, getSelectFileList())
            }
        }
    }

    /**
     * Adds the grouped source list and all file entries to the base list state. hasData is true
     * only for states posted by postFileList.
     */
    class RecentListState(
        val sourceList: MutableList<RecentFileGroup>,
        fileList: List<RecentEntry>,
        val allEntityList: List<RecentEntry>,
        stateModel: ListStateHolder,
        selectedList: ArrayList<Int>,
        keyMap: HashMap<Int, FileItem2>
    ) : FileListState(fileList, stateModel, selectedList, keyMap) {
        var hasData = false
    }

    /**
     * Opens a tapped item. A missing file shows a toast, a touch claimed by PCConnectAction stops
     * here, and without an activity nothing opens. Non-archives open with their media id list, and
     * archives of type 128 go to the compress preview when FileExistChecker does not open them.
     */
    fun onItemClick(item: FileItem, event: MotionEvent, activity: BaseVMActivity?) {
        viewModelScope.launch {
            if (item.exists().not()) {
                ToastUtils.showToast(R.string.toast_file_not_exist)
                return@launch
            }
            if (PCConnectAction.dispatchFileTouch(item, event)) {
                return@launch
            }
            if (activity == null) return@launch
            OptimizeStatisticsUtil.reportRecentFileOpen(item)

            if (item.fileType != 128) {
                // A nested launch gathers the media ids on IO and opens the file on Main, while
                // the outer coroutine returns at once.
                viewModelScope.launch(Dispatchers.IO) {
                    val list = getMediaItems(item)
                    withContext(Dispatchers.Main) {
                        openFile(activity, item, list)
                    }
                }
                return@launch
            }

            //压缩相关
            if (FileExistChecker.checkExistAndOpen(activity, item).not()) {
                val observer = RecentActionObserver(activity, item)

                // The preview's result goes to RecentActionObserver, and the open-with report is
                // sent from this callback.
                mFileAction = PreviewCompressController(activity.lifecycle, item, observer).execute(
                    object : OpenCallback(activity) {
                        override fun onActionDone(result: Boolean, data: Any?) {
                            mActionCallbacks.onOpenWithDone(activity, result, item, listOf(item))
                        }
                    }
                )

            }
        }
    }

    /**
     * Opens the item with its media id list and, on success, hands it to RecentCallbackHolder.
     */
    private fun openFile(
        activity: BaseVMActivity,
        item: FileItem,
        list: ArrayList<String>?
    ){
        val openCallback = object : OpenCallback(activity) {
            override fun onActionDone(result: Boolean, data: Any?) {
                if (result) {
                    RecentCallbackHolder.getInstance().setCallback(item)
                }
            }
        }
        val openBuilder = FileActionOpen.Companion.Builder(activity, item)
            .setRecent(true)
        mFileAction =
            openBuilder.setOrderMediaIdList(list)
                .build()
                .execute(openCallback)
    }

    /**
     * Hands the opened archive to RecentCallbackHolder on success. Cancel and finish do nothing.
     */
    private inner class RecentActionObserver(val activity: BaseVMActivity, val item: FileItem) :
        FileDecompressObserver(activity) {
        override fun onActionDone(result: Boolean, data: Any?) {
            com.velvatra.common.utils.LogUtils.debugWithTag(
                "MainRecentViewModel",
                "FileActionOpen onActionDone $result"
            )
            if (result) {
                RecentCallbackHolder.getInstance().setCallback(item)
            }
        }

        override fun onCancelled() {
        }

        override fun onFinished() {
        }
    }

    private fun openFiles(
        activity: ComponentActivity,
        entry: RecentEntry,
        list: ArrayList<FileItem>
    ) {
        val openCallback = object : OpenCallback(activity) {
            override fun onActionDone(result: Boolean, data: Any?) {
                mActionCallbacks.onOpenWithDone(activity, result, entry, listOf(entry))
            }
        }
        val openBuilder = FileActionOpen.Companion.Builder(activity, entry)
            .setRecent(true)
        mFileAction =
            openBuilder.setOrderMediaIdList(list)
                .build()
                .execute(openCallback)
    }

    /**
     * Sends rename results to onRenameDone with the list it was created with.
     */
    private inner class RenameObserver(
        private val activity: ComponentActivity,
        val model: MainRecentViewModel,
        val list: ArrayList<FileItem>
    ) : RenameActionBase(activity) {
        override fun onActionDone(result: Boolean, data: Any?) {
            mActionCallbacks.onRenameDone(activity, result, data, list)
        }

        override fun onFinished() {
        }
    }

    private fun moveDelete(
        flag: Boolean,
        info: List<FileItem2>,
        selectMode: CoroutineDispatcher
    ) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                moveDeleteRefresh(info, selectMode)
            }

            if (flag.not()) {
                setSelectionMode(1)
            }
        }
    }

    private suspend fun moveDeleteRefresh(
        info: List<FileItem2>,
        selectMode: CoroutineDispatcher
    ) {
        com.velvatra.common.utils.LogUtils.debugWithTag(
            "MainRecentViewModel",
            "moveDeleteCompleteRefreshUI start"
        )
        for (o in info) {
            if (!JavaFileHelper.fileExists(o)) {
                updateFileItem(o)
            } else {
                com.velvatra.common.utils.LogUtils.debugWithTag(
                    "MainRecentViewModel",
                    "deleteFile file is null or not update"
                )
            }
        }
        val originSchedule = uiState.value
        val selectedList = originSchedule?.fileList
        updateListData(selectedList, true, selectMode)
        com.velvatra.common.utils.LogUtils.debugWithTag(
            "MainRecentViewModel",
            "moveDeleteCompleteRefreshUI end"
        )
    }

    private object EmptyItemPredicate :
        (RecentFileGroup) -> Boolean {
        override fun invoke(item: RecentFileGroup): Boolean {
            return (item.items.isEmpty())
        }
    }

    private fun filterIds(
        ids: HashMap<Int, Any?>,
        selectedIds: ArrayList<Int>,
        list: List<Any?>
    ) {
        val selectedList = uiState.value!!.selectedList
        selectedList.forEach { id ->
            if (ids.containsKey(id)) {
                selectedIds.add(id)
            }
        }

        selectItems2(selectedIds)
    }

    private object EmptyGroupPredicate :
        (RecentFileGroup) -> Boolean {
        override fun invoke(item: RecentFileGroup): Boolean {
            return (item.items.isEmpty())
        }
    }

    private object ScanModeProvider :
        () -> MutableLiveData<Int> {

        private val mockedData = "recent_scan_mode_sp_key"
        override fun invoke(): MutableLiveData<Int> {
            val mode =
                PreferenceUtils.getInt(key = mockedData, defaultValue = 0)
            // a stored value of 0 falls back to mode 2
            val defaultValue =
                if (mode == 0) {
                    2
                } else {
                    mode
                }
            return MutableLiveData(defaultValue)
        }
    }
}

/*
 * The recent page's callbacks of its file actions: each hands the action's end to the view
 * model's FileActionCallbacks, which refresh the list.
 */

private class OpenFileObserver(
    private val context: Context,
    private val viewModel: MainRecentViewModel
) : ActionCallback {
    /**
     * Reads the selection when the action ends. With nothing selected, nothing is reported.
     */
    override fun onActionDone(result: Boolean, data: Any?) {
        val file = viewModel.getSelectedFiles().firstOrNull() ?: return
        viewModel.mActionCallbacks.onOpenWithDone(context, result, file, listOf(file))
    }
}

private class CopyFileObserver(
    private val context: Context,
    private val viewModel: MainRecentViewModel,
    private val destPath: String,
    private val files: List<FileItem2>
) : ActionCallback {
    /**
     * Refreshes the list before leaving selection mode, whatever the result.
     */
    override fun onActionDone(result: Boolean, data: Any?) {
        viewModel.mActionCallbacks.refreshAfterCopy(destPath, files)
        viewModel.mActionCallbacks.exitSelectionMode()
    }
}

private class CutFileObserver(
    private val context: Context,
    private val viewModel: MainRecentViewModel,
    private val files: List<FileItem2>,
    private val compress: Boolean,
    private val destPath: String
) : ActionCallback {
    /**
     * Removes the source entries and any entries at the target paths, then leaves selection mode.
     */
    override fun onActionDone(result: Boolean, data: Any?) {
        viewModel.mActionCallbacks.refreshAfterCut(destPath, files)
        viewModel.mActionCallbacks.exitSelectionMode()
    }
}

private class DeleteObserver(
    private val context: Context,
    private val viewModel: MainRecentViewModel,
    private val files: List<FileItem2>
) : ActionCallback {
    /**
     * Removes the deleted files, then leaves selection mode unless the loading flag is set.
     */
    override fun onActionDone(result: Boolean, data: Any?) {
        viewModel.mActionCallbacks.onDeleteDone(result, data, files)
        viewModel.mActionCallbacks.exitSelectionMode()
    }

    /**
     * A cancelled delete only redraws the list.
     */
    override fun onActionCancel() {
        viewModel.mActionCallbacks.onDeleteCancelled(files)
    }
}

private class CompressObserver(
    private val context: Context,
    private val viewModel: MainRecentViewModel
) : ActionCallback {
    /**
     * Leaves selection mode and rebuilds the rows from the current grouped list.
     */
    override fun onActionDone(result: Boolean, data: Any?) {
        viewModel.mActionCallbacks.exitSelectionMode()
        viewModel.reloadData()
    }
}

private open class DecompressObserver(
    private val context: Context,
    private val viewModel: MainRecentViewModel
) : ActionCallback {
    /**
     * Every end of a decompression leaves selection mode.
     */
    override fun onActionDone(result: Boolean, data: Any?) {
        viewModel.mActionCallbacks.onDecompressDone(result)
    }
}

/** The same as [DecompressObserver], for a decompression started again for a pending archive. */
private class DecompressRetryObserver(
    context: Context,
    viewModel: MainRecentViewModel
) : DecompressObserver(context, viewModel)

private class CloudDriverObserver(
    private val context: Context,
    private val viewModel: MainRecentViewModel,
    private val files: List<FileItem2>
) : ActionCallback {
    /**
     * Reports the upload; the list is not rebuilt.
     */
    override fun onActionDone(result: Boolean, data: Any?) {
        viewModel.mActionCallbacks.onUploadCloudDone(context, files)
    }
}

/** Starts the encryption of the selected files once the encrypt service is bound. */
private class EncryptServiceCallback(
    private val activity: ComponentActivity,
    private val viewModel: MainRecentViewModel
) : FileEncryptController.ServiceConnector {
    /**
     * A null service, or an activity that is not an EncryptActivity, starts nothing.
     */
    override fun onConnected(service: FileEncryptController.EncryptService?) {
        if (service != null && activity is EncryptActivity) {
            viewModel.encryptSelectedFiles(activity, activity, service)
        }
    }
}
