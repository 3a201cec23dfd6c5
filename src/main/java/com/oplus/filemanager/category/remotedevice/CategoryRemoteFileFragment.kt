package com.oplus.filemanager.category.remotedevice

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.a_2
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.t_2
import androidx.recyclerview.widget.FileGridLayoutManager
import app.callback.BackPressHandler
import app.callback.FileOperationCallback
import app.callback.SelectionCountProvider
import com.coui.appcompat.button.COUIButton
import com.coui.appcompat.edittext.COUICardSingleInputView
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.controller.FileEmptyController
import com.velvatra.common.controller.LoadingController
import com.velvatra.common.controller.SortPopupController
import com.velvatra.common.filepreview.FilePreviewCallbacks
import com.velvatra.common.filepreview.FilePreviewView
import com.velvatra.common.sort.SortEntryView
import com.velvatra.common.utils.AnimationHelper
import com.velvatra.common.utils.DragScrollHelper
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.InjectorUtils
import com.velvatra.common.utils.ToolbarUtils
import com.velvatra.common.view.BrowserPathBar
import com.velvatra.fileoperate.NormalFileOperateController
import com.oplus.filemanager.category.remotedevice.adapter.RemoteFileAdapter
import device.DeviceManager
import device.DeviceStatusListener
import dialog.AlertDialogBuilder
import app.filelist.FileItem2
import app.filelist.RecyclerSelectionFragment2
import app.helper.RecyclerAnimationController
import navigationview.NavigationViewListener
import opener.FileOpener
import remote.RemoteDeviceChecks
import app.sidenav.animation.SideNavGridController

