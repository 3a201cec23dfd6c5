package com.oplus.filemanager.category.remotedevice

import android.view.DragEvent
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.coroutineScope
import com.coui.appcompat.button.COUIButton
import com.coui.appcompat.edittext.COUICardSingleInputView
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.filepreview.FilePreviewView
import com.velvatra.common.fileutils.FileUtils2
import com.velvatra.common.utils.DragScrollHelper
import com.velvatra.common.utils.EmojiUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.KoinLazyAccessor
import com.velvatra.fileoperate.FileOperatorListener
import com.velvatra.fileoperate.NormalFileOperateController
import com.oplus.dropdrag.recycleview.SelectionPredicates
import alert.AlertDialogBuilder
import app.callback.BackPressHandler
import app.callback.FileOperationCallback
import app.callback.SelectionCountProvider
import device.DeviceManager
import device.DeviceStatusListener
import remote.device2.RemoteDeviceInfo
import app.filelist.FileItem2
import app.filelist.RecyclerSelectionFragment2
import app.filelist.RemoteFileBean
import app.helper.RecyclerAnimationController
import java.util.ArrayList
import kotlin.Pair
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import navigation.NavigationInterface
import navigationview.NavigationController
import prefs.SpUtils
import remote.device.RemoteDeviceManager
import sort.SortPrefs
import sort.SortRecordModeFactory

