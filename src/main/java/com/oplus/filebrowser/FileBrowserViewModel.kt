/*
 * Keeps the state of a folder browser page: the stack of visited paths, the list or grid scan
 * mode, the selection and the scroll target, and it tells a loader which folder to list. Each
 * navigation method (openFile, clickPathBar, handleBackPath, setCurrentPathFromOtherSide,
 * loadPath) updates positionModel and pathInfo, sets the needScroll and needReload flags, then
 * calls BrowserLoaderCallback.loadFiles, which points the SelectFileBrowserLoader at a path and
 * forces a load. When a result arrives, deliverLoadResult applies keyMap display names.
 * loadKeyMapAndFilter then keeps only the selected keys that are still present, pushes any
 * pendingPosition, publishes a new FileListState and posts scroll targets. launchKeyMapLoad fills
 * keyMap in the background and relabels the list already shown.
 */
package com.oplus.filebrowser

import android.content.Context
import androidx.lifecycle.MutableLiveData
import backaction.BackAction
import backaction.PathBackAction
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.back.PredictiveBackUtils.addBackChecker
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.controller.LoaderController
import com.velvatra.common.controller.PrivacyPolicyController
import com.velvatra.common.utils.FileManagerConfig
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.FolderPackageUtil
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.ToastUtils
import com.oplus.dropdrag.SelectionTracker
import com.oplus.selectdir.filebrowser.SelectFileBrowserLoader
import app.filelist.FileItem2
import app.filelist.ListStateHolder
import app.filelist.PathLoadResult
import app.filelist.SelectionViewModel
import app.filelist.FileListState as BaseFileListState
import app.fileops.path.FileBrowsePathHelper
import app.fileops.path.FilePathHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.callback.BaseLoader
import app.filelist.BaseViewModel
import app.filelist.ContentLoader
import app.helper.VolumeEnvironment
import java.io.File
import java.util.Locale

class FileBrowserViewModel : SelectionViewModel() {

    /**
     * Stack of visited paths, created by updatePathInfo on its first call; while it is null, every
     * push, pop and back registration is skipped and handleBackPath returns false.
     */
    var pathInfo: FileBrowsePathHelper? = null
    /**
     * Set true by each navigation method and set false by launchKeyMapLoad; after a load,
     * positionModel is only reposted when this is true.
     */
    var needScroll: Boolean = false
    /**
     * Path, list position and offset recorded by openFile; loadKeyMapAndFilter pushes it onto
     * pathInfo after the next load and then clears it.
     */
    var pendingPosition: FilePathHelper.PathInfo? = null
    var isSearchEnabled: Boolean = false
    /**
     * Only when true does resolveShortcutRoot compute and track a shortcut root.
     */
    var isFromShortcutFolder = false

    // 路径到显示名称的映射
    var keyMap: HashMap<String, String>? = null
    /**
     * Built once, by the first backupCurrentPath call made while search is on; it keeps the
     * currentPath value from that moment and is reused for later registrations.
     */
    private var backHandler: BackAction? = null

    //列表模式和选择模式
    val displayModeState = ListStateHolder(
        MutableLiveData(1)
    )

    /**
     * Set true by openFile and setCurrentPathFromOtherSide and false by clickPathBar and
     * handleBackPath; it is separate from the private flag of the same name in
     * BrowserLoaderCallback.
     */
    var needReload: Boolean = true

    /**
     * The object in here is mutated in place by the navigation methods, so observers only hear of
     * a change when it is set or posted again.
     */
    val positionModel = MutableLiveData<PositionModel>()

    /**
     * A stored value of 0 (nothing saved yet) becomes 1; getSelectionLayoutType maps 1 to LIST and
     * any other value to GRID. The config is read on first access only.
     */
    val scanModeLiveData by lazy {
        val scanMode = FileManagerConfig.getInt("file_browser_scan_mode", 0)
        MutableLiveData(
            if (scanMode == 0) 1
            else scanMode
        )
    }
    /**
     * Handed to BaseLoader by browserLoaderCallback's constructor, so it must be declared above
     * that field; properties initialize in declaration order and would still be null otherwise.
     */
    val loadState = MutableLiveData<Int>()

    /** The file shown in the preview pane beside the list. */
    val previewFile = MutableLiveData<FileItem2>()

