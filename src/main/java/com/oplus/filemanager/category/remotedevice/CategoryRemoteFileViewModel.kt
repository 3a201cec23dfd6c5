package com.oplus.filemanager.category.remotedevice

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import app.callback.BaseLoader
import app.filelist.BaseViewModel
import app.filelist.ContentLoader
import app.filelist.FileItem2
import app.filelist.FileListState
import app.filelist.ListStateHolder
import app.filelist.SelectionViewModel
import com.oplus.dropdrag.SelectionTracker
import com.oplus.filemanager.category.remotedevice.loader.RemoteFileLoader
import com.oplus.filemanager.category.remotedevice.loader.RemoteLoadResult
import com.oplus.filemanager.category.remotedevice.path.RemotePathHelper
import com.velvatra.common.MyApplication
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.controller.LoaderController
import com.velvatra.common.utils.FileManagerConfig
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import remotedevice.DeviceManager

/**
 * The remote device's file list: the folder on display (shown under "/remote_mac" + the device's
 * own path), its history for the path bar, the scan mode, the selection and the device status.
 * Folders are read page by page through [RemoteFileLoader].
 */
class CategoryRemoteFileViewModel : SelectionViewModel() {

    /** The list mode: 1 normal, 2 selecting. */
    val currentStateModel = ListStateHolder(MutableLiveData(1))

    val uiState = MutableLiveData<UiModel>()

    /** The folder on display and the scroll place to restore in it. */
    val positionModel = MutableLiveData<PositionModel>()

    /** 1 list, 2 grid; kept across starts. */
    val scanModeState = MutableLiveData(FileManagerConfig.getInt(SCAN_MODE_KEY, 1))

    /** The loader's state: 0 started, 1 complete, 2 cancelled. */
    val loadState = MutableLiveData<Int>()

    /** The error code of the last failed step (root path or listing); 0 after a good load. */
    val remoteErrorCode = MutableLiveData<Int>()

    var pathHelper: RemotePathHelper? = null
        private set

    var currentDeviceId: String = ""
        private set

    private val remoteDeviceStatus = RemoteDeviceStatus()
    private val loaderCallback = RemoteLoaderCallback(this)
    private var fromDetail = false
    private var needRestorePosition = false
    /** Whether the last move went into a folder (the list slides in) rather than back out. */
    private var folderIn = false

    /** The file the preview pane shows, handed to it on a tap. */
    val previewFileState = MutableLiveData<FileItem2>()

    private var shownDir: String? = null
    private var folderSwitched = false

    override fun getRealFileSize(): Int = uiState.value?.fileList?.size ?: 0

    override fun onDelayedLoad() {
        loadData()
    }

    override fun getSelectionLayoutType(): SelectionTracker.LAYOUT_TYPE {
        return if (scanModeState.value == 2) SelectionTracker.LAYOUT_TYPE.GRID else SelectionTracker.LAYOUT_TYPE.LIST
    }

    fun updateFromDetail(fromDetail: Boolean) {
        this.fromDetail = fromDetail
    }

    fun updateDeviceId(deviceId: String) {
        currentDeviceId = deviceId
    }

    fun updateDeviceStatus(status: Int) {
        remoteDeviceStatus.getStatusLiveData().value = status
    }

    fun getRemoteDeviceStatus(): RemoteDeviceStatus = remoteDeviceStatus

    fun setNeedRestorePosition(need: Boolean) {
        needRestorePosition = need
    }

    fun getFolderAnimationState(): Boolean = folderIn

    fun isEmptyList(): Boolean = uiState.value?.fileList.isNullOrEmpty()

    fun getPreviewOptions(): MutableLiveData<FileItem2> = previewFileState

    /** Whether the last listing is of another folder than the one shown before, so its rows replace the old ones. */
    fun getLoadState(): Boolean = folderSwitched

    fun getLoadStatus(): LoadStatus = LoadStatus(loadState.value)

    /** The connection to the device: the screen's session is active while the device is connected. */
    fun getSessionState(): RemoteDeviceStatus = remoteDeviceStatus

    /** Makes [path] the folder on display and adds it to the path bar's history. */
    fun setPath(path: String) {
        val helper = pathHelper
        if (helper == null) {
            pathHelper = RemotePathHelper(path)
        } else if (helper.getCurrentPath() != path) {
            helper.pushTo(path)
        }
        if (positionModel.value?.currentPath != path) {
            positionModel.value = PositionModel(path, 0, 0)
        }
    }