class CategoryRemoteFileFragment :
    RecyclerSelectionFragment2<CategoryRemoteFileViewModel>(),
    BackPressHandler,
    NavigationController.NavigationViewListener,
    FilePreviewView,
    SelectionCountProvider,
    FileOperationCallback {

    private var contentView: View? = null
    private var connectStatusView: TextView? = null
    private var connectButton: COUIButton? = null
    private var passwordInput: COUICardSingleInputView? = null
    private var connectionManager: AlertDialogBuilder? = null
    private var animationController: RecyclerAnimationController? = null
    private var mDragHelper: DragScrollHelper? = null
    private var currentToolbar: COUIToolbar? = null

    private var deviceId: String? = null
    private var deviceName: String? = null
    private var deviceStatus: Int = 0
    private var connectMode: Int = 0

    private var deviceStatusListener: DeviceStatusListener? = null

    fun registerRemoteDeviceStatusListener() {
        // The listener object is built once and reused on later calls.
        if (deviceStatusListener == null) {
            deviceStatusListener = object : DeviceStatusListener {
                override fun onDeviceUpdate(list: List<RemoteDeviceInfo>) {
                    var currentDevice: RemoteDeviceInfo? = null
                    // Every entry is scanned and the last one matching deviceId wins. With no
                    // match, this update changes nothing.
                    list.forEach { deviceInfo ->
                        if (deviceInfo.getDeviceId()?.equals(deviceId) == true) {
                            currentDevice = deviceInfo
                        }
                    }

                    currentDevice?.let { device ->
                        val deviceStateCode = device.getDeviceStatus()
                        val accountState = device.getSameAccount()

                        // 同步设备连接状态
                        when {
                            // Branches are tried in order and only the first match runs, so a
                            // change into or out of status 2 takes priority over the 0/1/3
                            // transitions below.
                            deviceStatus != 2 && deviceStateCode == 2 -> updateDeviceStatus(2)

                            deviceStatus == 2 && deviceStateCode != 2 -> updateDeviceStatus(deviceStateCode)

                            deviceStatus == 0 && deviceStateCode == 1 -> updateDeviceStatus(1)

                            deviceStatus == 1 && deviceStateCode == 0 -> updateDeviceStatus(0)

                            deviceStatus == 3 && deviceStateCode == 0 -> updateDeviceStatus(0)

                            // Reached only when no status transition above matched. This
                            // disconnects, records status 1, then posts the dialog changes to the
                            // handler so they run after this callback returns.
                            connectMode == 1 && accountState == 2 && isConnectSupported() -> {
                                setLayoutMode(accountState)
                                KoinLazyAccessor.injectFactory<DeviceManager>()?.disconnect()
                                updateDeviceStatus(1)
                                handler.post {
                                    setRemoteDisconnected(true)
                                    connectDialog?.setOnPositiveClickListener { _, _ ->
                                        setDisconnectConfirmed(true)
                                    }
                                }
                            }
                        }

                        // This is a separate check from the when block, so it runs even when a
                        // status transition above already fired.
                        if (connectMode == 2 && accountState == 1 && isConnectSupported()) {
                            if (deviceStatus == 1 || deviceStatus == 3) {
                                handler.post { hideConnectLayout() }
                            }
                            setLayoutMode(accountState)
                        }
                    }
                }

                override fun onDeviceRemoved(list: List<RemoteDeviceInfo>) {}
                override fun onDeviceAdded(list: List<RemoteDeviceInfo>) {}
            }
        }
        // 注册对远程连接的监听
        deviceStatusListener?.let { KoinLazyAccessor.injectFactory<DeviceManager>()?.addStatusListener(it) }
    }

    override fun onPageRefresh() {}

    override fun setupToolbar(toolbar: COUIToolbar?) {
        currentToolbar = toolbar
    }

    private var title: String? = null

    /**
     * 记录当前的文件夹的path值
     */
    private var currentPath: String? = null

    /**
     * 多选滑动选择
     */
    fun createMultiSelectPredicate(): SelectionPredicates.SelectionPredicate<Int> {
        val selectionPredicate = object : SelectionPredicates.SelectionPredicate<Int>() {
            override fun canSelectMultiple(): Boolean = true
            override fun canSetStateAtPosition(position: Int, state: Boolean): Boolean = true

            override fun canSetStateForKey(key: Int, nextState: Boolean): Boolean {
                return (canSetStateForKey(key, nextState))
            }

            /**
             * @return 返回false为属于非法文件，禁止此文件多选
             */
            fun canSetStateForKey(key: Int, nextState: Boolean): Boolean {
                FileManagerLog.debug("CategoryRemoteFileFragment", "canSetStateForKey key $key, nextState $nextState")
                // With no selection state or key map yet, any key may be selected.
                val items = getFragmentViewModel()?.selectionStateLive?.value?.keyMap ?: return true
                val baseFile = items[key] as FileItem2?
                FileManagerLog.debug("CategoryRemoteFileFragment", "createMultiplesSelect baseFile=$baseFile")
                if (baseFile == null) return true
                // Items whose names contain illegal characters, and hidden items, can never join a
                // multi-selection.
                if (EmojiUtils.hasIllegalFileNameChar(baseFile.getFileName()) || baseFile.isHidden()) return false
                return true
            }
        }
        return selectionPredicate
    }

    fun refreshPageState() {
        hideEmptyView()
        hidePreviewAction()
        // An empty list shows the device name as the title and sets selection mode 1. Otherwise
        // the title follows the current path and the toolbar menu is cleared.
        if (isEmpty2()) {
            title = deviceName
            getFragmentViewModel()?.setSelectionMode(1)
        } else {
            updateHomeDisplay(getFragmentViewModel()?.currentPathLive?.value?.path)
            toolbar?.menu?.clear()
        }
    }

    override fun getTitle(): String {
        return getFragmentViewModel()?.currentPathLive?.value?.path
            ?: ""
    }

    override fun createViewModel(): CategoryRemoteFileViewModel {
        val viewModel = ViewModelProvider(this).get(CategoryRemoteFileViewModel::class.java)
        val sortMode = SortPrefs.getRecordSortMode(
            MyApplication.getAppContext(),
            SortRecordModeFactory.getRemoteMacKey()
        )
        // The sort mode is read once, when the view model is created, under the remote sort-record
        // key.
        val controller = NormalFileOperateController(lifecycle, 1006, viewModel, sortMode)
        controller.setOperatorListener(FileOperatorListener(viewModel, false))
        fileOperateController = controller
        return viewModel
    }

    /**
     * 启动下载云端文件
     */
    fun downloadCloudFiles(
        activity: ComponentActivity,
        appBaseFiles: List<FileItem2>,
        isShare: Boolean
    ) {
        FileManagerLog.debug("CategoryRemoteFileFragment", "downloadCloudFile $appBaseFiles")
        val filePaths: MutableList<Pair<String, Long>> = ArrayList()
        for (baseFile in appBaseFiles) {
            // Only visible RemoteFileBean items are sent. Other FileItem2 types are skipped
            // without notice.
            if (baseFile is RemoteFileBean && !baseFile.isHidden()) {
                val path = baseFile.getOriginalPath()
                filePaths.add(Pair(path, baseFile.getSize()))
            }
        }
        // Sharing always uses mode 79, and so does a download of exactly one file. A download of 0
        // or 2+ files uses 78; for example, 3 files and isShare false gives 78.
        val download = !isShare && filePaths.size != 1

        // A null deviceId is passed on as an empty string.
        CategoryRemoteDeviceApi.startCloudDownloadActivity(
            activity,
            deviceId ?: "",
            filePaths,
            if (download) 78 else 79
        )
    }

    fun restoreConnectBtnStatus() {
        FileManagerLog.i("CategoryRemoteFileFragment", "restoreConnectBtnStatus deviceStatus=$deviceStatus")
        if (deviceStatus == 1 || deviceStatus == 3) {
            updateSideNavStatus(1)
        }
        // Status 3 is demoted to 1 through saveConnectingStatus(false), which also clears the
        // stored connecting flag for this device.
        if (deviceStatus == 3) {
            saveConnectingStatus(false)
        }
        connectButton?.isEnabled = true
        connectButton?.setText(StringRes.connect)
        setPasswordInputBoxEnabled(true)
        // Input text colors are refreshed only when connectMode is not 1.
        if (connectMode != 1) {
            updateInputTextColors()
        }
        showRemoteEditView()
    }

    override fun onReturn() {
        // Tied to the activity's lifecycle and run on the main dispatcher. With no activity
        // attached, nothing is launched.
        activity?.lifecycle?.coroutineScope?.launch(Dispatchers.Main) {
            val selectedList = getFragmentViewModel()?.selectedFiles
            val selectedCount = selectedList?.size ?: 0

            (hostActivity as? NavigationInterface)?.updateNavigation(
                selectedCount > 0 && !DragUtils.isDragStarted(),
                FileUtils2.containsCompressedFile(selectedList)
            )
        }
    }

    override fun isSelectionMode(): Boolean {
        return hasShowEmpty
    }

    private var hasShowEmpty: Boolean = false

    private var fileOperateController: NormalFileOperateController? = null

    val dragSelectionCount: Int by lazy {
        DragUtils.getDragItemCount()
    }

    fun saveConnectingStatus(isConnecting: Boolean) {
        // Leaving the connecting state turns status 3 into 1. Any other status is left as it is.
        if (deviceStatus == 3 && !isConnecting) {
            deviceStatus = 1
        }
        // The shared connect-status map is written only when a deviceId is known.
        deviceId?.let {
            FileManagerLog.debug("CategoryRemoteFileFragment", "save status connecting, deviceId=$it $isConnecting")
            val connectStatusMap = RemoteDeviceManager.getConnectStatusMap()
            connectStatusMap[it] = isConnecting
        }
    }

    override fun navigateTo(currentPath: String) {
        // The path is stored locally first, then given to the path helper, then to the view model.
        this.currentPath = currentPath
        getFragmentViewModel()?.remotePathHelper?.setPath(currentPath)
        getFragmentViewModel()?.updateCurrentPath(currentPath)
    }

    companion object

    override fun handleDrag(event: DragEvent): Boolean {
        mDragHelper?.handleDragScroll(event)
        // Without a drag helper, the drag is reported as not having changed the scroll offset.
        return mDragHelper?.hasOffsetChanged() ?: false
    }

    val statusCode: Int by lazy {
        deviceStatus
    }

    private var connectButtonDisabled: Boolean = false

    fun saveEmptyPasswordStatus(empty: Boolean) {
        FileManagerLog.debug(
            "CategoryRemoteFileFragment",
            "saveEmptyPasswdStatus deviceId=$deviceId emptyStatus=$empty"
        )
        // An empty password keeps the connect button disabled and clears any text in the input.
        connectButtonDisabled = empty
        if (empty) {
            connectButton?.isEnabled = false // 禁用连接按钮
            passwordInput?.editText?.setText("")
        } else {
            connectButton?.isEnabled = true
        }
        // The flag is saved per device only while a context is available. When detached, it lives
        // only in connectButtonDisabled.
        context?.let { SpUtils.saveStatus(it, buildEmptyPassedStatusKey(deviceId), empty) }
    }

}