    /**
     * Created in the initializer with this view model, so it can reach positionModel, keyMap and
     * loadState.
     */
    val browserLoaderCallback = BrowserLoaderCallback(this)
    /**
     * Read by handleBackPath and captured by the PathBackAction that backupCurrentPath builds.
     */
    var currentPath: String = ""
    /**
     * Stays empty until resolveShortcutRoot sees a path that has a parent; after that it is only
     * ever rewritten segment by segment.
     */
    private var shortcutRootPath: String = ""
    /**
     * Set by onPathChanged; scrollToCurrentPath looks for it in each load result and clears it
     * once it is found.
     */
    var targetPath: String = ""
    /**
     * Starts at -1; scrollToCurrentPath posts the index of targetPath in the loaded list.
     */
    var scrollPosition = MutableLiveData<Int>(-1)

    /**
     * Counts items that have no headerLabel, then subtracts one for each item of type 105,
     * labelled or not. Example: three unlabelled files plus one labelled type-105 item give 3 - 1
     * = 2. updateSelection compares this count with the selection size to choose between
     * select-all and clear.
     */
    override fun getItemCount(): Int {
        var fileSizeWithOutHide = 0
        selectionState.value?.fileList?.let {
            it.forEach { file: FileItem2 ->
                if (file.headerLabel == null) {
                    fileSizeWithOutHide++
                }
                val itemType = file.itemType
                // 类型为105的条目不计入
                if (itemType != null && itemType == 105) {
                    fileSizeWithOutHide--
                }
            }
        }
        FileManagerLog.debugWithTag(TAG, "getRealFileSize $fileSizeWithOutHide")
        return fileSizeWithOutHide
    }

    override fun getSelectionLayoutType(): SelectionTracker.LAYOUT_TYPE {
        return if (scanModeLiveData.value == 1) SelectionTracker.LAYOUT_TYPE.LIST
        else SelectionTracker.LAYOUT_TYPE.GRID
    }

    /**
     * Reloads whatever path the loader already has; loadFiles with defaults leaves that path
     * unchanged.
     */
    override fun onDelayedLoad() {
        reloadCurrentPath()
    }

    override fun onPathChanged(path: String) {
        targetPath = path
    }

    private fun clearPendingPosition() {
        pendingPosition = null
    }

    /**
     * Runs the same steps as the other navigation methods: leave list model 2, push the path,
     * point positionModel at it, and load with needReload set to true.
     */
    fun setCurrentPathFromOtherSide(path: String) {
        FileManagerLog.debugWithTag(TAG, "setCurrentFromOtherSide path $path")
        if (displayModeState.getListModel().value == 2) {
            setSelectionMode(1)
        }
        pathInfo?.let {
            it.pushTo(path)
        }
        // Changes the held object without notifying observers; loadKeyMapAndFilter reposts it
        // after the load because needScroll is true.
        positionModel.value?.mCurrentPath = path
        needReload = true
        needScroll = true
        clearPendingPosition()
        browserLoaderCallback.loadFiles(path, true)
    }

    /**
     * With no arguments, loadFiles keeps the loader's path and sets the callback's needReload to
     * false.
     */
    fun reloadCurrentPath() {
        browserLoaderCallback.loadFiles()
    }

    /** Posted by checkRefresh; the page reloads the folder shown when it sees it. */
    val refreshLiveData = MutableLiveData<Boolean>()

    /** The page came back: its folder may have changed meanwhile, so the page is asked to reload. */
    fun checkRefresh() {
        refreshLiveData.value = true
    }

    /** Opened from a file's detail page (the page's "fromDetail" argument). */
    private var fromDetail = false

    fun setFromDetail(value: Boolean) {
        fromDetail = value
    }

    fun isFromDetail(): Boolean = fromDetail

    /**
     * 搜索开启时注册返回处理
     */
    private fun backupCurrentPath(file: String) {
        // Does nothing unless search is on. If pathInfo is still null when no handler exists yet,
        // it returns without registering anything.
        if (!isSearchEnabled) {
            return
        }

        if (backHandler == null) {
            pathInfo?.let {
                backHandler = PathBackAction(it, currentPath, true)
            } ?: return
        }

        // The handler, once built, is passed to addBackChecker on every call.
        backHandler?.let {
            addBackChecker(it)
        }
    }