class CategoryRemoteFileFragment : RecyclerSelectionFragment2<CategoryRemoteFileViewModel>(),
    BackPressHandler, NavigationViewListener.ItemSelectedListener, FilePreviewView,
    SelectionCountProvider, FileOperationCallback {
    private val folderTransformAnimator by lazy {
        FolderTransformAnimator()
    }
    private var deviceIcon: ImageView? = null
    private var connectStatusView: TextView? = null
    private var descriptionText: TextView? = null
    private var connectNowView: TextView? = null
    private var disconnectButton: COUIButton? = null
    private var connectButton: COUIButton? = null
    private var emptyContainer: FrameLayout? = null
    private var accountInputContainer: ConstraintLayout? = null
    private var accountInputView: COUICardSingleInputView? = null
    private var accountPasswordView: COUICardSingleInputView? = null
    private var connectView: View? = null
    private var deviceInfo: AlertDialogBuilder? = null
    private var alertDialog: a_2? = null
    private var contentView: View? = null
    private var isEditing: Boolean = false
    private var connectButtonDisabled = false
    private var fileOperateController: NormalFileOperateController? = null
    private var loadingController: LoadingController? = null
    var fromDetail = false
    private var isConnecting = false
    private var isPasswordEmpty = false
    var deviceId: String? = null
    var deviceName: String? = null
    private var deviceStatusListener: DeviceStatusListener? = null
    private var cardHelper: RecyclerAnimationController? = null
    private var dragHandler: DragScrollHelper? = null
    private var toolbar: COUIToolbar? = null
    private var sortEntryView: SortEntryView? = null
    var dataSyncHelper: FileOpener? = null

    var adapter: RemoteFileAdapter? = null
    /**
     * Bound to the fragment lifecycle and created on first use.
     */
    private val mFileEmptyController by lazy {
        FileEmptyController(lifecycle)
    }
    private val sortPopupController by lazy {
        SortPopupController(lifecycle)
    }
    private val deviceLazy = lazy { DeviceInfoHelper() }
    private var connectMode: Int = SIDELOAD_MODE
    private val sourceLazy = lazy {
        DeviceStatusSource()
    }
    private val cacheLazy = lazy {
        NetworkModeCache()
    }
    /**
     * Holds a color resource id, not a resolved color value.
     */
    private val defaultTextColor by lazy {
        R.color.session_title_color
    }
    private val clickListener = View.OnClickListener { view ->
        onConnectButtonClick(this, view)
    }
    private var isRootPage = true
    private var deviceStatus: Int = 0
    private var title: String? = ""
    private var isChildDisplay: Boolean = false
    private var currentPath: String? = null
    private var filePreviewHelper: FilePreviewCallbacks? = null
    private var layoutManager: FileGridLayoutManager? = null
    private var drawerController: SideNavGridController? = null
    private var pathBar: BrowserPathBar? = null
    private var windowInsetsListener: View.OnApplyWindowInsetsListener? = null
    private var deviceConnectGuideStub: ViewStub? = null
    private var contentView2: View? = null

    // Positive button of the new device dialog
    private fun onNewDeviceConfirmClicked(dialog: DialogInterface?) {
        // The dialog is dismissed before the reconnect starts.
        dialog?.dismiss()
        reconnectDevice()
    }

    // Negative button of the new device dialog
    private fun onNewDeviceCancelClicked(dialog: DialogInterface?) {
        dialog?.dismiss()
    }

    private fun onPasswordInputClicked() {
        showPasswordDialog(true)
    }

    // Asks for a new device confirmation when a device is known, otherwise connects directly
    private fun onDeviceConnectableClicked() {
        // Looked up on every click, so the device known at that moment decides between the dialog
        // and a direct reconnect.
        val device = InjectorUtils.injectFactory<DeviceManager>()?.currentDevice
        if (device == null) {
            reconnectDevice()
        } else {
            // With no attached context, the click does nothing.
            context?.let {
                // A device without a name is shown with an empty string.
                showNewDeviceDialog(it, device.name ?: "")
            }
        }
    }

    private fun releasePreview() {
        filePreviewHelper?.refresh()
    }

    private fun onStatusRefreshRequested() {
        refreshRemoteDeviceStatus()
    }

    private fun onInstructionClicked() {
        startInstructionActivity()
    }

    private fun onInputViewsReady() {
        bindInputViews()
    }

    private fun onRefreshClicked() {
        refreshRemoteDeviceStatus()
    }

    private fun initPathBar() {
        pathBar?.let { pathBar ->
            FileManagerLog.debugWithTag(TAG, "initPathBar mCurrentPath = $currentPath")
            // A null or empty current path skips the whole path bar setup, leaving it without
            // listeners.
            val path = currentPath ?: return@let
            if (path.length <= 0) {
                return@let
            }
            // The view model gets the path before the path bar is configured and shown.
            getFragmentViewModel<CategoryRemoteFileViewModel?>()?.apply {
                setPath(path)
            }
            pathBar.setPathHelper(getFragmentViewModel<CategoryRemoteFileViewModel>()?.getNavSearchModeHelper())
            pathBar.setSpecailPathProcess(object : BrowserPathBar.PathProcessor {

                override fun convertPath(
                    wholePath: String,
                    separateList: Array<String>,
                    index: Int
                ): String {
                    return resolveStringWith(
                        wholePath,
                        separateList,
                        index
                    )
                }

                // Always true, so every path segment is rendered through resolveStringWith.
                override fun needsConversion(wholePath: String): Boolean {
                    return true
                }
            })
            pathBar.setOnPathClickListener { index, path ->
                FileManagerLog.debugWithTag(TAG, "onPathClick $index, path $path")
                // Paths under "/remote_mac" (any letter case) are ignored on click; a null path
                // fails this check and still navigates.
                if (path?.startsWith("/remote_mac", true) == true) {
                    FileManagerLog.debugWithTag(TAG, "isBelowRemoteRootPath, click not processed")
                    return@setOnPathClickListener
                }
                getFragmentViewModel<CategoryRemoteFileViewModel>()?.onPathNavigating(index)
            }.setOnFocusTextListener { currentFocusText: String ->
                title = currentFocusText
                // The title change is animated only while edit mode is on; otherwise it is set
                // directly.
                if (getFragmentViewModel<CategoryRemoteFileViewModel>()?.isEditOn() == true) {
                    AnimationHelper.animateTitleChange(
                        toolbar,
                        title
                    )
                } else {
                    toolbar?.title = title
                }
            }.resetState()
            // Runs after resetState so the bar starts from a cleared state.
            pathBar.setCurrentPath(path)
        }
    }

    private fun initSideNavHelper() {
        // Created at most once. If the recycler view is null, this returns and a later call tries
        // again. If the side bar is null, the controller stays null.
        if (drawerController == null) {
            val fragmentRecyclerView = fragmentRecyclerView ?: return
            baseActivity?.sideNavigationBar?.let {
                drawerController = SideNavGridController(fragmentRecyclerView, it)
            }
        }
    }

    private fun updateToolbarMenu(toolbar: COUIToolbar) {
        updateHomeDisplay(getFragmentViewModel<CategoryRemoteFileViewModel>()?.getPositionModelProvider()
        ?.value
        ?.posState)
        // Cleared first so repeated calls don't add duplicate menu items.
        toolbar.menu.clear()
        toolbar.isTitleCenterStyle = false
        toolbar.title = title
        baseActivity?.let {
            ToolbarUtils.applyStyle(toolbar, it)
        }
        // The menu is inflated only when deviceStatus is 2; for any other status the toolbar keeps
        // only its title.
        if (deviceStatus == 2) {
            toolbar.inflateMenu(R.menu.remote_file_menu)
            updateEditMenuVisibility(toolbar)
            // The settings item is shown only on the top-level display, not when a child is shown.
            updateSettingMenuVisibility(toolbar, !isChildDisplay)
            updateEditMenuIcon(toolbar, isChildDisplay)
            filePreviewHelper?.updateMenu(toolbar.getMenu())
        }
    }

    // Retry button of the load failed page
    private fun onLoadFailedRetryClicked(errorCode: Int) {
        // An SDK error reloads the data, and a missing root path asks for the root path again.
        // Other codes retry nothing but still hide the empty view below.
        if (RemoteDeviceChecks.isSdkError(errorCode)) {
            FileManagerLog.debugWithTag(TAG, "showLoadFailed sdk error retry load")
            getFragmentViewModel<CategoryRemoteFileViewModel>()?.loadData()
        } else if (RemoteDeviceChecks.isRootPathMissing(errorCode)) {
            FileManagerLog.debugWithTag(TAG, "showLoadFailed no rootPath retry get rootPath")
            getFragmentViewModel<CategoryRemoteFileViewModel>()?.requestRootPath()
        }
        mFileEmptyController.hideFileEmptyView()
    }

    private fun updateEditToolbarMenu(toolbar: COUIToolbar) {
        baseActivity?.supportActionBar?.s(false)
        toolbar.menu.clear()
        toolbar.isTitleCenterStyle = true
        // Edit mode adds its menu only when deviceStatus is 2; otherwise the cleared toolbar stays
        // empty.
        if (deviceStatus == 2) {
            toolbar.inflateMenu(com.velvatra.common.R.menu.menu_edit_mode)
        }
        baseActivity?.let {
            ToolbarUtils.applyStyle(toolbar, it)
        }
    }

    private fun onSortEntryClicked() {
        performMenuAction(R.id.navigation_sort)
    }

    // Opens the system wireless settings so the user can change the connection
    private fun onModifyConnectionClicked() {
        FileManagerLog.debugWithTag(TAG, "start activity to modify connection")
        val intent = Intent()
        // The standard wireless settings action. Nothing starts when no activity is attached.
        intent.action = "android.settings.WIRELESS_SETTINGS"
        baseActivity?.startActivity(intent)
    }

    private fun onDataSyncStart() {
        dataSyncHelper?.start()
    }

    private fun onDataSyncStop() {
        dataSyncHelper?.stop()
    }

    private fun canPreviewFile(
        baseDataBean: FileItem2,
        preconditions: t_2
    ): Boolean {
        // Without a preview helper, the click is reported as not handled.
        return filePreviewHelper?.handleItemClick(baseDataBean, preconditions) ?: false
    }

    companion object {
        private const val TAG = "CategoryRemoteFileFragment"
        /**
         * Default connectMode, equal to 2.
         */
        private const val SIDELOAD_MODE = 0X00000002
    }

    private val injectLazy = lazy {
        // Resolved once, on first access.
        InjectorUtils.injectFactory<DeviceManager>()
    }
}