    /** Opens [path] and lists it. */
    fun updateCurrentPath(path: String) {
        setPath(path)
        loadData()
    }

    /** Asks the device for its root folder, then lists it; a failure leaves its code in [remoteErrorCode]. */
    fun loadRootPath() {
        val deviceId = currentDeviceId
        launchSafely {
            val rootPath = withContext(Dispatchers.IO) {
                Injector.injectFactory<DeviceManager>()?.getRootDirInfo(deviceId.ifEmpty { null }, false)
            }
            FileManagerLog.debugWithTag(TAG, "loadRootPath $rootPath")
            val path = rootPath?.path
            if (rootPath == null || rootPath.code != 0 || path.isNullOrEmpty()) {
                remoteErrorCode.value = rootPath?.code ?: ROOT_PATH_UNKNOWN
                return@launchSafely
            }
            pathHelper = null
            updateCurrentPath(REMOTE_ROOT + path)
        }
    }

    /** Lists the folder on display again; without one, the root is asked for first. */
    fun loadData() {
        val path = positionModel.value?.currentPath
        if (path.isNullOrEmpty()) {
            loadRootPath()
        } else {
            loaderCallback.loadFiles(currentDeviceId, path)
        }
    }

    fun reloadFiles(activity: BaseVMActivity?, deviceId: String?) {
        FileManagerLog.debugWithTag(TAG, "reloadFiles $activity $deviceId")
        if (!deviceId.isNullOrEmpty()) {
            currentDeviceId = deviceId
        }
        loadData()
    }

    /** Starts the loader on [path] the first time; later calls list [path] through it. */
    fun initLoader(controller: LoaderController?, path: String, deviceId: String) {
        if (deviceId.isNotEmpty()) {
            currentDeviceId = deviceId
        }
        setPath(path)
        if (loaderCallback.loader == null) {
            controller?.initLoader(LOADER_ID, loaderCallback)
        } else {
            loaderCallback.loadFiles(currentDeviceId, path)
        }
    }

    /** Coming back to the screen retries a listing that failed. */
    fun onResumeLoad() {
        val errorCode = remoteErrorCode.value
        if (errorCode != null && errorCode != 0) {
            loadData()
        }
    }

    /** Opens a folder; the place in the folder left is kept for the way back. */
    fun onDirClick(activity: BaseVMActivity?, file: FileItem2, position: Int, offset: Int) {
        val path = file.path
        if (activity == null || !file.isDirectory || path.isNullOrEmpty()) {
            return
        }
        pathHelper?.getCurrentPathInfo()?.apply {
            setPosition(position)
            setOffsetY(offset)
        }
        folderIn = true
        updateCurrentPath(path)
    }

    /** A tap on the path bar's [index]th segment (0 the root) goes back to that folder. */
    fun onPathNavigating(index: Int) {
        if (isSelectionMode()) {
            setSelectionMode(1)
        }
        val helper = pathHelper ?: return
        val pathInfo = helper.popTo(helper.getPathCount() - index - 1) ?: return
        folderIn = false
        positionModel.value = PositionModel(pathInfo.getPath(), pathInfo.getPosition(), pathInfo.getOffsetY())
        needRestorePosition = true
        loaderCallback.loadFiles(currentDeviceId, pathInfo.getPath())
    }

    /** Back leaves selection mode first, then goes up one folder; false at the root. */
    fun pressBack(): Boolean {
        if (isSelectionMode()) {
            setSelectionMode(1)
            return true
        }
        val helper = pathHelper ?: return false
        if (helper.popPath() == null) {
            return false
        }
        val pathInfo = helper.getCurrentPathInfo() ?: return false
        folderIn = false
        positionModel.value = PositionModel(pathInfo.getPath(), pathInfo.getPosition(), pathInfo.getOffsetY())
        needRestorePosition = true
        loaderCallback.loadFiles(currentDeviceId, pathInfo.getPath())
        return true
    }

    /** Switches between list (1) and grid (2) and keeps the choice. */
    fun clickScanModeItem(context: Context?) {
        val mode = if (scanModeState.value == 2) 1 else 2
        FileManagerLog.debugWithTag(TAG, "clickScanModeItem $context -> $mode")
        scanModeState.value = mode
        FileManagerConfig.putInt(SCAN_MODE_KEY, mode)
    }