    /**
     * Returns null unless a non-empty path is given and isFromShortcutFolder is set; otherwise it
     * returns the stored root, creating or adjusting that root first.
     */
    fun resolveShortcutRoot(currentPath: String?): String? {
        FileManagerLog.debugWithTag(
            TAG, "mShortcutFolderRootPath=" + shortcutRootPath +
                " currentPath=" + currentPath + " isFromShortcutFolder=" + isFromShortcutFolder
        )
        var shortcutRoot: String? = null
        if (!currentPath.isNullOrEmpty() && isFromShortcutFolder) {
            if (shortcutRootPath.isEmpty()) {
                // On the first call the root becomes the parent of the given path. If there is no
                // parent, the stored root stays empty, the method returns an empty string and the
                // next call tries again.
                File(currentPath).parentFile?.let {
                    shortcutRoot = it.absolutePath
                }
                shortcutRootPath = shortcutRoot ?: ""
                FileManagerLog.debugWithTag(TAG, "init mShortcutFolderRootPath=$shortcutRootPath")
            } else {
                val rootPaths =
                    shortcutRootPath.split(File.separator.toRegex()).dropWhile { it.isEmpty() }
                        .toTypedArray()
                val currentPaths = currentPath.split(File.separator.toRegex())
                    .dropWhile { it.isEmpty() }
                    .toTypedArray()

                // When the root has no more segments than the current path, each root segment that
                // differs is replaced by the one at the same index, so the depth stays the same.
                // Example: root /storage/a/b with current /storage/c/b/x becomes /storage/c/b. A
                // current path shorter than the root leaves the root unchanged.
                if (rootPaths.size <= currentPaths.size) {
                    var changeRoot = false
                    for (index in rootPaths.indices) {
                        if (rootPaths[index] != currentPaths[index]) {
                            rootPaths[index] = currentPaths[index]
                            changeRoot = true
                        }
                    }
                    if (changeRoot) {
                        shortcutRootPath =
                            File.separator + rootPaths.joinToString(File.separator)
                        FileManagerLog.debugWithTag(
                            TAG, "change after mShortcutFolderRootPath=$shortcutRootPath"
                        )
                    }
                }
            }
            shortcutRoot = shortcutRootPath
        }
        return shortcutRoot
    }

    /**
     * @param position 路径在路径集合中的位置（startIndex：0 endIndex：size-1）
     */
    fun clickPathBar(position: Int) {
        if (displayModeState.getListModel().value == 2) {
            setSelectionMode(1)
        }
        // position counts from the start of the bar, so the number of levels to pop is count -
        // position - 1. Example: 4 entries and a tap on position 1 pop 2 levels. With no pathInfo
        // the count falls back so that this gives 0, and popTo on null yields null, so nothing
        // happens.
        val count = pathInfo?.getPathCount() ?: (position + 1)
        val value = count - position - 1
        val pathInfo = pathInfo?.popTo(value)
        FileManagerLog.debugWithTag(TAG, "clickPathBar pathInfo=$pathInfo")
        if (pathInfo != null) {
            // Unlike openFile, this navigation marks needReload false.
            needReload = false
            positionModel.value?.mCurrentPath = pathInfo.getPath()
            events.value = null
            needScroll = true
            clearPendingPosition()
            browserLoaderCallback.loadFiles(pathInfo.getPath(), true)

            // The back handler is registered after the load has been requested.
            backupCurrentPath(pathInfo.getPath())
        }
    }

    fun switchSdcardMode(context: Context) {
        // Any value other than 1, not only 2, switches to 1. The statistics value is "1" when
        // switching to 1 and "0" when switching to 2.
        if (scanModeLiveData.value != 1) {
            scanModeLiveData.value = 1
            StatisticsUtils.statisticsMapEvent(context, "sdcard_switch",
                mapOf("sdcard_switch" to "1"))
        } else {
            scanModeLiveData.value = 2
            StatisticsUtils.statisticsMapEvent(context, "sdcard_switch",
                mapOf("sdcard_switch" to "0"))
        }
        // The value is saved so that the lazy initializer of scanModeLiveData reads it on the next
        // start.
        scanModeLiveData.value?.let {
            FileManagerConfig.putInt("file_browser_scan_mode", it)
        }
    }

