package com.oplus.filemanager.category.remotedevice

import android.view.View
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.FileGridLayoutManager
import app.callback.BackPressHandler
import app.callback.FileOperationCallback
import app.callback.SelectionCountProvider
import com.coui.appcompat.button.COUIButton
import com.coui.appcompat.edittext.COUICardSingleInputView
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.controller.FileEmptyController
import com.velvatra.common.filepreview.FilePreviewView
import com.velvatra.common.sort.SortEntryView
import com.velvatra.common.utils.DragScrollHelper
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.NetworkUtils
import com.velvatra.common.view.BrowserPathBar
import com.oplus.filemanager.category.remotedevice.adapter.RemoteFileAdapter
import com.oplus.filemanager.category.remotedevice.download.RemoteDownloadManager
import device.DeviceManager
import dialog.AlertDialogBuilder
import errorcode.RemoteErrorCode
import app.filelist.FileItem
import app.filelist.RecyclerSelectionFragment
import fileopen.FileOpener
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import navigationview.NavigationViewListener
import remote.device.RemoteDeviceManager
import java.io.File
import java.util.ArrayList

class CategoryRemoteFileFragment : RecyclerSelectionFragment<CategoryRemoteFileViewModel>(),
    BackPressHandler, NavigationViewListener.ItemSelectedListener, FilePreviewView, SelectionCountProvider,
    FileOperationCallback {

    private var deviceIcon: ImageView? = null
    private var connectStatusView: TextView? = null
    private var statusDescView: TextView? = null
    private var guideView: TextView? = null
    private var refreshButton: COUIButton? = null
    private var connectButton: COUIButton? = null
    private val fileEmptyControllerLazy: Lazy<FileEmptyController>
    private var sortEntryView: SortEntryView? = null
    private var currentPath: String? = null
    private var fileAdapter: RemoteFileAdapter? = null
    private var layoutManager: FileGridLayoutManager? = null
    private var pathBar: BrowserPathBar? = null
    private var connectGuideStub: ViewStub? = null
    private var connectGuideLayout: View? = null
    private var rootContainer: FrameLayout? = null
    private var accountInputBoxContainer: ConstraintLayout? = null
    private var deviceCodeInput: COUICardSingleInputView? = null
    private var devicePasswordInput: COUICardSingleInputView? = null
    private var remoteEditView: View? = null
    private var isConnecting = false
    private var isEmptyViewShown = false
    private var isChildDisplay = false
    private var toolbarTitle: String? = null
    private var connectType: Int = 0
    private var deviceStatus: Int = 0
    private var dragScrollHelper: DragScrollHelper? = null
    private var toolbar: COUIToolbar? = null
    private var fileOpener: FileOpener? = null
    private var dialogBuilder: AlertDialogBuilder? = null
    private var alertDialog: AlertDialog? = null
    private val connectClickListener: View.OnClickListener
    private val connectSupportedLazy: Lazy<Boolean>

    override fun initData() {
        dragScrollHelper?.reset()
    }

    private fun showDeviceOffline() {
        FileManagerLog.debugWithTag("CategoryRemoteFileFragment", "showDeviceOffline")
        // Must run before the views below are touched. deviceIcon, connectStatusView and guideView
        // are only bound when the stub is first inflated inside updateConnectGuide.
        updateConnectGuide(false)
        toolbar?.title = toolbarTitle
        val string = MyApplication.getAppContext().resources.getString(StringRes.device_offline_help_tips, MyApplication.getAppContext().resources.getString(StringRes.oplus_interconnect))
        deviceIcon?.setImageResource(R.drawable.ic_remote_device_offline)
        connectStatusView?.setText(StringRes.device_offline)
        statusDescView?.text = string
        guideView?.visibility = View.VISIBLE
        guideView?.setText(StringRes.use_instruction)
        guideView?.setOnClickListener { onConnectClick(it) }
        hideConnectLayout()
        // INVISIBLE keeps the button's space so the layout does not shift.
        connectButton?.visibility = View.INVISIBLE
        sortEntryView?.visibility = View.GONE
        pathBar?.visibility = View.GONE
        fragmentRecyclerView?.visibility = View.INVISIBLE
    }

    override fun refreshView() {
        FileManagerLog.debugWithTag("CategoryRemoteFileFragment", "permissionSuccess onResumeLoadData")
        onResumeLoadData()
    }

    private fun updateConnectGuide(showConnectButton: Boolean) {
        // A ViewStub inflates only once and a second inflate() throws IllegalStateException. After
        // the first call, the existing layout is reused and only its visibility and state are
        // updated.
        if (connectGuideLayout != null) {
            FileManagerLog.debugWithTag("CategoryRemoteFileFragment", "initDeviceConnectGuideLayout had initialized deviceStatus=$deviceStatus")
            connectGuideLayout?.visibility = View.VISIBLE
            // Status 3 shows the connecting state. Any other status shows the disconnected state.
            if (deviceStatus == 3) {
                showConnectingState()
            } else {
                showDisconnectedState()
            }
        } else {
            val inflatedView = connectGuideStub?.inflate()
            connectGuideLayout = inflatedView?.findViewById(R.id.remote_device_connect_guide_layout)
            deviceIcon = connectGuideLayout?.findViewById(R.id.device_icon)
            connectStatusView = connectGuideLayout?.findViewById(R.id.connect_status)
            statusDescView = connectGuideLayout?.findViewById(R.id.status_des)
            guideView = connectGuideLayout?.findViewById(R.id.guide_tv)
            refreshButton = connectGuideLayout?.findViewById(R.id.refresh_button)
            // Connect views are looked up only when connecting is supported. Otherwise
            // connectButton and the inputs stay null and every later call on them does nothing.
            if (isConnectSupported()) {
                connectButton = connectGuideLayout?.findViewById(R.id.connect_button)
                deviceCodeInput = connectGuideLayout?.findViewById(R.id.device_code)
                devicePasswordInput = connectGuideLayout?.findViewById(R.id.device_passwd)
                remoteEditView = connectGuideLayout?.findViewById(R.id.remote_edit)
                accountInputBoxContainer = connectGuideLayout?.findViewById(R.id.account_input_box_container)
                // Posted so the reload runs after the freshly inflated view has been attached and
                // queued for layout.
                inflatedView?.post { onReloadData() }
            }
            refreshButton?.setOnClickListener { onRetryButtonClick(it) }
            connectButton?.setOnClickListener(connectClickListener)
            adjustButtonBottomMargin(refreshButton)
            resetButtonMargins(refreshButton)
            adjustButtonBottomMargin(connectButton)
            resetButtonMargins(connectButton)
        }
        // Runs on every call, both after first inflation and on reuse. Exactly one of the refresh
        // and connect buttons is visible.
        if (showConnectButton) {
            refreshButton?.visibility = View.INVISIBLE
            connectButton?.visibility = View.VISIBLE
            if (connectType == 1) {
                hideConnectLayout()
            } else {
                showConnectedState()
            }
        } else {
            refreshButton?.visibility = View.VISIBLE
            connectButton?.visibility = View.INVISIBLE
            hideConnectLayout()
        }
    }

    private fun showRemoteEditView() {
        remoteEditView?.visibility = View.VISIBLE
    }

    private fun showEmptyView(errorCodeArg: Int? = null) {
        // An explicit code wins over the one in uiState. If both are null, no abnormal error is
        // assumed and the path bar stays visible.
        val errorCode = errorCodeArg ?: fragmentViewModel?.uiState?.value?.errorCode
        FileManagerLog.debugWithTag("CategoryRemoteFileFragment", "showEmptyView errorCode: $errorCode, inputErrorCode $errorCodeArg")
        var isAbnormalError = false
        errorCode?.let {
            RemoteErrorCode.apply {
                val networkError = isNetworkError(it)
                val connectFailed = isConnectFailed(it)
                val loadFailed = isLoadFailed(it)
                val passwordError = isPasswordError(it)
                if (networkError || connectFailed || loadFailed || passwordError) {
                    isAbnormalError = true
                }
            }
        }
        // Both the deferred and immediate paths run these two steps in the same order: visibility
        // first, then scan mode.
        val handleShowEmptyView = { updateVisibility(isAbnormalError) }
        val updateStateWhenLaidOut = { updateScanMode(errorCode) }
        fragmentRecyclerView?.apply {
            // Before the first layout, or while one is pending, the empty view and scan mode are
            // applied from a one-shot listener. The listener removes itself, so it fires only
            // once.
            if (!isLaidOut || isLayoutRequested) {
                addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                        v.removeOnLayoutChangeListener(this)
                        handleShowEmptyView()
                        updateStateWhenLaidOut()
                    }
                })
            } else {
                handleShowEmptyView()
                updateStateWhenLaidOut()
            }
        }
        // These visibility changes apply at once, even when the two steps above are still waiting
        // for layout.
        sortEntryView?.visibility = View.GONE
        if (isAbnormalError) {
            pathBar?.visibility = View.GONE
        } else {
            pathBar?.visibility = View.VISIBLE
        }
        fragmentRecyclerView?.visibility = View.INVISIBLE
        isEmptyViewShown = true
        releasePreview()
    }

    override fun onStatusChanged(path: String, status: Int) {
    }

    private fun showErrorState(errorCode: Int?) {
        if (errorCode != null) {
            RemoteErrorCode.apply {
                // Normal-empty is checked before the error classes. In the when below, a code that
                // is both a network error and a connect/load failure shows the network error.
                if (isNormalEmpty(errorCode)) {
                    showNormalEmptyFile()
                } else {
                    val networkError = isNetworkError(errorCode)
                    val connectFailed = isConnectFailed(errorCode)
                    val loadFailed = isLoadFailed(errorCode)
                    val passwordError = isPasswordError(errorCode)
                    when {
                        networkError -> {
                            showNetworkError()
                        }
                        connectFailed || loadFailed -> {
                            showLoadFailed(errorCode)
                        }
                        passwordError -> {
                            // Without connect support there are no input fields, so only a tip is
                            // shown.
                            if (isConnectSupported()) {
                                showPasswordError()
                            } else {
                                showPasswordErrorTip()
                            }
                        }
                        else -> showNormalEmptyFile()
                    }
                }
            }
        } else {
            showNormalEmptyFile()
        }
    }

    override fun showLoading() {
        // A missing scan mode is handled like mode 1, which forces a full adapter refresh.
        if ((fragmentViewModel?.scanModeState?.value ?: 1) == 1) {
            fileAdapter?.notifyDataSetChanged()
        }
        pathBar?.refresh()
        sortEntryView?.refreshSortView()
    }

    private fun showConnectedState() {
        accountInputBoxContainer?.visibility = View.VISIBLE
        // While the status is 3, the progress view is hidden instead of showing the edit view.
        if (deviceStatus != 3) {
            showRemoteEditView()
        } else {
            hideProgressView()
        }
        // Keeps the connect button disabled while a connection attempt is in progress.
        if (isConnecting) {
            connectButton?.isEnabled = false
        }
    }

    private fun showLoadFailed(errorCode: Int) {
        FileManagerLog.debugWithTag("CategoryRemoteFileFragment", "showLoadFailed")
        baseActivity?.let {
            rootContainer?.let { container ->
                mFileEmptyController.showEmptyView(it, container, "load_failed_light.json", StringRes.load_fail_please_retry)
                // The retry handler keeps the error code that caused this screen.
                mFileEmptyController.setOperateButton(0, it.getString(StringRes.retry_string)) {
                    onLoadFailedRetryClick(errorCode)
                }
            }
        }
        refreshRemoteDeviceStatus()
    }

    override fun setMenuVisible(menuVisible: Boolean) {
        this.isChildDisplay = menuVisible
        // Stored in the fragment arguments so the flag stays with the fragment when it is
        // recreated.
        arguments?.putBoolean("childdisplay", isChildDisplay)
        toolbar?.apply {
            updateSettingMenuVisibility(!isChildDisplay)
            updateEditMenuIcon(isChildDisplay)
        }
        baseActivity?.let {
            val bar: ActionBar? = it.supportActionBar
            bar?.apply {
                // In select mode the home button shows a cancel icon. Otherwise it depends on the
                // current path.
                if (fragmentViewModel?.isInSelectMode() == true) {
                    setDisplayHomeAsUpEnabled(true)
                    setHomeAsUpIndicator(vp.c_2.coui_menu_ic_cancel)
                } else {
                    updateHomeDisplay(fragmentViewModel?.pathModelState?.value?.path)
                }
            }
        }
    }

    private fun showNetworkError() {
        FileManagerLog.debugWithTag("CategoryRemoteFileFragment", "showNetWorkError")
        baseActivity?.let {
            rootContainer?.let { container ->
                mFileEmptyController.showEmptyView(it, container, "no_connection.json", StringRes.no_internet_connection)
                mFileEmptyController.setSummaryText(0, it.getString(StringRes.check_network_setting))
                mFileEmptyController.setOperateButton(0, it.getString(StringRes.set_button_text)) {
                    onOpenWirelessSettingsClick(it)
                }
            }
        }
    }

    // True for a remote Mac path made of exactly two segments, the second being "Users"
    private fun isRemoteMacUserPath(path: String?): Boolean {
        if (path == null) {
            return false
        }

        if (!path.contains("/remote_mac")) {
            return false
        }

        // Leading empty segments are dropped. "/remote_mac/Users" becomes ["remote_mac", "Users"]
        // and returns true. "/remote_mac/Users/x" gives three segments and returns false. A
        // trailing "/" keeps an empty last segment, so "/remote_mac/Users/" also returns false.
        val segments = path.split(File.separator.toRegex()).dropWhile { it.isEmpty() }.toTypedArray()
        if (segments.size != 2) {
            return false
        }
        return segments[1].equals("Users", ignoreCase = true)
    }

    private fun checkConnectStatus() {
        // Pending download tasks are always cleared, whichever branch follows.
        RemoteDownloadManager.clearDownloadTasks()
        // A detached fragment has no context. That gives null here, which is handled like an
        // unavailable network.
        val isNetworkAvailable = context?.let {
            NetworkUtils.isNetworkAvailable(it)
        }
        if (isNetworkAvailable == true) {
            hideEmptyView()
            // Preview release is posted so it runs after the current view updates have finished.
            getHandler().post {
                releasePreview()
            }
            showDeviceOffline()
        } else {
            restoreDeviceListLayout()
            getHandler().post {
                pauseDataSync()
            }
            showEmptyView(8)
        }
    }

    override fun getSelectionCount(): Int {
        return deviceStatus
    }

    private fun isSameAccount(accountId: String?): Boolean {
        val deviceManager = Injector.injectFactory<DeviceManager>()
        // Short-circuits, so a null accountId or a missing DeviceManager gives false without
        // calling isSameAccount.
        return (accountId != null) && (deviceManager != null) && deviceManager.isSameAccount(accountId)
    }

    private fun isConnectSupported(): Boolean {
        // Evaluated once on first use. Later changes are not picked up for this fragment instance.
        return connectSupportedLazy.value
    }

    private fun launchStatusTask(operateType: Int) {
        lifecycleScope.launch(pr.x0_2.c()) {
            // Drops repeated emissions from taskStatusFlow(). Two statuses count as equal when
            // neither one's first key matches operateType. Otherwise they count as equal when both
            // first values are zero or both are non-zero. So only a zero/non-zero flip for this
            // operate type gets through, and collectLatest cancels any handling still running when
            // a newer status arrives.
            taskStatusFlow()
                .distinctUntilChanged { oldStatus, newStatus ->
                    if ((oldStatus.statusMap.keys.first() != operateType) && (newStatus.statusMap.keys.first() != operateType)) {
                        true
                    } else {
                        (oldStatus.statusMap.values.first() != 0).xor(newStatus.statusMap.values.first() != 0)
                    }
                }
                .collectLatest {
                    // Only the first entry of statusMap is read. An empty map makes first() throw
                    // NoSuchElementException.
                    val first = it.statusMap.values.first()
                    when (first) {
                        // A finished task reloads the list and device status. A running task
                        // pauses data sync until it ends.
                        TASK_STATUS_FINISHED -> {
                            showLoading()
                            onResumeLoadData()
                            refreshRemoteDeviceStatus()
                        }
                        TASK_STATUS_FAILED -> {
                            resumeDataSync()
                            refreshRemoteDeviceStatus()
                        }
                        TASK_STATUS_RUNNING -> {
                            pauseDataSync()
                            showLoading()
                        }
                        else -> {
                            resumeDataSync()
                        }
                    }
                }
        }
    }

    private fun showNormalEmptyFile() {
        FileManagerLog.debugWithTag("CategoryRemoteFileFragment", "showNormalEmptyFile")
        baseActivity?.let {
            rootContainer?.let { container ->
                mFileEmptyController.showDefaultEmptyView(it, container, titleRes = null)
                mFileEmptyController.setEmptyTitle(StringRes.empty_file)
                mFileEmptyController.setOperateButtonText(8, StringRes.menu_file_list_new_folder)
            }
        }
    }

    private fun showPasswordError() {
        FileManagerLog.debugWithTag("CategoryRemoteFileFragment", "showPasswordError")
        // Watches status changes for operate type 1 while the password is re-entered.
        launchStatusTask(1)
        RemoteDeviceManager.onPasswordError()
        fileOpener?.setOnDialogClickListener { dialog, which ->
            onRetryDialogClick(dialog, which)
        }
    }

    override fun hideLoading() {
        fragmentRecyclerView?.finishDragging()
    }

    private fun onFileUiModelChanged(uiState: CategoryRemoteFileViewModel.UiModel, viewModel: CategoryRemoteFileViewModel) {
        FileManagerLog.debugWithTag("CategoryRemoteFileFragment", "UiModel mUiState =" + uiState.fileList.size + "," + uiState.selectedList.size + "," + uiState.keyMap + ", deviceStatus: " + this.deviceStatus)
        // Status is read once so every branch below sees the same value. Statuses 1 and 3 show the
        // connect guide, 0 checks the network, and only other values reach the file list.
        val deviceStatus = this.deviceStatus
        if (deviceStatus == 1 || deviceStatus == 3) {
            showConnectGuideView()
            return
        }
        if (deviceStatus == 0) {
            checkConnectStatus()
            return
        }
        sortEntryView?.setCountText(fragmentViewModel?.getFileCount() ?: 0)
        // In list model 2 only the adapter data and selection menu are refreshed. The empty view
        // is not toggled on this path.
        if ((uiState.stateModel.listModel.value ?: 0) == 2) {
            toolbar?.updateSelectionMenuState()

            // If the list is not an ArrayList, nothing is bound and the adapter keeps its previous
            // data.
            val files = uiState.fileList as? ArrayList<FileItem> ?: return
            mFolderTransformAnimator.setFolderAnimationState(viewModel.getFolderAnimationState())
            fileAdapter?.setData(files, uiState.selectedList, viewModel.getLoadState())
            isFileSelected(fragmentViewModel?.getSelectedFiles())
            FileManagerLog.debugWithTag("CategoryRemoteFileFragment", "onFileUiModelChanged setData ListMode")
        } else {
            canPreviewFile(fragmentViewModel?.previewFileState?.value, fragmentViewModel?.previewFileState)

            if (uiState.fileList.isEmpty()) {
                showEmptyView()
            } else {
                hideEmptyView()
            }

            toolbar?.apply {
                updateEditMenuVisibility()
                refreshToolbarMenu()
            }

            updateHomeDisplay(viewModel.pathModelState.value?.path)

            val data = uiState.fileList as? ArrayList<FileItem> ?: return

            // With no adapter, the empty view and toolbar above are still updated, but no data is
            // set.
            val adapter = fileAdapter ?: return
            adapter.setKeyMap(uiState.keyMap)
            mFolderTransformAnimator.setFolderAnimationState(viewModel.getFolderAnimationState())
            FileManagerLog.debugWithTag("CategoryRemoteFileFragment", "onFileUiModelChanged setData ListMode")
            adapter.setData(data, uiState.selectedList, viewModel.getLoadState())
        }
    }
}