    /** Selects every file, or clears the selection when all are selected already. */
    fun selectAll() {
        val state = selectionState.value ?: return
        val keys = state.keyMap.keys
        if (state.selectedList.size == keys.size) {
            state.selectedList.clear()
        } else {
            state.selectedList.clear()
            state.selectedList.addAll(keys)
        }
        selectionState.value = state
        uiState.value = uiState.value
    }

    fun onViewDestroyed(owner: LifecycleOwner, context: Context) {
        FileManagerLog.debugWithTag(TAG, "onViewDestroyed ${context.packageName}")
        uiState.removeObservers(owner)
        positionModel.removeObservers(owner)
        scanModeState.removeObservers(owner)
        loadState.removeObservers(owner)
        remoteErrorCode.removeObservers(owner)
        remoteDeviceStatus.getStatusLiveData().removeObservers(owner)
    }

    private fun onLoadResult(result: RemoteLoadResult) {
        FileManagerLog.debugWithTag(TAG, "onLoadResult ${result.currentDir} size ${result.fileList.size} code ${result.errorCode}")
        // A result for a folder left meanwhile is dropped.
        if (result.currentDir != positionModel.value?.currentPath) {
            return
        }
        folderSwitched = shownDir != result.currentDir
        shownDir = result.currentDir
        val keyMap = HashMap<Int, FileItem2>(result.map)
        val selected = ArrayList<Int>()
        selectionState.value?.selectedList?.filterTo(selected) { keyMap.containsKey(it) }
        if (result.fileList.isEmpty() && isSelectionMode()) {
            currentStateModel.getListModel().value = 1
        }
        val model = UiModel(result.fileList, currentStateModel, selected, keyMap, result.errorCode)
        selectionState.value = model
        uiState.value = model
        remoteErrorCode.value = result.errorCode
        if (needRestorePosition) {
            positionModel.value = positionModel.value
        }
    }

    class UiModel(
        fileList: List<FileItem2>,
        stateModel: ListStateHolder,
        selectedList: ArrayList<Int>,
        keyMap: HashMap<Int, FileItem2>,
        val errorCode: Int
    ) : FileListState(fileList, stateModel, selectedList, keyMap) {
        val selectedFiles: List<FileItem2>
            get() = selectedList.mapNotNull { keyMap[it] }
    }

    class PositionModel(var currentPath: String, var position: Int, var offset: Int) {
        override fun toString(): String = "PositionModel($currentPath, $position, $offset)"
    }

    /** The connection status of the device shown (0 offline, 1 connectable, 2 connected, 3 connecting). */
    class RemoteDeviceStatus {
        private val status = MutableLiveData<Int>()

        fun getStatusLiveData(): MutableLiveData<Int> = status

        fun isActive(): Boolean = status.value == 2
    }

    /** The loader's state (0 started, 1 complete, 2 cancelled, see BaseLoader). */
    class LoadStatus(private val state: Int?) {
        fun isFinished(): Boolean = state != null && state != 0
    }

    private class RemoteLoaderCallback(viewModel: CategoryRemoteFileViewModel) :
        BaseLoader(viewModel, viewModel.loadState) {

        private var deviceId = viewModel.currentDeviceId
        private var path = viewModel.positionModel.value?.currentPath ?: ""

        override fun createLoader(viewModel: BaseViewModel?): ContentLoader {
            val model = viewModel as? CategoryRemoteFileViewModel
            model?.let {
                deviceId = it.currentDeviceId
                path = it.positionModel.value?.currentPath ?: path
            }
            return RemoteFileLoader(MyApplication.getAppContext()).apply {
                setDeviceId(deviceId)
                setPath(path)
                setCurrentPage(0)
            }
        }

        override fun deliverLoadResult(viewModel: BaseViewModel?, data: Any?) {
            val result = data as? RemoteLoadResult ?: return
            (viewModel as? CategoryRemoteFileViewModel)?.onLoadResult(result)
        }

        fun loadFiles(deviceId: String, path: String) {
            this.deviceId = deviceId
            this.path = path
            (loader as? RemoteFileLoader)?.apply {
                setDeviceId(deviceId)
                setPath(path)
                setCurrentPage(0)
                forceLoad()
            }
        }
    }

    companion object {
        private const val TAG = "CategoryRemoteFileViewModel"
        private const val SCAN_MODE_KEY = "remote_file_scan_mode"
        private const val LOADER_ID = 1
        /** Prefix of the device's paths as the screens show them. */
        private const val REMOTE_ROOT = "/remote_mac"
        private const val ROOT_PATH_UNKNOWN = 7
    }
}