    fun updateSelection() {
        // If the selection size equals getItemCount, everything is cleared; otherwise the
        // selection is rebuilt from all unlabelled items. A null selection state gives null here,
        // which never equals the count, so the else branch runs.
        if (getItemCount() == selectionState.value?.selectedList?.size) {
            selectionState.value?.selectedList?.clear()
        } else {
            selectionState.value?.selectedList?.clear()
            // 全选：记录无标签条目路径小写后的hashcode
            selectionState.value?.fileList?.forEach { file ->
                if (file.headerLabel == null) {
                    file.path?.let {
                        selectionState.value?.selectedList?.add(it.lowercase(Locale.getDefault()).hashCode())
                    }
                }
            }
        }

        // The state was changed in place, so the same object is set again to notify observers.
        selectionState.setValue(selectionState.value)
    }

    fun loadPath(controller: LoaderController?, path: String) {
        // On the first call positionModel must be set before initLoader, because createLoader
        // reads the path from it. On later calls a new path resets position and offset and loads
        // with needReload true, while the same path reloads with false.
        if (browserLoaderCallback.loader == null) {
            positionModel.value = PositionModel(path, 0, 0)
            pathInfo?.let {
                it.pushTo(path)
            }
            controller?.initLoader(1, browserLoaderCallback)
        } else {
            if (path != positionModel.value?.mCurrentPath) {
                positionModel.value = PositionModel(path, 0, 0)
                pathInfo?.let {
                    it.pushTo(path)
                }
                browserLoaderCallback.loadFiles(path, true)
            } else {
                browserLoaderCallback.loadFiles()
            }
        }
    }

    fun updatePathInfo(currentPath: String) {
        val shortcutRoot = resolveShortcutRoot(currentPath)
        val pathInfo = pathInfo
        // The helper is created on the first call. Later paths are pushed only when they do not
        // start with the root path, ignoring case; a null root becomes "*", so the path is pushed
        // unless it starts with "*".
        if (pathInfo == null) {
            this.pathInfo = FileBrowsePathHelper(
                currentPath,
                isFromShortcutFolder, shortcutRoot
            )
        } else {
            val rootPath = pathInfo.getRootPath() ?: "*"
            if (!currentPath.startsWith(rootPath, true)) {
                pathInfo.pushTo(currentPath, shortcutRoot ?: "")
            }
        }
    }

    fun launchKeyMapLoad() {
        // Nothing is loaded until the privacy policy has been agreed.
        if (!PrivacyPolicyController.checkAgreedIn(MyApplication.getContext())) return
        launchSafely {
            withContext(Dispatchers.IO) {
                // The map is fetched on the IO dispatcher. Relabelling happens on Main and only
                // when a file list is already published, since that list is shown by observers.
                keyMap = FolderPackageUtil.getAllPathAndName()
                selectionState.value?.fileList?.let { files ->
                    withContext(Dispatchers.Main) {
                        keyMap?.let {
                            for (file in files) {
                                val title: String? = it[file.path]
                                // Only non-empty titles replace the display name; paths with no
                                // entry keep the name they had.
                                if (title != null && title.length > 0) {
                                    file.displayName = title
                                }
                            }
                        }

                        // The same state object is set again so the new names appear; needScroll
                        // is cleared first so this republish is not treated as a navigation.
                        needScroll = false
                        selectionState.setValue(selectionState.value)
                    }
                }
            }
        }
    }

    fun openFile(activity: BaseVMActivity?, baseFile: FileItem2, position: Int, offset: Int) {
        launchSafely {
            // A null or empty path, or one that no longer exists on disk, shows a toast and stops.
            if (baseFile.path.isNullOrEmpty() || !File(baseFile.path!!).exists()) {
                ToastUtils.showToast(StringRes.toast_file_not_exist)
                return@launchSafely
            }
            // Only directories move the browser, and only when an activity is given; for any other
            // item this method does nothing after the existence check.
            if (activity != null && baseFile.isDirectory) {
                baseFile.path?.let { path ->
                    positionModel.value?.mCurrentPath = path
                    needReload = true
                    needScroll = true
                    clearPendingPosition()
                    pendingPosition = FilePathHelper.PathInfo(path, position, offset)
                    backupCurrentPath(path)
                    // Opening the data folder under internal storage, compared ignoring case,
                    // reports an extra statistics event.
                    if (dataPath.equals(path, true)) {
                        StatisticsUtils.statisticsCommonEvent(
                            MyApplication.getContext(), "android_data",
                        )
                    }
                    browserLoaderCallback.loadFiles(path, true)
                    OptimizeStatisticsUtil.reportClickStorageFolderFile(path, "folder")
                    OptimizeStatisticsUtil.reportClickEachCategoryFile(baseFile, "phone_storage")
                }
            }
        }
    }

    /**
     * Returns true when it handled back itself. Leaving list model 2 comes first. With search on,
     * it returns false when currentPath contains the shown path, which leaves back to the caller.
     */
    fun handleBackPath(): Boolean {
        if (displayModeState.getListModel().value == 2) {
            setSelectionMode(1)
            return true
        }
        if (isSearchEnabled && currentPath.isNotEmpty()) {
            val mCurrentPath = positionModel.value?.mCurrentPath
            if (!mCurrentPath.isNullOrEmpty() && currentPath.contains(mCurrentPath)) {
                return false
            }
        }

        // After a pop, the new top of the stack provides the path plus the list position and
        // offset to restore. If nothing was popped or the top has no path, the method returns
        // false.
        if (pathInfo?.popPath() != null) {
            val pathInfo = pathInfo?.getCurrentPathInfo()
            val path = pathInfo?.getPath()
            if (pathInfo != null && path != null) {
                needReload = false
                positionModel.value?.mCurrentPath = path
                positionModel.value?.mPosition = pathInfo.getPosition()
                positionModel.value?.mOffset = pathInfo.getOffsetY()
                needScroll = true
                clearPendingPosition()
                browserLoaderCallback.loadFiles(path, true)

                backupCurrentPath(path)
                return true
            }
        }
        return false
    }

    /**
     * Adds fileBrowserTarget, the positionModel LiveData, to the base list state so that consumers
     * of the state can reach the scroll target.
     */
    class FileListState(
        fileList: List<FileItem2>,
        stateModel: ListStateHolder,
        selectedList: ArrayList<Int>,
        target: MutableLiveData<PositionModel>?,
        keyMap: HashMap<Int, FileItem2>
    ) : BaseFileListState(fileList, stateModel, selectedList, keyMap) {

        var fileBrowserTarget: MutableLiveData<PositionModel>? = null

        init {
            fileBrowserTarget = target
        }
    }

    /**
     * Equality and hash cover all three mutable fields. Navigation methods mutate an instance in
     * place, so it should not be kept as a key in hashed collections.
     */
    class PositionModel(var mCurrentPath: String, var mPosition: Int, var mOffset: Int) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is PositionModel) return false

            if (mCurrentPath != other.mCurrentPath) return false
            return mPosition == other.mPosition && mOffset == other.mOffset
        }

        override fun hashCode(): Int {
            var result = mCurrentPath.hashCode()
            result = 31 * result + mPosition.hashCode()
            result = 31 * result + mOffset.hashCode()
            return result
        }

        override fun toString(): String {
            return "PositionModel(mCurrentPath=$mCurrentPath, mPosition=$mPosition, mOffset=$mOffset)"
        }
    }

    class BrowserLoaderCallback(
        viewModel: FileBrowserViewModel,
    ) : BaseLoader(viewModel, viewModel.loadState) {

        /**
         * Overwritten by every loadFiles call and read through isNeedReload.
         */
        private var needReload = true

        /**
         * The loader starts at the path positionModel holds when the loader is created, or at an
         * empty string if no position is set.
         */
        override fun createLoader(viewModel: BaseViewModel?): ContentLoader =
            SelectFileBrowserLoader(
                MyApplication.getContext(),
                (viewModel as? FileBrowserViewModel)?.positionModel?.value?.mCurrentPath ?: "",
            )

        override fun deliverLoadResult(viewModel: BaseViewModel?, data: Any?) {
            val result = data as? PathLoadResult
            val size = result?.resultList?.size
            FileManagerLog.debugWithTag(
                TAG, "onLoadComplete in browser: size=$size"
            )
            // Data that is null or not a PathLoadResult is dropped without changing any state.
            if (result == null) {
                return
            } else {
                if (viewModel is FileBrowserViewModel) {
                    val keyMap = viewModel.keyMap
                    keyMap?.let {
                        for (file in result.resultList) {
                            val title: String? = it[file.path]
                            if (title != null && title.length > 0) {
                                file.displayName = it[file.path]
                            }
                        }
                    }
                    // resultMap is passed on as the key map that selected keys are checked
                    // against.
                    loadKeyMapAndFilter(viewModel, result.resultList, result.resultMap)
                } else {
                    FileManagerLog.debugWithTag(
                        TAG, "onLoadComplete viewModel is null"
                    )
                }
            }
        }

        fun isNeedReload(): Boolean {
            return needReload
        }

        /**
         * A null or empty path keeps the loader's current path. If the loader does not exist yet,
         * only the flag is stored and no load starts.
         */
        fun loadFiles(path: String? = null, needReload: Boolean = false) {
            this.needReload = needReload
            val loader = loader as SelectFileBrowserLoader?
            loader?.apply {
                path?.let { if (it.isNotEmpty()) this.path = it }
                forceLoad()
            }
        }
    }

    companion object {
        private const val TAG = "FileBrowserViewModel"

        /**
         * Computed once, on first use, from the internal storage path; openFile compares against
         * it.
         */
        val dataPath: String by lazy {
            "${VolumeEnvironment.getInternalSdPath(MyApplication.getContext())}${File.separator}android${File.separator}data"
        }

        private val obbPath: String by lazy {
            "${VolumeEnvironment.getInternalSdPath(MyApplication.getContext())}${File.separator}android${File.separator}obb"
        }

        /**
         * The selection is filtered on the IO dispatcher against a copy of the selected keys, and
         * only keys present in the new result map stay selected. The map is then cast to Int keys
         * for FileListState.
         */
        fun loadKeyMapAndFilter(
            viewModel: FileBrowserViewModel, loadData: List<FileItem2>,
            keyMap: HashMap<Any, FileItem2>
        ) {
            viewModel.displayModeState.updateInitState(true)
            viewModel.launchSafely {
                val selectedView = ArrayList<Int>()
                if (viewModel.selectionState.value?.selectedList?.size
                        ?.let {
                            it > 0
                        } == true
                ) {
                    val selectedSnapshot = ArrayList(viewModel.selectionState.value!!.selectedList)
                    withContext(Dispatchers.IO) {
                        for (item in selectedSnapshot) {
                            if (keyMap.containsKey(item)) {
                                selectedView.add(item)
                            }
                        }
                    }
                }
                // The recorded position is pushed only when positionModel holds a value; it is
                // cleared either way.
                viewModel.pendingPosition?.let {
                    viewModel.positionModel.value?.mCurrentPath?.let { _ ->
                        viewModel.pathInfo?.pushPathInfo(it)
                    }
                    viewModel.pendingPosition = null
                }
                // An empty result while the list model is 2 switches the model back to 1 before
                // the new state is published.
                if (loadData.isEmpty() && viewModel.displayModeState.getListModel().value == 2) {
                    FileManagerLog.debugWithTag(
                        TAG, "onLoadComplete mResultList is empty change to normal mode"
                    )
                    viewModel.displayModeState.getListModel().value = 1
                }
                viewModel.selectionState
                    .setValue(
                        FileListState(
                            loadData,
                            viewModel.displayModeState,
                            selectedView,
                            viewModel.positionModel,
                            @Suppress("UNCHECKED_CAST") (keyMap as HashMap<Int, FileItem2>)
                        )
                    )
                FileManagerLog.debugWithTag(
                    TAG, "handleLoadComplete mNeedScroll=" + viewModel.needScroll + ",mPositionModel=" + viewModel.positionModel.value
                )
                // The same object is posted again so observers receive the restored path, position
                // and offset and scroll.
                if (viewModel.needScroll) {
                    viewModel.positionModel.postValue(viewModel.positionModel.value)
                }
                scrollToCurrentPath(viewModel, loadData)
            }
        }

        /**
         * Matches targetPath against the loaded paths exactly, case included. If no path matches,
         * targetPath is kept so a later load can still scroll to it.
         */
        private fun scrollToCurrentPath(viewModel: FileBrowserViewModel,
                                        loadData: List<FileItem2>) {
            if (viewModel.targetPath.isEmpty()) {
                return
            }
            val paths = ArrayList<String?>(loadData.size)
            for (file in loadData) {
                paths.add(file.path)
            }
            val index = paths.indexOf(viewModel.targetPath)
            if (index != -1) {
                viewModel.scrollPosition.postValue(index)
                viewModel.targetPath = ""
            }
        }
    }
}
