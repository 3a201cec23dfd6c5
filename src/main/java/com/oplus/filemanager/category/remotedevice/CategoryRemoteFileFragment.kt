/*
 * Shows the files of one remote computer, chosen by device id, and, while that device is not
 * connected, a connect guide page with its device code, a password card and connect or refresh
 * buttons. onAttach reads the device id, name, status, connect mode and starting path from the
 * arguments; onViewCreated hands them to the view model, initView and initData build the toolbar,
 * path bar and grid list, and startObserve posts observeViewModel so that view model LiveData
 * drives which page shows. Nearly every view decision branches on the shared deviceStatus field: 0
 * leads to the offline guide, 1 and 3 to the connectable guide (3 also shows the connecting look),
 * and 2 to the file list. A connect attempt runs from connectButtonListener through connectDevice,
 * whose login result is published on the taskStatus StateFlow and handled by the collector that
 * launchStatusTask starts. Device updates arrive through deviceStatusListener and move
 * deviceStatus with updateDeviceStatus.
 */
package com.oplus.filemanager.category.remotedevice

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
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
import remotedevice.DeviceManager
import remotedevice.DeviceStatusListener
import dialog.AlertDialogBuilder
import app.filelist.FileItem2
import app.filelist.BaseMediaFragment
import app.helper.RecyclerAnimationController
import navigationview.NavigationViewListener
import opener.FileOpener
import remote.RemoteDeviceChecks
import app.sidenav.animation.SideNavGridController
import android.graphics.drawable.Drawable
import androidx.appcompat.view.menu.ActionMenuItem
import com.coui.appcompat.edittext.COUIInputView
import com.velvatra.common.R
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.utils.Injector
import com.oplus.dropdrag.SelectionTracker
import navigation.NavigationInterface
import remote.device.RemoteDeviceManager
import com.velvatra.common.ColorRes as LabelColorTokens
import kotlin.jvm.internal.Ref
import android.text.InputType
import android.view.MenuItem
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.EditText
import androidx.activity.ComponentActivity
import app.sidenav.animation.SlideItemAnimator
import app.sidenav.animation.SlideItemAnimator as FolderTransformAnimator
import com.coui.appcompat.input.COUIInputListSelectedItemLayout
import com.coui.responsiveui.config.UIConfig
import com.velvatra.common.MyApplication
import com.velvatra.common.helper.uiconfig.UIConfigMonitor
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.view.FileManagerRecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.oplus.filemanager.category.remotedevice.download.DownloadViewModel
import app.filelist.ListItemHolder
import decoration.FileBrowserSettings
import app.filelist2.FileActionCallback
import androidx.appcompat.app.ActionBar
import androidx.lifecycle.lifecycleScope
import com.velvatra.common.StringRes
import com.velvatra.common.utils.NetworkUtils
import com.oplus.filemanager.category.remotedevice.download.RemoteDownloadManager
import remote.device2.RemoteErrorCode
import app.time.ViewHelper
import app.filelist.FileItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import java.io.File
import java.util.ArrayList
import android.os.Bundle
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvatra.common.DimenRes
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.utils.NavigationModeUtils
import com.velvatra.common.utils.ViewUtils
import com.oplus.filemanager.interfaze.touchshare.TouchShareSupplier
import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import com.velvatra.common.R as CommonR
import com.velvatra.common.dragselection.SelectionDelegateAdapter
import com.velvatra.common.utils.PCConnectAction
import com.velvatra.common.view.fastscrolll.RecyclerViewFastScroller
import com.oplus.dropdrag.RecycleSelectionBuilder
import com.oplus.dropdrag.base.DefaultDetailsLookup
import com.oplus.dropdrag.base.DefaultKeyProvider
import app.filelist.BaseFileBean
import app.filelist.BaseVMFragment
import app.filelist.FragmentUtils
import app.filelist.RemoteFileBean
import app.activity.ActivityCallbacks
import android.view.DragEvent
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.coroutineScope
import com.velvatra.common.fileutils.FileUtils2
import com.velvatra.common.utils.EmojiUtils
import com.velvatra.fileoperate.FileOperatorListener
import com.oplus.dropdrag.recycleview.SelectionPredicates
import remote.device2.RemoteDeviceInfo
import kotlin.Pair
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import com.velvatra.common.controller.navigation.NavigationController
import preference.SpUtils
import sort.SortPrefs
import sort.SortRecordModeFactory
import android.content.Context
import android.view.Menu
import android.view.MenuInflater
import android.view.MotionEvent
import com.velvatra.common.dragselection.MacDragUtil
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.StatisticsUtils
import com.oplus.dropdrag.recycleview.ItemDetailsLookup
import preference.PreferencesUtils
import search.GlobalSearchController
import app.toolbar.ToolbarLayoutListener
import sort.SortChangeListener
import android.content.res.Configuration
import androidx.fragment.app.FragmentActivity
import anim.EditModeAnimator

import com.velvatra.common.controller.LoaderControllerViewModel
import com.velvatra.common.utils.WindowUtils
import androidx.lifecycle.MutableLiveData
import app.screen.fold.ConfigEvent

class CategoryRemoteFileFragment : BaseMediaFragment<CategoryRemoteFileViewModel>(),
    BackPressHandler, NavigationViewListener.ItemSelectedListener, FilePreviewView,
    SelectionCountProvider, FileOperationCallback {
    /**
     * Item animator of the file list; it also gets the span-change and folder-animation flags and,
     * once the loading controller exists, uses it as its skip checker.
     */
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

    /**
     * Box holding the device code and password cards; showConnectedState shows it and
     * hideConnectLayout hides it.
     */
    private var accountInputContainer: ConstraintLayout? = null

    /**
     * Read-only card that bindInputViews fills with the device code from getDeviceCodeByChunk.
     */
    private var accountInputView: COUICardSingleInputView? = null

    /**
     * Password card; connectButtonListener reads its text only while isEditing is set, and
     * bindInputViews fills it with a masked placeholder or leaves it empty.
     */
    private var accountPasswordView: COUICardSingleInputView? = null

    private var connectView: View? = null

    /**
     * Builder of the most recent password dialog, kept alongside the dialog it produced.
     */
    private var deviceInfo: AlertDialogBuilder? = null

    /**
     * Password dialog from showInputPasswordDialog; onPasswordConfirm reads its input and
     * dismissDialogs closes it.
     */
    private var alertDialog: AlertDialog? = null

    private var contentView: View? = null

    /**
     * Becomes true once a password of at least eight characters is confirmed in the dialog; until
     * then the connect button sends an empty password.
     */
    private var isEditing: Boolean = false

    /**
     * Mirrors the last saveEmptyPasswordStatus call; when true, bindInputViews leaves the password
     * card empty instead of showing the placeholder.
     */
    private var connectButtonDisabled = false

    private var fileOperateController: NormalFileOperateController? = null

    private var loadingController: LoadingController? = null

    /**
     * Read from the "fromDetail" argument; pressBack uses it to decide whether an unhandled back
     * shows the main menu.
     */
    var fromDetail = false

    /**
     * True from the start of connectDevice until finishConnecting; while set, showConnectedState
     * keeps the connect button disabled.
     */
    private var isConnecting = false

    /**
     * Loaded in onAttach from the shared preference that saveEmptyPasswordStatus writes for this
     * device.
     */
    private var isPasswordEmpty = false

    /**
     * Taken from the "P_REMOTE_DEVICE_ID" argument, or from the currently linked device when that
     * argument is empty.
     */
    var deviceId: String? = null

    var deviceName: String? = null

    /**
     * Built once by registerRemoteDeviceStatusListener and removed by
     * unregisterRemoteDeviceStatusListener; dataSyncHelper's device-list query also feeds its
     * answers into it.
     */
    private var deviceStatusListener: DeviceStatusListener? = null

    private var cardHelper: RecyclerAnimationController? = null

    private var dragHandler: DragScrollHelper? = null

    private var sortEntryView: SortEntryView? = null

    /**
     * FileOpener built in onAttach; fileOpener points to the same object, so dialogs shown through
     * either name are the same.
     */
    var dataSyncHelper: FileOpener? = null
    var adapter: RemoteFileAdapter? = null

    private val mFileEmptyController by lazy {
        FileEmptyController(lifecycle)
    }

    private val sortPopupController by lazy {
        SortPopupController(lifecycle)
    }


    /**
     * Replaced in onAttach by the "P_REMOTE_DEVICE_SAME_ACCOUNT" argument (default 2);
     * updateConnectGuide hides the input box when it is 1, and device updates may change it
     * through setLayoutMode.
     */
    private var connectMode: Int = SIDELOAD_MODE


    private val defaultTextColor by lazy {
        R.color.session_title_color
    }

    /**
     * Any view wired to this listener behaves exactly like a tap on the connect button.
     */
    private val clickListener = View.OnClickListener { view ->
        connectButtonListener.onClick(view)
    }

    /**
     * Set true at the start of startScanModeObserver and cleared by consumePendingFlag, so only
     * the first scan-mode emission after observing skips the layout animation.
     */
    private var isRootPage = true

    /**
     * Status of the remote device as this page sees it; onAttach sets it from arguments,
     * onSaveInstanceState writes it back, and updateDeviceStatus changes it at run time.
     */
    internal var deviceStatus: Int = 0

    private var title: String? = ""

    /**
     * Read from the "childdisplay" argument and updated by setMenuVisible; when true the settings
     * item is hidden and the edit item shows as an always-visible icon.
     */
    private var isChildDisplay: Boolean = false

    private var currentPath: String? = null

    /**
     * Preview pane callbacks set through setPreviewCallbacks; while null, the checks that ask it
     * for an answer fall back to false.
     */
    private var filePreviewHelper: FilePreviewCallbacks? = null

    /**
     * Grid manager created in initData; scroll restore and the first-visible-row offsets passed to
     * onDirClick read it.
     */
    private var layoutManager: FileGridLayoutManager? = null

    /**
     * Built once by initSideNavHelper and destroyed and cleared in onDestroy.
     */
    private var drawerController: SideNavGridController? = null

    private var pathBar: BrowserPathBar? = null

    /**
     * Created once; on each insets change it recomputes the bottom margins of the connect and
     * disconnect buttons.
     */
    private var windowInsetsListener: View.OnApplyWindowInsetsListener? = null

    /**
     * Stub of the connect guide; updateConnectGuide inflates it on first use only.
     */
    private var deviceConnectGuideStub: ViewStub? = null

    private var contentView2: View? = null
    // Positive button of the new device dialog
    private fun onNewDeviceConfirmClicked(dialog: DialogInterface?) {
        dialog?.dismiss()
        connectDeviceOld()
    }
    // Negative button of the new device dialog
    private fun onNewDeviceCancelClicked(dialog: DialogInterface?) {
        dialog?.dismiss()
    }
    private fun onPasswordInputClicked() {
        showInputPasswordDialog(false)
    }
    // Asks for a new device confirmation when a device is known, otherwise connects directly
    private fun onDeviceConnectableClicked() {
        // Looks up whichever device the device manager reports as connected, which may be another
        // computer than deviceId.
        val device = InjectorUtils.injectFactory<DeviceManager>()?.getConnectedDevice()
        if (device == null) {
            connectDeviceOld()
        } else {
            context?.let {
                // A connected device without a name puts an empty string into the dialog's
                // message.
                showConnectNewDeviceDialog(it, device.deviceName ?: "")
            }
        }
    }
    private fun releasePreview() {
        // Called after an empty or error view shows and when a status check finds a network, so
        // the preview pane drops its content.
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
    /**
     * Configures the path bar only when currentPath is non-empty; the view model gets the path
     * first so its path helper is current before the bar takes it.
     */
    private fun initPathBar() {
        pathBar?.let { pathBar ->
            FileManagerLog.debugWithTag(TAG, "initPathBar mCurrentPath = $currentPath")
            val path = currentPath ?: return@let
            if (path.length <= 0) {
                return@let
            }
            getFragmentViewModel()?.apply {
                setPath(path)
            }
            // The path bar shares the view model's path helper, which getPathHelperShowString
            // reads to label each segment.
            pathBar.setPathHelper(getFragmentViewModel()?.pathHelper)
            pathBar.setSpecailPathProcess(object : BrowserPathBar.PathProcess {

                // Each path segment's label comes from getPathHelperShowString rather than the raw
                // folder name.
                override fun convertPath(
                    wholePath: String,
                    separateList: Array<String>,
                    index: Int
                ): String {
                    return getPathHelperShowString(
                        wholePath,
                        separateList,
                        index
                    )
                }

                // Returning true sends every path through convertPath.
                override fun needsConversion(wholePath: String): Boolean {
                    return true
                }
            })
            pathBar.setPathSelectListener(object : BrowserPathBar.PathSelectListener {
              override fun onPathSelected(index: Int, path: String?) {
                FileManagerLog.debugWithTag(TAG, "onPathClick $index, path $path")
                // Paths outside "/remote_mac" (any letter case) are ignored on click; a null path
                // fails this check and still navigates.
                if (path?.startsWith("/remote_mac", true) == false) {
                    FileManagerLog.debugWithTag(TAG, "isBelowRemoteRootPath, click not processed")
                    return
                }
                getFragmentViewModel()?.onPathNavigating(index)
              }
            }).setPathChangeListener(object : BrowserPathBar.PathChangeListener {
              override fun onPathChanged(currentFocusText: String) {
                title = currentFocusText
                // In selection mode the title change animates; otherwise the title is set at once.
                if (getFragmentViewModel()?.isSelectionMode() == true) {
                    AnimationHelper.animateTitleChange(
                        toolbar,
                        title
                    )
                } else {
                    toolbar?.title = title
                }
              }
            }).resetState()
            pathBar.setCurrentPath(path)
        }
    }
    /**
     * Needs both the list and the activity's side navigation bar; runDelayedInitTask calls it
     * after the 500 ms delay set in initData.
     */
    private fun initSideNavHelper() {
        if (drawerController == null) {
            val fragmentRecyclerView = fragmentRecyclerView ?: return
            baseActivity?.sideNavigationBar?.let {
                drawerController = SideNavGridController(fragmentRecyclerView, it)
            }
        }
    }
    /**
     * Rebuilds the normal toolbar from scratch: home arrow, title and style always, and the file
     * menu only when deviceStatus is 2, so other statuses leave a toolbar with no items.
     */
    private fun updateToolbarMenu(toolbar: COUIToolbar) {
        updateHomeDisplay(getFragmentViewModel()?.positionModel
        ?.value
        ?.currentPath)
        toolbar.menu.clear()
        toolbar.setIsTitleCenterStyle(false)
        toolbar.title = title
        baseActivity?.let {
            ToolbarUtils.applyStyle(toolbar, it)
        }
        if (deviceStatus == 2) {
            toolbar.inflateMenu(R.menu.remote_file_menu)
            // The edit item is visible only while the view model's file list is non-empty.
            updateEditMenuVisibility(toolbar)
            updateSettingMenuVisibility(toolbar, !isChildDisplay)
            updateEditMenuIcon(toolbar, isChildDisplay)
            filePreviewHelper?.updateMenu(toolbar.getMenu())
        }
    }
    // Retry button of the load failed page
    private fun onLoadFailedRetryClicked(errorCode: Int) {
        if (RemoteDeviceChecks.isSdkError(errorCode)) {
            FileManagerLog.debugWithTag(TAG, "showLoadFailed sdk error retry load")
            getFragmentViewModel()?.loadData()
        } else if (RemoteDeviceChecks.isRootPathMissing(errorCode)) {
            FileManagerLog.debugWithTag(TAG, "showLoadFailed no rootPath retry get rootPath")
            getFragmentViewModel()?.loadRootPath()
        }
        mFileEmptyController.hideEmptyView()
    }
    /**
     * Edit-mode toolbar: centred title, no home arrow, and the edit-mode menu only when
     * deviceStatus is 2.
     */
    private fun updateEditToolbarMenu(toolbar: COUIToolbar) {
        baseActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(false)
        toolbar.menu.clear()
        toolbar.setIsTitleCenterStyle(true)
        if (deviceStatus == 2) {
            toolbar.inflateMenu(com.velvatra.common.R.menu.menu_edit_mode)
        }
        baseActivity?.let {
            ToolbarUtils.applyStyle(toolbar, it)
        }
    }
    private fun onSortEntryClicked() {
        // Goes through onMenuItemSelected so a sort entry tap passes the same repeat-click guard
        // as the menu item.
        performMenuAction(R.id.navigation_sort)
    }
    // Opens the system wireless settings so the user can change the connection
    private fun onModifyConnectionClicked() {
        FileManagerLog.debugWithTag(TAG, "start activity to modify connection")
        val intent = Intent()
        intent.action = "android.settings.WIRELESS_SETTINGS"
        baseActivity?.startActivity(intent)
    }
    private fun onDataSyncStart() {
        dataSyncHelper?.start()
    }
    private fun onDataSyncStop() {
        dataSyncHelper?.stop()
    }
    /**
     * Returns false when there is no preview helper, which makes onItemClick fall back to
     * downloading the file.
     */
    private fun canPreviewFile(
        baseDataBean: FileItem2?,
        preconditions: MutableLiveData<FileItem2>?
    ): Boolean {
        return filePreviewHelper?.handleItemClick(baseDataBean, preconditions) ?: false
    }
    private val injectLazy = lazy {
        InjectorUtils.injectFactory<DeviceManager>()
    }


    private val connectButtonListener = View.OnClickListener {
        // The connected device looked up here decides between connecting and showing a tip.
        val remoteDevice = Injector.injectFactory<DeviceManager>()?.getConnectedDevice()
        var password: String = ""
        // The typed password is sent only after the dialog confirmed one; otherwise an empty
        // string goes to connectDevice.
        if (this.isEditing) {
            password = this.accountPasswordView?.editText?.text?.toString() ?: ""
        }
        // When every device is already connected, a tip dialog shows and no connection is
        // attempted.
        if (RemoteDeviceManager.isAllDevicesConnected()) {
            dataSyncHelper?.showTipDialog(2)
            return@OnClickListener
        }
        if (remoteDevice == null) {
            // The collector for operate type 3 starts before connectDevice updates the status;
            // even if it subscribes later, the StateFlow hands it the latest value.
            launchStatusTask(3)
            connectDevice(password)
        } else {
            dataSyncHelper?.showTipDialog(1)
        }
    }
    private fun onEmptyRetryClick(view: View) {
        // Reloads the files of this device and then hides the retry view.
        fragmentViewModel?.reloadFiles(baseActivity, deviceId)
        mFileEmptyController.hideEmptyView()
    }
    /**
     * Runs after the list posts from startObserve and only while the fragment is added; every
     * observer uses the fragment as its lifecycle owner.
     */
    private fun observeViewModel() {
        val fragmentViewModel = getFragmentViewModel() ?: return
        if (!this.isAdded) {
            return
        }
        // Any change of the device status LiveData runs checkConnectStatus, whose result depends
        // on network availability.
        fragmentViewModel.getRemoteDeviceStatus().getStatusLiveData().observe(this) {
            checkConnectStatus()
        }
        fragmentViewModel.selectionStateLive.observe(this) { uiModel ->
            updateEmptyContainerHeight(uiModel.fileList.isEmpty())
        }
        fragmentViewModel.uiState.observe(this, ViewModelStateCallback(this, fragmentViewModel))
        fragmentViewModel.currentStateModel.getListModel().observe(this, DeviceStatusCodeCallback(this, fragmentViewModel))
        // Position changes restore the scroll after the list's next frame; observePositionModel
        // below registers a second observer on the same LiveData.
        fragmentViewModel.positionModel.observe(this) { positionModel ->
            fragmentRecyclerView?.post { restoreScrollPosition(positionModel, fragmentViewModel) }
        }
        startScanModeObserver()
        startLoadingObserver()
        fragmentViewModel.remoteErrorCode?.observe(this) { errorCode ->
            showErrorState(errorCode)
        }
        observePositionModel()
        registerRemoteDeviceStatusListener()
    }
    /**
     * Tells the operate controller whether the preview is in edit mode, then lets the preview
     * helper react to the selection.
     */
    private fun isFileSelected(list: List<FileItem2>): Boolean {
        fileOperateController?.setEditMode(this.isFilePreviewShowing())
        return filePreviewHelper?.onFilesSelected(list) ?: false
    }
    private fun isFilePreviewShowing(): Boolean {
        return filePreviewHelper?.isEditing() ?: false
    }
    /**
     * Confirm handler of the password dialog; the dialog only closes from here, after a valid
     * password or when the field has no text at all.
     */
    private fun onPasswordConfirm(view: View) {
        val inputView: COUIInputView? = this.alertDialog?.findViewById<COUIInputView>(R.id.input_first)
        val text = inputView?.editText?.text
        text?.let {
            // A password shorter than eight characters is rejected in place
            if (it.length < 8) {
                inputView?.J(this.getString(R.string.credentials_password_too_short))
            } else {
                // A valid password goes into the password card, isEditing becomes true and the
                // saved empty-password flag is cleared, which enables the connect button.
                this.accountPasswordView?.editText?.setText(it.toString())
                this.isEditing = true
                this.saveEmptyPasswordStatus(false)
                this.alertDialog?.dismiss()
            }
        } ?: this.alertDialog?.dismiss()
    }
    /**
     * Each of these three dialog handlers reopens the password dialog with the error message
     * shown.
     */
    private fun onCancelDialogClick(dialogInterface: DialogInterface, which: Int) {
        this.showInputPasswordDialog(true)
    }
    private fun onRetryDialogClick(dialogInterface: DialogInterface, which: Int) {
        this.showInputPasswordDialog(true)
    }
    private fun onSkipDialogClick(dialogInterface: DialogInterface, which: Int) {
        this.showInputPasswordDialog(true)
    }
    /**
     * Reacts to scan-mode changes; the first emission after observing swaps the layout at once,
     * later ones run a layout animation.
     */
    private fun startScanModeObserver() {
        isRootPage = true
        this.fragmentViewModel?.let { viewModel ->
            viewModel.scanModeState?.observe(this) { scanMode ->
                val toolbarRef: COUIToolbar = toolbar ?: return@observe

                // Reads and clears isRootPage, so this is true only for the first emission.
                val needSkipAnimation = consumePendingFlag()
                FileManagerLog.debugWithTag(
                    TAG,
                    "startScanModeObserver scanMode $scanMode, needSkipAnimation $needSkipAnimation"
                )

                if (needSkipAnimation) {
                    updateScanModeView(scanMode)
                } else {
                    val rv = fragmentRecyclerView
                    if (rv != null) {
                        // Touch is blocked and scrolling stopped while the layout animation runs;
                        // the second lambda gives touch back when it ends.
                        rv.setMTouchable(false)
                        rv.stopScroll()
                    }

                    cardHelper?.startLayoutAnimation(
                        { updateScanModeView(scanMode) },
                        { fragmentRecyclerView?.setMTouchable(true) }
                    )
                }

                // Update the toolbar after the scan mode switch
                delay { updateScanModeMenu(toolbarRef, needSkipAnimation) }
            }
        }
    }
    /**
     * Builds the loading controller that follows the view model's load state and shows its view in
     * the empty container.
     */
    private fun startLoadingObserver() {
        val fragmentActivity = activity
        if (fragmentActivity != null) {
            with(LoadingController(fragmentActivity, this)) {
                val vmScanState = fragmentViewModel?.loadState
                observeLiveData(vmScanState, emptyContainer) {
                    // The callback returns true for any page mode other than 2; in mode 2 it
                    // returns true only while a load status exists and is not finished.
                    var result: Boolean = true
                    val mode = getPageMode()
                    if (mode == 2) {
                        val loadState = fragmentViewModel?.getLoadStatus()
                        result = (loadState != null && !loadState.isFinished())
                    }
                    FileManagerLog.debugWithTag(
                        TAG,
                        "startObserveLoadState intercept $result"
                    )
                    return@observeLiveData result
                }
                loadingController = this@with
            }

            context?.resources?.getColor(LabelColorTokens.coui_color_background_with_card)?.let { bgColor ->
                loadingController?.setBackgroundColor(bgColor)
            }

            // The loading view appears only after DELAY_MILLIS (500 ms), with animated show and
            // dismiss.
            loadingController?.setDelay(DELAY_MILLIS)
            loadingController?.setShowAnimation(true)
            loadingController?.setAnimateDismiss(true)
            loadingController?.setAccessibilityEnabled(false)
            // The folder animator consults the loading controller, so both share one loading
            // state.
            loadingController?.let {
                folderTransformAnimator.setSkipChecker(it)
            }
        }
    }
    /**
     * Wraps an id in a synthetic menu item so a click from outside the toolbar reuses
     * onMenuItemSelected.
     */
    private fun performMenuAction(actionItemId: Int) {
        val activity = baseActivity ?: return
        val actionMenuItem: ActionMenuItem = ActionMenuItem(activity, 0, actionItemId, 0, 0, "")
        onMenuItemSelected(actionMenuItem)
    }
    /**
     * Opens a directory while recording where the list stood; the offset is the first visible
     * row's top minus the list's top padding, for example a row at 80 with padding 120 gives -40.
     */
    private fun clickDir(file: FileItem2) {
        fragmentRecyclerView?.let { recyclerView ->
            val paddingTop = recyclerView.paddingTop
            val firstVisiblePosition = layoutManager?.findFirstVisibleItemPosition() ?: 0
            val firstVisibleTop = layoutManager?.findViewByPosition(firstVisiblePosition)?.top ?: paddingTop
            fragmentViewModel?.onDirClick(baseActivity, file, firstVisiblePosition, firstVisibleTop - paddingTop)
        }
    }
    private fun showPasswordDialog() {
        // The empty-password flag is saved first, which disables the connect button and clears the
        // password card.
        saveEmptyPasswordStatus(true)
        dataSyncHelper?.showPasswordErrorDialog { dialog, which -> onSkipDialogClick(dialog, which) }
    }
    private fun showConfirmDialog() {
        dataSyncHelper?.showAccountErrorDialog { dialog, which -> onCancelDialogClick(dialog, which) }
    }
    /**
     * Scrolls to the saved row and offset, then zeroes both and clears the restore flag so later
     * emissions do not scroll again.
     */
    private fun restoreScrollPosition(
        positionModel: CategoryRemoteFileViewModel.PositionModel,
        viewModule: CategoryRemoteFileViewModel
    ) {
        layoutManager?.scrollToPositionWithOffset(positionModel.position, positionModel.offset)
        viewModule.positionModel.value?.position = 0
        viewModule.positionModel.value?.offset = 0
        viewModule.setNeedRestorePosition(false)
    }
    /**
     * Prepares a drag of the selected files from the row under the finger; result.element is set
     * to false whenever the drag cannot go on.
     */
    private fun handleDragStart(view: View, result: Ref.BooleanRef) {
        val position = fragmentRecyclerView?.getChildAdapterPosition(view) ?: 0
        if (position == -1) {
            FileManagerLog.errorWithTag(TAG, "onDragStart position is -1")
            result.element = false
            return
        }
        val currentItem = fragmentViewModel?.selectionStateLive?.value?.fileList?.get(position)
        val localContext = activity ?: run {
            result.element = false
            return
        }
        val dragFileList = fragmentViewModel?.getSelectedFiles()
        if (dragFileList == null) {
            result.element = false
            return
        }
        val dragImageType = fragmentViewModel?.getSelectionLayoutType()
        // The drag icon comes from the list or grid icon view, matching the current selection
        // layout.
        val drawable: Drawable = if (dragImageType == SelectionTracker.LAYOUT_TYPE.LIST) {
            view.findViewById<ImageView>(R.id.file_list_item_icon).drawable
        } else {
            view.findViewById<ImageView>(R.id.file_grid_item_icon).drawable
        }
        // Only selected files whose rows are on screen contribute views; off-screen rows have no
        // view holder and are skipped.
        val dragViews = arrayListOf<View>()
        for (item in dragFileList) {
            val fileList = fragmentViewModel?.selectionStateLive?.value?.fileList ?: continue
            val dragPosition = fileList.indexOf(item)
            if (dragPosition in fileList.indices) {
                val viewHolder = fragmentRecyclerView?.findViewHolderForAdapterPosition(dragPosition)
                if (viewHolder != null) {
                    dragViews.add(viewHolder.itemView)
                }
            }
        }
        // The selected files are handed to DragUtils, which getFileList reads back later.
        DragUtils.setFileBeans(dragFileList)
        (baseActivity as? NavigationInterface)?.let { nav -> fragmentViewModel?.updateNavigation(nav) }
        val arrangedBuilder = RemoteDragListener(localContext, view, currentItem, drawable, getDropTagId(), dragImageType)
            .buildAnimationLayout(dragViews)
        val iconHelper = RemoteFileDragScanner(localContext, arrangedBuilder, dragImageType, dragImageType == SelectionTracker.LAYOUT_TYPE.GRID)
        dragDropScanner = iconHelper
        val dragScanner = dragDropScanner
        // The scanner runs only when it accepts the dragged files.
        if (dragScanner != null && dragScanner.addData(dragFileList)) {
            dragScanner.execute()
        }
        FileManagerLog.debugWithTag(TAG, "onDragStart end")
    }
    /**
     * Selection toolbar: edit menu first, then the selected-count title and navigation state.
     */
    private fun initSelectionToolbar(toolbar: COUIToolbar) {
        updateEditToolbarMenu(toolbar)
        updateEditModeToolbar(toolbar)
    }
    /**
     * Normal toolbar: menu first, then the scan-mode item, which needs the inflated menu.
     */
    private fun initNormalToolbar(toolbar: COUIToolbar) {
        updateToolbarMenu(toolbar)
        updateScanModeMenu(toolbar)
    }
    private val emptyController by lazy {
        FileEmptyController(lifecycle)
    }

    /**
     * Grid decoration for the list; updateScanModeView keeps its span count equal to the layout
     * manager's.
     */
    private val spanController by lazy {
        ListItemHolder()
    }

    private fun getGridItemDecoration(): ListItemHolder = spanController

    private fun updateEditMenuVisibility(toolbar: COUIToolbar) {
        val editItem = toolbar.menu.findItem(R.id.actionbar_edit)
        editItem?.apply {
            isVisible = getFragmentViewModel()?.uiState?.value?.fileList?.isNotEmpty() == true
        }
    }
    /**
     * Applies a scan mode: the span count from settings goes to both the layout manager and the
     * decoration, and the adapter is told the mode before a full rebind after its running
     * animation.
     */
    private fun updateScanModeView(scanMode: Int) {
        val spanCount = FileBrowserSettings.getSpanCount(getActivity(), scanMode, 3)
        layoutManager?.spanCount = spanCount
        spanController.setSpanCount(spanCount)
        adapter?.let { adapter ->
            adapter.mode = scanMode
            folderTransformAnimator.setSpanChangeAnim(true)
            adapter.runAfterAnimation { adapter.notifyDataSetChanged() }
        }
    }
    /**
     * The scan item shows the grid icon and description when scan mode is 1 and the list ones
     * otherwise; the icon change animates only when skipAnimation is false.
     */
    private fun updateScanModeMenu(toolbar: COUIToolbar, skipAnimation: Boolean = true) {
        val scanItem = toolbar.menu.findItem(R.id.actionbar_scan_mode)
        scanItem?.apply {
            val description: String
            val iconRes: Int
            if (getFragmentViewModel()?.scanModeState?.value == 1) {
                description = MyApplication.getAppContext().getString(com.velvatra.common.R.string.palace_view)
                iconRes = com.velvatra.common.R.drawable.color_tool_menu_ic_mode_grid
            } else {
                description = MyApplication.getAppContext().getString(com.velvatra.common.R.string.list_view)
                iconRes = com.velvatra.common.R.drawable.color_tool_menu_ic_mode_list
            }
            contentDescription = description
            if (skipAnimation) {
                setIcon(iconRes)
            } else {
                AnimationHelper.animateIconChange(this, iconRes, getBaseActivity())
            }
        }
    }
    /**
     * Updates the selected count; "all selected" needs the selected count to equal the real file
     * count and be above zero, so 5 of 5 is true and 0 of 0 is false.
     */
    private fun updateEditModeToolbar(toolbar: COUIToolbar) {
        val checkedCount = getFragmentViewModel()?.uiState?.value?.selectedFiles?.size ?: 0
        val realFileSize = getFragmentViewModel()?.getRealFileSize()
        val selectedSize = getFragmentViewModel()?.uiState?.value?.selectedFiles?.size
        ToolbarUtils.updateSelectedCount(toolbar, checkedCount, realFileSize == selectedSize && checkedCount > 0)
        ToolbarUtils.setSelectAllEnabled(toolbar, (getFragmentViewModel()?.getRealFileSize() ?: 0) > 0)
        if (getBaseActivity() is NavigationInterface) {
            val navigation = getBaseActivity() as NavigationInterface
            // Bottom navigation items are enabled only with a non-empty selection and no drag in
            // progress.
            val enabled = getFragmentViewModel()?.uiState?.value?.selectedFiles?.isNotEmpty() == true &&
                    !DragUtils.isDragStarted()
            navigation.setNavigateItemAble(enabled, false)
        }
    }
    /**
     * Finds the app bar and toolbar, sets the title and, when deviceStatus is 2, the file menu,
     * then makes the toolbar the activity's action bar.
     */
    private fun initToolbar() {
        appBarLayout = rootView?.findViewById<AppBarLayout>(com.velvatra.common.R.id.appbar_layout)
        // A null preview helper counts as not in select mode. In select mode toolbar keeps its
        // earlier value, which may be null.
        if (filePreviewHelper?.isSelectMode() != true) {
            toolbar = rootView?.findViewById(com.velvatra.common.R.id.toolbar)
        }
        val theToolbar = toolbar
        if (theToolbar != null) {
            if (title != null) {
                theToolbar.setTitle(title)
            }
            theToolbar.titleMarginStart = 0
            theToolbar.setIsTitleCenterStyle(false)
            if (deviceStatus == 2) {
                theToolbar.inflateMenu(R.menu.remote_file_menu)
                updateSettingMenuVisibility(theToolbar, !isChildDisplay)
                updateEditMenuIcon(theToolbar, isChildDisplay)
            }
        }
        val activity = getBaseActivity()
        activity?.apply {
            setSupportActionBar(toolbar)
            updateHomeDisplay(currentPath)
        }
    }
    /**
     * Only in CategoryRemoteFileActivity: large windows get 16 dp side padding, other windows
     * none; top and bottom padding stay.
     */
    private fun resetRecyclerViewHorizontalPadding(recyclerView: FileManagerRecyclerView) {
        val activity = getActivity()
        if (activity is CategoryRemoteFileActivity) {
            val context = MyApplication.getAppContext()
            LogUtils.d(
                "resetRecyclerViewHoriontalPadding",
                UIConfigMonitor.getWindowType().name
            )
            if (UIConfigMonitor.getWindowType() == UIConfig.WindowType.LARGE) {
                recyclerView.setPadding(
                    context.resources.getDimensionPixelSize(R.dimen.dp_16),
                    recyclerView.paddingTop,
                    context.resources.getDimensionPixelSize(R.dimen.dp_16),
                    recyclerView.paddingBottom
                )
            } else {
                recyclerView.setPadding(
                    0,
                    recyclerView.paddingTop,
                    0,
                    recyclerView.paddingBottom
                )
            }
        }
    }
    // 读取标志后立即复位
    private fun consumePendingFlag(): Boolean {
        val oldFlag = isRootPage
        isRootPage = false
        return oldFlag
    }
    /**
     * Home arrow rules: hidden for a child display that is not connected, shown at the "Users"
     * root only when not a child display, and shown on every other path.
     */
    private fun updateHomeDisplay(currentPath: String?) {
        val activity = getBaseActivity()
        activity?.apply {
            val actionBar = supportActionBar
            actionBar?.apply {
                LogUtils.d(
                    "CategoryRemoteFileFragment",
                    "setNormalHomeDisplay currentPath $currentPath"
                )
                val isRootPath = isRemoteMacUserPath(currentPath)
                if (isChildDisplay && deviceStatus != 2) {
                    actionBar.setDisplayHomeAsUpEnabled(false)
                } else if (isRootPath) {
                    actionBar.setDisplayHomeAsUpEnabled(!isChildDisplay)
                } else {
                    actionBar.setDisplayHomeAsUpEnabled(true)
                }
                actionBar.setHomeAsUpIndicator(couiappcompat.R.drawable.coui_back_arrow)
            }
        }
    }
    /**
     * Child display shows the edit item as an always-visible icon; otherwise it has no icon and
     * sits in the overflow.
     */
    private fun updateEditMenuIcon(toolbar: COUIToolbar, isChildDisplay: Boolean) {
        val editItem = toolbar.menu.findItem(R.id.actionbar_edit)
        editItem?.apply {
            if (isChildDisplay) {
                setIcon(com.velvatra.common.R.drawable.color_tool_menu_ic_edit)
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
            } else {
                setIcon(null)
                setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            }
        }
    }
    /**
     * 根据 isChild 状态动态控制“设置”菜单的显隐
     */
    private fun updateSettingMenuVisibility(toolbar: COUIToolbar, show: Boolean) {
        val item = toolbar.menu.findItem(R.id.action_setting)
        item?.apply {
            isVisible = show
        }
    }
    /**
     * Handles only the download item; an empty or null selection returns false without acting.
     */
    private fun handleDownloadMenu(
        activity: ComponentActivity,
        item: MenuItem,
        list: ArrayList<*>?
    ): Boolean {
        if (list.isNullOrEmpty()) return false
        return if (item.itemId == com.velvatra.common.R.id.navigation_download) {
            // The list is narrowed to FileItem2 items and sent as a download, not a share.
            downloadCloudFiles(activity, list.filterIsInstance<FileItem2>(), false)
            return true
        } else {
            false
        }
    }
    /**
     * Shows the list again: sort entry, path bar and list become visible.
     */
    private fun hideEmptyView() {
        LogUtils.d("CategoryRemoteFileFragment", "hideEmptyView")
        emptyController.hideEmptyView()
        sortEntryView?.visibility = View.VISIBLE
        pathBar?.visibility = View.VISIBLE
        fragmentRecyclerView?.visibility = View.VISIBLE
    }
    /**
     * Hides the input box and the password edit button and gives the connect button back.
     */
    fun hideConnectLayout() {
        accountInputContainer?.visibility = View.GONE
        hideProgressView()
        connectButton?.isEnabled = true
    }
    override fun createActionModeCallback(
        recentOperateBridge: FileActionCallback.SelectionProvider
    ): FileActionCallback.FileOperationListener? {
        return fileOperateController?.getCurrentListener()
    }
    /**
     * Clears a preview selection that is in edit mode and hides the preview item.
     */
    fun hidePreviewAction() {
        filePreviewHelper?.let { helper ->
            if (helper.isEditing()) {
                helper.clearSelection()
            }
            val toolbar = this.toolbar
            val previewAction = toolbar?.menu?.findItem(com.velvatra.common.R.id.actionbar_preview)
            previewAction?.isVisible = false
        }
    }
    /**
     * Runs after the guide stub inflates and sets up the device code card as position 1 and the
     * password card as position 3 of one group; both edit fields are read-only.
     */
    fun bindInputViews() {
        accountInputView?.let { view ->
            (view.findViewById<View>(R.id.single_card) as? COUIInputListSelectedItemLayout)?.apply {
                setPositionInGroup(1)
                setBackgroundColor(color.ColorUtils.getAttrColor(MyApplication.getAppContext(), com.velvatra.common.ColorRes.couiColorContainer4))
            }
            view.getEditText()?.apply {
                setFocusable(false)
                setFocusableInTouchMode(false)
                setCursorVisible(false)
                setTextColor(firstInputTextColor)
                setHintTextColor(defaultTextColor)
            }
        }
        accountPasswordView?.let { view ->
            (view.findViewById<View>(R.id.single_card) as? COUIInputListSelectedItemLayout)?.apply {
                // connectView keeps the password card, whose click opens the password dialog.
                connectView = this
                setPositionInGroup(3)
                setBackgroundColor(color.ColorUtils.getAttrColor(MyApplication.getAppContext(), com.velvatra.common.ColorRes.couiColorContainer4))
                setOnClickListener {
                    onPasswordInputClicked()
                }
            }
            view.getEditText()?.apply {
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                isFocusable = false
                isFocusableInTouchMode = false
                // 禁止点击交互
                isClickable = false
                isLongClickable = false
                isCursorVisible = false
                isEnabled = false
                setTextColor(secondInputTextColor)
                setHintTextColor(defaultTextColor)
            }
        }
        // The device code shows in groups of three, for example seven characters become "abc def
        // g".
        val formattedString = getDeviceCodeByChunk()
        accountInputView?.getEditText()?.setText(formattedString)
        // Unless the password was saved as empty, the card shows eight asterisks as a placeholder.
        if (!connectButtonDisabled) {
            accountPasswordView?.getEditText()?.setText("********")
        } else {
            accountPasswordView?.getEditText()?.setText("")
        }
        // A device already in status 3 gets the connecting look at once.
        if (deviceStatus == 3) {
            setConnectingState()
        }
    }
    /**
     * 显示可连接状态
     */
    fun showDeviceConnectable() {
        LogUtils.d("CategoryRemoteFileFragment", "showDeviceConnectable")
        // The download save path is reset whenever the connectable guide shows.
        DownloadViewModel.resetSavePath()
        updateConnectGuide(true)
        toolbar?.title = deviceName
        val connectedDevices = MyApplication.getAppContext().resources.getString(
            com.velvatra.common.R.string.device_connected_tips,
            deviceName
        )
        deviceIcon?.setImageResource(R.drawable.ic_remote_device_connectable)
        connectStatusView?.setText(com.velvatra.common.R.string.device_can_be_connected)
        descriptionText?.text = connectedDevices
        // connectNowView is hidden when connection is supported here; otherwise it offers a
        // connect link that may ask about another connected device first.
        if (isConnectSupported()) {
            connectNowView?.visibility = View.GONE
        } else {
            connectNowView?.setText(com.velvatra.common.R.string.connect_now)
            connectNowView?.setOnClickListener { onDeviceConnectableClicked() }
        }
        // The sort entry, path bar and list are hidden behind the guide; the list stays INVISIBLE
        // so it keeps its layout.
        sortEntryView?.visibility = View.GONE
        pathBar?.visibility = View.GONE
        fragmentRecyclerView?.visibility = View.INVISIBLE
    }
    override fun setPreviewCallbacks(operate: FilePreviewCallbacks) {
        filePreviewHelper = operate
    }
    private var statusDescView: TextView? = null

    private var guideView: TextView? = null

    private var refreshButton: COUIButton? = null





    /** The empty views (no files, network error, load failed) show in the page's empty container. */
    private val rootContainer: FrameLayout? get() = emptyContainer




    private var remoteEditView: View? = null

    private var isEmptyViewShown = false




    private var fileOpener: FileOpener? = null

    private var dialogBuilder: AlertDialogBuilder? = null


    /**
     * Connection support is asked once and cached for the fragment's life.
     */
    private val connectSupportedLazy: Lazy<Boolean> = lazy { RemoteDeviceManager.isSupportConnect() }
    override fun initData() {
        // Stops any drag scroll and returns the list to the top.
        dragHandler?.stopDragScroll()
        fragmentRecyclerView?.scrollToTop()
    }
    /**
     * Offline guide: refresh button instead of connect, an instruction link, and the list parts
     * hidden.
     */
    internal fun showDeviceOffline() {
        FileManagerLog.debugWithTag("CategoryRemoteFileFragment", "showDeviceOffline")
        updateConnectGuide(false)
        toolbar?.title = title
        val string = MyApplication.getAppContext().resources.getString(StringRes.device_offline_help_tips, MyApplication.getAppContext().resources.getString(StringRes.oplus_interconnect))
        deviceIcon?.setImageResource(R.drawable.ic_remote_device_offline)
        connectStatusView?.setText(StringRes.device_offline)
        statusDescView?.text = string
        guideView?.visibility = View.VISIBLE
        guideView?.setText(StringRes.use_instruction)
        guideView?.setOnClickListener { onInstructionClicked() }
        hideConnectLayout()
        connectButton?.visibility = View.INVISIBLE
        sortEntryView?.visibility = View.GONE
        pathBar?.visibility = View.GONE
        fragmentRecyclerView?.visibility = View.INVISIBLE
    }
    /**
     * Permission granted: the page loads again as on resume.
     */
    override fun refreshView() {
        FileManagerLog.debugWithTag("CategoryRemoteFileFragment", "permissionSuccess onResumeLoadData")
        onResumeLoadData()
    }
    /**
     * First call inflates the guide stub and looks up its views, the input views only when
     * connection is supported; later calls reuse the layout and restore or set the connecting
     * look.
     */
    private fun updateConnectGuide(showConnectButton: Boolean) {
        if (deviceConnectGuideLayout != null) {
            FileManagerLog.debugWithTag("CategoryRemoteFileFragment", "initDeviceConnectGuideLayout had initialized deviceStatus=$deviceStatus")
            deviceConnectGuideLayout?.visibility = View.VISIBLE
            if (deviceStatus == 3) {
                setConnectingState()
            } else {
                restoreConnectBtnStatus()
            }
        } else {
            val inflatedView = deviceConnectGuideStub?.inflate()
            deviceConnectGuideLayout = inflatedView?.findViewById(R.id.remote_device_connect_guide_layout)
            deviceIcon = deviceConnectGuideLayout?.findViewById(R.id.device_icon)
            connectStatusView = deviceConnectGuideLayout?.findViewById(R.id.connect_status)
            statusDescView = deviceConnectGuideLayout?.findViewById(R.id.status_des)
            guideView = deviceConnectGuideLayout?.findViewById(R.id.guide_tv)
            refreshButton = deviceConnectGuideLayout?.findViewById(R.id.refresh_button)
            if (isConnectSupported()) {
                connectButton = deviceConnectGuideLayout?.findViewById(R.id.connect_button)
                accountInputView = deviceConnectGuideLayout?.findViewById(R.id.device_code)
                accountPasswordView = deviceConnectGuideLayout?.findViewById(R.id.device_passwd)
                remoteEditView = deviceConnectGuideLayout?.findViewById(R.id.remote_edit)
                accountInputContainer = deviceConnectGuideLayout?.findViewById(R.id.account_input_box_container)
                // The input views are bound on the next frame, after the stub's views are
                // attached.
                inflatedView?.post { onInputViewsReady() }
            }
            refreshButton?.setOnClickListener { onRefreshClicked() }
            connectButton?.setOnClickListener(connectButtonListener)
            adjustButtonBottomMargin(refreshButton)
            updateButtonWidth(refreshButton)
            adjustButtonBottomMargin(connectButton)
            updateButtonWidth(connectButton)
        }
        // With the connect button shown, connect mode 1 hides the input box and any other mode
        // shows it; without it, the refresh button shows and inputs are hidden.
        if (showConnectButton) {
            refreshButton?.visibility = View.INVISIBLE
            connectButton?.visibility = View.VISIBLE
            if (connectMode == 1) {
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
    /**
     * Shows an empty or error state for the given code, or the view model's code when none is
     * passed.
     */
    private fun showEmptyView(errorCodeArg: Int? = null) {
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
        // Abnormal errors let the empty container also cover the path bar's space, since the path
        // bar is hidden for them below.
        val handleShowEmptyView = { updateEmptyContainerHeight(isAbnormalError) }
        val updateStateWhenLaidOut = { showErrorState(errorCode) }
        // If the list has not been laid out, both steps wait for its next layout so heights are
        // measured; the listener removes itself after one call.
        fragmentRecyclerView?.apply {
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
        sortEntryView?.visibility = View.GONE
        if (isAbnormalError) {
            pathBar?.visibility = View.GONE
        } else {
            pathBar?.visibility = View.VISIBLE
        }
        fragmentRecyclerView?.visibility = View.INVISIBLE
        isEmptyViewShown = true
        // isEmptyViewShown records that an empty state is on screen.
        releasePreview()
    }
    override fun onStatusChanged(path: String, status: Int) {
    }

    /**
     * A removed item or a size change reloads the whole list.
     */
    override fun onItemRemoved(filePath: String) {
        getFragmentViewModel()?.loadData()
    }

    override fun onSizeChanged(filePath: String, newSize: Long) {
        getFragmentViewModel()?.loadData()
    }

    override fun getFileAdapter(): FileActionCallback? = fileOperateController

    /**
     * Picks the error view: normal empty first, then network error, then load or connect failure,
     * then password error; unknown or null codes show the normal empty view.
     */
    private fun showErrorState(errorCode: Int?) {
        if (errorCode != null) {
            RemoteErrorCode.apply {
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
                            // The password error page depends on whether connection is supported
                            // here.
                            if (isConnectSupported()) {
                                showPasswordError()
                            } else {
                                showPasswordErrorOld()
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
    /**
     * In scan mode 1, or with no scan mode yet, the adapter rebinds; the path bar re-applies its
     * current path and the sort entry resets to the remote key.
     */
    override fun showLoading() {
        if ((fragmentViewModel?.scanModeState?.value ?: 1) == 1) {
            adapter?.notifyDataSetChanged()
        }
        pathBar?.let { bar -> bar.getCurrentPath()?.let { bar.setCurrentPath(it, true) } }
        sortEntryView?.setDefaultOrder(SortRecordModeFactory.getRemoteMacKey())
    }
    /**
     * Shows the input box; outside status 3 the password edit button shows, in status 3 it is
     * hidden, and an attempt in progress keeps the connect button disabled.
     */
    private fun showConnectedState() {
        accountInputContainer?.visibility = View.VISIBLE
        if (deviceStatus != 3) {
            showRemoteEditView()
        } else {
            hideProgressView()
        }
        if (isConnecting) {
            connectButton?.isEnabled = false
        }
    }
    /**
     * Load-failed page with a retry button, then a device status refresh.
     */
    private fun showLoadFailed(errorCode: Int) {
        FileManagerLog.debugWithTag("CategoryRemoteFileFragment", "showLoadFailed")
        baseActivity?.let {
            rootContainer?.let { container ->
                mFileEmptyController.showEmptyFileView(it, container, "load_failed_light.json", StringRes.load_fail_please_retry)
                mFileEmptyController.setEmptyButton(View.VISIBLE, it.getString(StringRes.retry_string)) {
                    onLoadFailedRetryClicked(errorCode)
                }
            }
        }
        refreshRemoteDeviceStatus()
    }
    /**
     * Records the child display flag in the arguments too, so it survives recreation, then updates
     * the settings and edit items and the home button.
     */
    override fun setMenuVisible(menuVisible: Boolean) {
        this.isChildDisplay = menuVisible
        arguments?.putBoolean("childdisplay", isChildDisplay)
        toolbar?.apply {
            updateSettingMenuVisibility(this, !isChildDisplay)
            updateEditMenuIcon(this, isChildDisplay)
        }
        baseActivity?.let {
            val bar: ActionBar? = it.supportActionBar
            bar?.apply {
                if (fragmentViewModel?.isSelectionMode() == true) {
                    setDisplayHomeAsUpEnabled(true)
                    setHomeAsUpIndicator(couiappcompat.R.drawable.coui_menu_ic_cancel)
                } else {
                    updateHomeDisplay(fragmentViewModel?.positionModel?.value?.currentPath)
                }
            }
        }
    }
    /**
     * Network error page whose button opens the wireless settings.
     */
    private fun showNetworkError() {
        FileManagerLog.debugWithTag("CategoryRemoteFileFragment", "showNetWorkError")
        baseActivity?.let {
            rootContainer?.let { container ->
                mFileEmptyController.showEmptyFileView(it, container, "no_connection.json", StringRes.no_internet_connection)
                mFileEmptyController.setEmptyTip(View.VISIBLE, it.getString(StringRes.check_network_setting))
                mFileEmptyController.setEmptyButton(View.VISIBLE, it.getString(StringRes.set_button_text)) {
                    onModifyConnectionClicked()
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

        // Splitting "/remote_mac/Users" gives "", "remote_mac", "Users"; after the empty lead is
        // dropped two segments remain and the second is "Users", so it is true, while
        // "/remote_mac/Users/a" has three and is false.
        val segments = path.split(File.separator.toRegex()).dropWhile { it.isEmpty() }.toTypedArray()
        if (segments.size != 2) {
            return false
        }
        return segments[1].equals("Users", ignoreCase = true)
    }
    /**
     * Called when the device status changes: downloads are cleared, then a network leads to the
     * offline guide and no network to the network error view.
     */
    private fun checkConnectStatus() {
        RemoteDownloadManager.clearDownloadTasks()
        val isNetworkAvailable = context?.let {
            NetworkUtils.isNetworkAvailable(it)
        }
        if (isNetworkAvailable == true) {
            hideEmptyView()
            // Work on the preview and data sync is posted so it runs after the current view
            // changes.
            handler.post {
                releasePreview()
            }
            showDeviceOffline()
        } else {
            hideDeviceConnectGuideLayout()
            handler.post {
                onDataSyncStop()
            }
            showEmptyView(8)
        }
    }
    /**
     * Returns deviceStatus as its count.
     */
    override fun getSelectionCount(): Int {
        return deviceStatus
    }
    private fun isSameAccount(accountId: String?): Boolean {
        // True only when an account id is given, a device manager exists and it reports the same
        // account.
        val deviceManager = Injector.injectFactory<DeviceManager>()
        return (accountId != null) && (deviceManager != null) && deviceManager.isSameAccount(accountId)
    }
    private fun isConnectSupported(): Boolean {
        return connectSupportedLazy.value
    }
    /** One status collector per operate type: launching a type again replaces its collector. */
    private val statusTaskJobs = mutableMapOf<Int, Job>()

    /**
     * One collector job per operate type is kept; a new launch for the same type cancels the old
     * one, and lifecycleScope cancels all of them with the fragment.
     */
    private fun launchStatusTask(operateType: Int) {
        statusTaskJobs[operateType]?.cancel()
        statusTaskJobs[operateType] = lifecycleScope.launch(Dispatchers.Main) {
            // Drops repeated emissions from taskStatusFlow(). Two statuses count as equal when
            // neither one's first key matches operateType. Otherwise they count as equal when both
            // first values are the same. So only a status change for this operate type gets
            // through, and collectLatest cancels any handling still running when a newer status
            // arrives.
            taskStatusFlow()
                .distinctUntilChanged { oldStatus, newStatus ->
                    if ((oldStatus.statusMap.keys.first() != operateType) && (newStatus.statusMap.keys.first() != operateType)) {
                        true
                    } else {
                        oldStatus.statusMap.values.first() == newStatus.statusMap.values.first()
                    }
                }
                .collectLatest {
                    val first = it.statusMap.values.first()
                    // FINISHED reloads the page and refreshes status, FAILED restarts data sync
                    // and refreshes status, RUNNING stops data sync and shows loading, and any
                    // other value starts data sync.
                    when (first) {
                        TASK_STATUS_FINISHED -> {
                            showLoading()
                            onResumeLoadData()
                            refreshRemoteDeviceStatus()
                        }
                        TASK_STATUS_FAILED -> {
                            onDataSyncStart()
                            refreshRemoteDeviceStatus()
                        }
                        TASK_STATUS_RUNNING -> {
                            onDataSyncStop()
                            showLoading()
                        }
                        else -> {
                            onDataSyncStart()
                        }
                    }
                }
        }
    }
    /**
     * Plain empty-folder view with the new-folder text hidden.
     */
    private fun showNormalEmptyFile() {
        FileManagerLog.debugWithTag("CategoryRemoteFileFragment", "showNormalEmptyFile")
        baseActivity?.let {
            rootContainer?.let { container ->
                mFileEmptyController.showEmptyFileView(it, container)
                mFileEmptyController.setEmptyTextViewId(StringRes.empty_file)
                mFileEmptyController.setEmptyText(View.GONE, StringRes.menu_file_list_new_folder)
            }
        }
    }
    /**
     * Starts the collector for operate type 1, tells the device manager about the password error,
     * and makes the retry dialog reopen the password dialog with the error shown.
     */
    private fun showPasswordError() {
        FileManagerLog.debugWithTag("CategoryRemoteFileFragment", "showPasswordError")
        launchStatusTask(1)
        RemoteDeviceManager.onPasswordError()
        fileOpener?.setOnDialogClickListener { dialog, which ->
            onRetryDialogClick(dialog, which)
        }
    }
    /**
     * Dismisses the loading view.
     */
    override fun hideLoading() {
        loadingController?.dismiss()
    }
    /**
     * Applies a new UI model; statuses 1 and 3 show the connectable guide and 0 rechecks the
     * connection, so only other statuses reach the list.
     */
    internal fun onFileUiModelChanged(uiState: CategoryRemoteFileViewModel.UiModel, viewModel: CategoryRemoteFileViewModel) {
        FileManagerLog.debugWithTag("CategoryRemoteFileFragment", "UiModel mUiState =" + uiState.fileList.size + "," + uiState.selectedList.size + "," + uiState.keyMap + ", deviceStatus: " + this.deviceStatus)
        val deviceStatus = this.deviceStatus
        if (deviceStatus == 1 || deviceStatus == 3) {
            showDeviceConnectable()
            return
        }
        if (deviceStatus == 0) {
            checkConnectStatus()
            return
        }
        // The sort entry shows the real file count.
        sortEntryView?.setCountText(fragmentViewModel?.getRealFileSize() ?: 0)
        // Selection mode 2 refreshes the selection toolbar and data; the list is not checked for
        // emptiness there.
        if ((uiState.stateModel.getListModel().value ?: 0) == 2) {
            toolbar?.let { updateEditModeToolbar(it) }

            // A file list that is not an ArrayList of FileItem stops the update.
            val files = uiState.fileList as? ArrayList<FileItem> ?: return
            folderTransformAnimator.setIsFolderInAnimation(viewModel.getFolderAnimationState())
            adapter?.setData(files, uiState.selectedList, viewModel.getLoadState())
            isFileSelected(fragmentViewModel?.getSelectedFiles() ?: arrayListOf())
            FileManagerLog.debugWithTag("CategoryRemoteFileFragment", "onFileUiModelChanged setData ListMode")
        } else {
            // Outside selection mode the preview is re-evaluated, the empty view follows list
            // emptiness, and the toolbar and home button are rebuilt before the data is set.
            canPreviewFile(fragmentViewModel?.previewFileState?.value, fragmentViewModel?.previewFileState)

            if (uiState.fileList.isEmpty()) {
                showEmptyView()
            } else {
                hideEmptyView()
            }

            toolbar?.apply {
                updateEditMenuVisibility(this)
                updateToolbarMenu(this)
            }

            updateHomeDisplay(viewModel.positionModel.value?.currentPath)

            val data = uiState.fileList as? ArrayList<FileItem> ?: return

            val adapter = adapter ?: return
            // The key map is given to the adapter before the data.
            adapter.setKeyMap(uiState.keyMap)
            folderTransformAnimator.setIsFolderInAnimation(viewModel.getFolderAnimationState())
            FileManagerLog.debugWithTag("CategoryRemoteFileFragment", "onFileUiModelChanged setData ListMode")
            adapter.setData(data, uiState.selectedList, viewModel.getLoadState())
        }
    }

    private var mImageView: ImageView? = null

    private var mTextView: TextView? = null


    private var mDialogBuilder: AlertDialogBuilder? = null

    private var mIsInitialized = false



    private var mAccountName: String? = null

    /**
     * Launch type; initData skips the delayed init task only when it is 2.
     */
    private var mLaunchType = 0









    /**
     * Account state saved by updateAccountState; checkPasswdErrorIsExitAccount treats 1 as the
     * same account.
     */
    private var mSameAccountState = 0

    /**
     * Switches the toolbar, list padding and bottom navigation between selection and normal modes.
     */
    fun updateListMode(viewModel: CategoryRemoteFileViewModel, mode: Int) {

        // With an inactive session only the toolbar tag is set, so the next normal-mode switch
        // animates.
        if (!viewModel.getSessionState().isActive()) {
            val toolbar = this.toolbar ?: return
            toolbar.setTag(com.velvatra.common.R.id.toolbar_animation_id, true)
            return
        }

        FileManagerLog.debugWithTag(TAG, "mListModel=$mode")

        // 2 is the selecting list mode
        if (mode == 2) {
            (baseActivity as? NavigationInterface)?.apply {
                hideNavigation()
                viewModel.updateNavigation(this)
            }

            adapter?.setChoiceModeWithNotify(true)
            isFileSelected(fragmentViewModel?.getSelectedFiles() ?: arrayListOf())

            fragmentRecyclerView?.let {
                // In selection mode the bottom padding and fast scroller margin are sized to clear
                // the navigation tool bar.
                val paddingWithBottomBar = ViewUtils.getListBottomPadding(
                    it,
                    baseActivity?.findViewById<View>(R.id.navigation_tool)
                )

                it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, paddingWithBottomBar)
                fastScroller?.setTrackMarginBottom(paddingWithBottomBar)
            }

            this.toolbar?.let {
                changeActionModeAnim(it, {
                    initSelectionToolbar(it)
                })
                it.setTag(com.velvatra.common.R.id.toolbar_animation_id, true)
            }
        } else {
            canPreviewFile(
                fragmentViewModel?.previewFileState?.value,
                fragmentViewModel?.previewFileState
            )
            adapter?.setChoiceModeWithNotify(false)
            fragmentRecyclerView?.let {
                // In normal mode the bottom padding returns to the fixed text margin.
                val pixel = MyApplication.getAppContext().resources.getDimensionPixelSize(
                    DimenRes.ftp_text_margin_bottom
                )
                it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, pixel)
                fastScroller?.setTrackMarginBottom(
                    MyApplication.getAppContext().resources.getDimensionPixelSize(
                        DimenRes.ftp_text_margin_bottom
                    )
                )
            }

            this.toolbar?.let {
                // The third argument is whether the toolbar was tagged earlier; the tag is then
                // set again.
                changeActionModeAnim(it, {
                    initNormalToolbar(it)
                }, it.getTag(com.velvatra.common.R.id.toolbar_animation_id) == true)
                it.setTag(com.velvatra.common.R.id.toolbar_animation_id, true)
            }

            (baseActivity as? NavigationInterface)?.showNavigation()
        }
    }
    /**
     * Password error page used when connection is not supported: its button opens the password
     * dialog and a tip asks for the correct password.
     */
    fun showPasswordErrorOld() {
        FileManagerLog.debugWithTag(TAG, "showPasswordErrorOld")
        val activity = baseActivity ?: return
        val layout = rootContainer ?: return
        mFileEmptyController.showEmptyFileView(
            activity,
            layout,
            "load_failed_light.json",
            StringRes.loading_failed
        )
        val btnText = activity.getString(StringRes.set_button_text)
        this.mFileEmptyController.setEmptyButton(0, btnText) {
            onPasswordInputClicked()
        }
        val tipText = activity.getString(StringRes.please_try_correct_password)
        this.mFileEmptyController.setEmptyTip(0, tipText)
    }
    fun startInstructionActivity() {
        baseActivity?.let {
            Injector.injectFactory<DeviceManager>()?.startInstructionActivity(it)
        }
    }
    /**
     * Always disconnects and records the state as 1; returns true only when the earlier state was
     * the same account and the current check is not, and then posts onExitAccount instead of the
     * password error.
     */
    fun checkPasswdErrorIsExitAccount(): Boolean {
        val nowIsSameAccount = isSameAccount(mAccountName)
        // The earlier state is read before updateAccountState overwrites it below.
        val preIsSameAccount = mSameAccountState == 1
        Injector.injectFactory<DeviceManager>()?.disconnect()
        updateAccountState(1)
        FileManagerLog.debugWithTag(
            TAG,
            "nowIsSameAccount=$nowIsSameAccount preIsSameAccount=$preIsSameAccount"
        )
        return if (preIsSameAccount && !nowIsSameAccount) {
            FileManagerLog.debugWithTag(TAG, "checkPasswdErrorIsExitAccount exit sameAccount")
            handler.post { onExitAccount() }
            true
        } else {
            handler.post { showPasswordError() }
            false
        }
    }
    /**
     * Moves the path bar to the new path if it differs, then restores the scroll after the app
     * bar's next frame.
     */
    fun onPositionModelChanged(
        viewModel: CategoryRemoteFileViewModel,
        positionModel: CategoryRemoteFileViewModel.PositionModel
    ) {

        if (!viewModel.getSessionState().isActive()) return

        FileManagerLog.debugWithTag(TAG, "onPositionModelChanged ${positionModel.currentPath}")
        pathBar?.apply {
            if (currentPath != positionModel.currentPath) {
                setCurrentPath(positionModel.currentPath)
            }
        }
        appBarLayout?.postDelayed({
            restoreScrollPosition(positionModel, viewModel)
        }, 0L)
    }
    fun observePositionModel() {
        fragmentViewModel?.apply {
            positionModel.observe(this@CategoryRemoteFileFragment) { positionModel ->
                onPositionModelChanged(this, positionModel)
            }
        }
    }
    fun reloadData() {
        fragmentViewModel?.onDelayedLoad()
    }
    override fun getFragment(): Fragment {
        return this
    }
    /**
     * Returns the on-screen views of the files held by DragUtils; files not in the list or without
     * a view holder are skipped, and null comes back when there is no list.
     */
    override fun getFileList(): ArrayList<View>? {
        val files = DragUtils.getFileBeans()
        val views = ArrayList<View>()
        val fileList = fragmentViewModel?.selectionStateLive?.value?.fileList ?: return null
        val listNumber = fileList.size

        files?.forEach {
            val fileItemIndex = fileList.indexOf(it)
            if (fileItemIndex in 0..<listNumber) {
                val holder = getRecyclerView()?.findViewHolderForAdapterPosition(fileItemIndex)
                holder?.itemView?.let { itemView ->
                    views.add(itemView)
                }
            }
        }
        return views
    }
    override fun getDropTagId(): Int {
        return 1020
    }
    override fun onPermissionRefresh() {
        FileManagerLog.debugWithTag(TAG, "getInstallPerMission")
        (baseActivity as BaseVMActivity).checkGetInstalledAppsPermission()
    }
    /**
     * The returned listener reloads the files and hides the empty view.
     */
    fun createClickListener(): View.OnClickListener {
        return View.OnClickListener {
            onEmptyRetryClick(it)
        }
    }
    /**
     * Removes and clears the listener so a later register builds a new one.
     */
    fun unregisterRemoteDeviceStatusListener() {
        deviceStatusListener?.let {
            Injector.injectFactory<DeviceManager>()?.removeDeviceStatusListener(it)
            deviceStatusListener = null
        }
    }
    override fun createPermissionEmptyView(parent: ViewGroup?) {
        super.createPermissionEmptyView(parent)
        super.updatePermissionEmptyMarginTop()
    }
    /**
     * A page that starts in selection mode goes back to the normal mode.
     */
    override fun initViews() {
        if (isSelectionMode()) {
            // 1 is the normal list mode
            fragmentViewModel?.setSelectionMode(1)
        }
    }
    /**
     * Bottom margin of a button is 40 dp when a navigation bar is needed and 24 dp otherwise; a
     * null button or non-margin parameters leave nothing changed.
     */
    fun adjustButtonBottomMargin(button: COUIButton?) {
        val margin = when (button) {
            null -> return
            else -> {
                val isNavigationBarNeeded = NavigationModeUtils.isNavigationBarNeeded(rootView)
                if (isNavigationBarNeeded) {
                    button.context.resources.getDimension(DimenRes.dimen_40dp).toInt()
                } else {
                    button.context.resources.getDimension(DimenRes.dimen_24dp).toInt()
                }
            }
        }

        val layoutParams = button.layoutParams as ViewGroup.LayoutParams
        (layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin = margin
        button.layoutParams = layoutParams
    }
    override fun getItemKey(
        newName: String,
        file: FileItem2
    ): String {
        return ""
    }
    /**
     * Builds the grid list, starts observing, loads when asked, and schedules side-navigation and
     * insets setup.
     */
    override fun initData(savedInstanceState: Bundle?) {
        fragmentRecyclerView?.apply {
            // The grid starts with GRID_SPAN_COUNT spans; updateScanModeView changes the span
            // count later.
            val gridLayoutManager = FileGridLayoutManager(this@CategoryRemoteFileFragment.context, GRID_SPAN_COUNT)
            gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // Rows of view types 101, 103 and 105 fill the whole row; every other item takes
                // GRID_SPAN_COUNT spans, one cell when the span count is higher.
                override fun getSpanSize(position: Int): Int {
                    val viewType = adapter?.getItemViewType(position)
                    // These view types span the whole row
                    if (viewType == 101 || viewType == 103 || viewType == 105) {
                        return gridLayoutManager.spanCount
                    }
                    return GRID_SPAN_COUNT
                }
            }
            this@CategoryRemoteFileFragment.layoutManager = gridLayoutManager
            addItemDecoration(getGridItemDecoration())
            isNestedScrollingEnabled = true
            clipToPadding = false
            layoutManager = this@CategoryRemoteFileFragment.layoutManager!!
            itemAnimator = folderTransformAnimator
            // Every animation type runs for 100 ms.
            itemAnimator?.apply {
                addDuration = 100L
                removeDuration = 100L
                moveDuration = 100L
                changeDuration = 100L
            }
            resetRecyclerViewHorizontalPadding(this@apply)
            this@CategoryRemoteFileFragment.adapter?.let {
                setAdapter(it)
            }

            appBarLayout?.let {
                // With the app bar laid out the padding is set at once; otherwise it is set on the
                // app bar's first layout change.
                if (it.isLaidOut() && !it.isLayoutRequested()) {
                    if (isAdded) {
                        // Top padding equals the app bar's total height so the first row starts
                        // below it; a zero bottom padding becomes the text margin and any other
                        // value is kept.
                        val paddingVertical =
                            if (paddingBottom == 0) MyApplication.getAppContext().resources.getDimensionPixelSize(
                                DimenRes.ftp_text_margin_bottom
                            ) else paddingBottom
                        setPadding(
                            paddingLeft,
                            ViewUtils.getAppBarTotalHeight(appBarLayout),
                            paddingRight,
                            paddingVertical
                        )
                    }
                    updatePermissionEmptyMarginTop()
                } else {
                    it.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            v: View,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int
                        ) {
                            v.removeOnLayoutChangeListener(this)
                            if (this@CategoryRemoteFileFragment.isAdded) {
                                val bottomPadding =
                                    if (paddingBottom == 0) MyApplication.getAppContext().resources.getDimensionPixelSize(
                                        DimenRes.ftp_text_margin_bottom
                                    ) else paddingBottom
                                setPadding(
                                    paddingLeft,
                                    ViewUtils.getAppBarTotalHeight(appBarLayout),
                                    paddingRight,
                                    bottomPadding
                                )
                            }
                            updatePermissionEmptyMarginTop()
                        }
                    })
                }
            }
            setLoadStateForScroll(this@CategoryRemoteFileFragment)
        }
        startObserve()

        // needLoadData comes from the "loaddata" argument.
        if (needLoadData) {
            FileManagerLog.debugWithTag(TAG, "initData onResumeLoadData")
            onResumeLoadData()
        }
        // Without permission the count shows 0.
        if (!isPermissionGranted()) {
            sortEntryView?.setCountText(0)
        }

        if (mLaunchType != 2) {
            fragmentRecyclerView?.postDelayed({
                runDelayedInitTask()
            }, 500)
        }

        // Touch sharing is attached with the file operate controller built in createViewModel.
        TouchShareSupplier.attachToFragment(this, fileOperateController)
    }
    /**
     * Adds DeviceListCallback, which only logs each device's id and status; page changes come from
     * deviceStatusListener.
     */
    fun refreshRemoteDeviceStatus() {
        FileManagerLog.debugWithTag(TAG, "refreshRemoteDeviceStatus")
        Injector.injectFactory<DeviceManager>()?.addDeviceStatusListener(DeviceListCallback)
    }
    private object DeviceListCallback : DeviceStatusListener {
        override fun onDeviceUpdate(list: List<RemoteDeviceInfo>) {
            list.forEach { update(null, it.deviceId, it.deviceStatus) }
        }

        override fun onDeviceRemoved(list: List<RemoteDeviceInfo>) {}

        override fun onDeviceAdded(list: List<RemoteDeviceInfo>) {}

        fun update(
            deviceManager: DeviceManager?,
            deviceId: String?,
            status: Int
        ) {
            FileManagerLog.debugWithTag(TAG, "DeviceListCallback:$deviceId|$status")
        }
    }
    /**
     * Starts a login for deviceId; the attempt is marked as connecting and as RUNNING for operate
     * type 3 before the call.
     */
    fun connectDevice(password: String) {
        val deviceManager = Injector.injectFactory<DeviceManager>()
        if (deviceManager != null) {
            val deviceId = deviceId
            isConnecting = true
            updateTaskStatus(3, TASK_STATUS_RUNNING)
            deviceManager.loginDevice(deviceId ?: "", password) { result: Int ->
                handler.post {
                    when (result) {
                        // Result 14 with the device reported connected succeeds; with it not
                        // connected a retry dialog offers to connect again.
                        14 -> {
                            finishConnecting()
                            if (deviceManager.isDeviceConnected(deviceId ?: "")) {
                                updateAccountState(1)
                                onConnectSuccess()
                                fileOpener?.dismiss()
                            } else {
                                fileOpener?.showRetryDialog(DialogInterface.OnClickListener { _, _ ->
                                    retryConnect(true)
                                })
                            }
                        }
                        // Results 15, 16 and 17 each end the attempt and show the error dialog
                        // that matches the log message; any other result only updates the task
                        // status below.
                        15 -> {
                            finishConnecting()
                            FileManagerLog.debugWithTag("CategoryRemoteFileFragment", "This computer has been connected to other devices")
                            fileOpener?.showConnectError(3)
                        }
                        16 -> {
                            finishConnecting()
                            FileManagerLog.warnWithTag("CategoryRemoteFileFragment", "not support file")
                            if (FragmentUtils.getSafeActivity(this) != null) {
                                fileOpener?.showNotSupportDialog()
                            }
                        }
                        17 -> {
                            finishConnecting()
                            FileManagerLog.warnWithTag("CategoryRemoteFileFragment", "The current device is connecting to other PC")
                            if (FragmentUtils.getSafeActivity(this) != null) {
                                fileOpener?.showConnectError(2)
                            }
                        }
                    }
                    // The task ends as FINISHED only for a result of 14 with the device connected;
                    // every other result, including unlisted ones, ends as FAILED.
                    val connected = result == 14 && deviceManager.isDeviceConnected(deviceId ?: "")
                    updateTaskStatus(3, if (connected) TASK_STATUS_FINISHED else TASK_STATUS_FAILED)
                }
            }
        }
    }
    /**
     * Sets the empty container's height to fill the page below the toolbar, and also below the
     * path bar unless includePathBar is true.
     */
    fun updateEmptyContainerHeight(includePathBar: Boolean) {
        if (context == null) {
            return
        }
        val height: Int = rootView?.measuredHeight ?: 0
        val toolbarHeight: Int = toolbar?.measuredHeight ?: 0
        val pathBarHeight: Int = pathBar?.measuredHeight ?: 0
        val marginTop: Int = (pathBar?.layoutParams as LinearLayout.LayoutParams).topMargin
        FileManagerLog.debugWithTag(
            "CategoryRemoteFileFragment",
            "updateEmptyContainerHeight rootViewHight $height, toolbarHeight $toolbarHeight, pathBarHeight $pathBarHeight, marginTop $marginTop, includePathBar: $includePathBar"
        )
        // For example a root of 2000, toolbar 200, path bar 100 and margin 20 give 1800 with the
        // path bar included and 1680 without.
        var emptyHeight: Int = height - toolbarHeight
        if (!includePathBar) {
            emptyHeight -= pathBarHeight + marginTop
        }
        FileManagerLog.debugWithTag("CategoryRemoteFileFragment", "updateEmptyContainerHeight result $emptyHeight")
        val layoutParams = emptyContainer?.layoutParams as? ConstraintLayout.LayoutParams
        layoutParams?.height = emptyHeight
        emptyContainer?.layoutParams = layoutParams
    }
    fun onRename(newName: String, time: Long) {
    }
    /**
     * Opens the device detail screen for deviceId instead of logging in here.
     */
    fun connectDeviceOld() {
        val deviceManager = Injector.injectFactory<DeviceManager>()
        val activity = getBaseVMActivity()
        if (activity != null && deviceManager != null) {
            deviceManager.openDeviceDetail(activity, deviceId ?: "")
        }
    }
    /**
     * Passes the side navigation status for deviceId to the parent fragment; it does nothing
     * without a device id, a parent or the callbacks.
     */
    fun updateSideNavStatus(state: Int) {
        FileManagerLog.debugWithTag("CategoryRemoteFileFragment", "update sideNav status=$state")
        val remoteModuleAdapter = Injector.injectFactory<ActivityCallbacks>()
        val tag = deviceId
        if (tag != null) {
            val parent = getParentFragment()
            if (parent != null && remoteModuleAdapter != null) {
                remoteModuleAdapter.updateSideNavStatus(parent, tag, state)
            }
        }
    }
    override fun getLayoutResId(): Int {
        return R.layout.remote_file_list_fragment
    }
    override fun getPermissionEmptyViewStubId(): Int {
        return R.id.common_permission_empty
    }
    /**
     * Shows the password dialog; the positive button's own listener is replaced below so the
     * dialog closes only when onPasswordConfirm allows it.
     */
    fun showInputPasswordDialog(showError: Boolean) {
        val context = context ?: return
        val builder = AlertDialogBuilder(context, CommonR.style.COUIAlertDialog_CountEdit)
        builder.setTitle(
            String.format(
                getString(CommonR.string.mac_modify_input_psw),
                getString(CommonR.string.oplus_interconnect)
            )
        )
        builder.setPositiveButton(CommonR.string.dialog_ok, null, false)
        builder.setNegativeButton(CommonR.string.alert_dialog_no, null)
        builder.setCancelable(true)
        deviceInfo = builder
        alertDialog = builder.show()
        // The confirm button starts disabled until the field has text.
        val button = alertDialog?.getButton(-1)
        button?.isEnabled = false
        button?.setOnClickListener { onPasswordConfirm(it) }
        alertDialog?.findViewById<COUIInputView>(CommonR.id.input_first)?.editText
            ?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                // The confirm button stays disabled until something is typed
                override fun afterTextChanged(s: Editable?) {
                    button?.isEnabled = !s.isNullOrEmpty()
                }
            })
        val dialog = alertDialog
        // When asked, the dialog opens already showing the wrong-password message.
        if (dialog != null && showError) {
            showErrorState(dialog)
        }
    }
    /**
     * Sets a fixed width from resources and clears the start and end margins.
     */
    fun updateButtonWidth(button: COUIButton?) {
        if (button != null) {
            button.layoutParams.width =
                button.context.resources.getDimension(CommonR.dimen.fragment_primary_button_witch).toInt()
            val layoutParams = button.layoutParams as ViewGroup.LayoutParams
            val params = layoutParams as? ViewGroup.MarginLayoutParams
            params?.marginStart = 0
            params?.marginEnd = 0
            button.layoutParams = layoutParams
        }
    }
    override fun onFilesChanged(changeType: Int, files: List<*>?) = onFileOperated(changeType, files)

    /**
     * Passes the change to the operate controller, then reloads unless the type is 5 or 10.
     */
    fun onFileOperated(operateType: Int, files: List<*>?) {
        val activity = getActivity()
        if (activity != null) {
            fileOperateController?.onSelectionChanged(activity, operateType, files?.filterIsInstance<String>())
        }
        if (operateType != 5 && operateType != 10) {
            // The load state becomes 1 unless it is already 0 and the type is 12; for example
            // state 0 with type 3 is set to 1.
            if (getFragmentViewModel()?.loadState?.value != 0 || operateType != 12) {
                getFragmentViewModel()?.loadState?.value = 1
            }
            getFragmentViewModel()?.loadData()
        }
    }
    /**
     * Builds the selection tracker with slide selection, this fragment as drag-start and
     * item-click listener, and the multi-select predicate; any error while building is logged.
     */
    override fun initSelectionTracker() {
        val fragmentRecyclerView = fragmentRecyclerView
        if (fragmentRecyclerView == null) {
            FileManagerLog.warnWithTag("CategoryRemoteFileFragment", "initSelectionTracker error: mRecyclerView is null")
            return
        }
        fragmentRecyclerView.setMIsSupportDragSlide(true)
        kotlin.runCatching {
            val computePath = DefaultKeyProvider(fragmentRecyclerView)
            val uri = DefaultDetailsLookup(fragmentRecyclerView)
            val recycleSelectionBuilder = RecycleSelectionBuilder(
                CategoryRemoteFileFragment::class.java.name,
                fragmentRecyclerView,
                SelectionDelegateAdapter(getFragmentViewModel()),
                computePath,
                uri
            )
            recycleSelectionBuilder.withSlideSelection(true)
            recycleSelectionBuilder.withSlideSelectionStateListener(fragmentRecyclerView)
            recycleSelectionBuilder.withOnDragStartListener(this)
            recycleSelectionBuilder.withOnItemClickListener(this)
            recycleSelectionBuilder.withSelectionPredicates(createMultiSelectPredicate())
            PCConnectAction.getTouchListener()?.let {
                recycleSelectionBuilder.withOnItemTouchListener(it)
            }
            val layoutManager = fragmentRecyclerView.layoutManager
            val layoutType = layoutManager?.let {
                if (it is GridLayoutManager && it.spanCount > 1) {
                    SelectionTracker.LAYOUT_TYPE.GRID
                } else {
                    SelectionTracker.LAYOUT_TYPE.LIST
                }
            } ?: SelectionTracker.LAYOUT_TYPE.LIST
            recycleSelectionBuilder.build()
        }.onFailure {
            FileManagerLog.warnWithTag("CategoryRemoteFileFragment", "initSelectionTracker error: $it")
        }
    }
    /**
     * Finds the views, adds status bar padding unless the preview is embedded, builds the toolbar
     * and sort entry, and sets the first page for the current status.
     */
    override fun initView(view: View) {
        rootView = view.findViewById<ViewGroup>(R.id.coordinator_layout)
        val previewHelper = filePreviewHelper
        if (previewHelper == null || !previewHelper.isEmbedded()) {
            rootView?.let { rootView ->
                rootView.setPadding(
                    rootView.paddingLeft,
                    com.coui.appcompat.panel.COUIPanelMultiWindowUtils.getStatusBarHeight(getBaseVMActivity()),
                    rootView.paddingRight,
                    rootView.paddingBottom
                )
            }
        }
        pathBar = view.findViewById(R.id.path_bar)
        fastScroller = view.findViewById<RecyclerViewFastScroller>(R.id.fastScroller)
        fragmentRecyclerView = view.findViewById<FileManagerRecyclerView>(R.id.recycler_view)
        emptyContainer = view.findViewById(R.id.empty_container)
        val fragmentRecyclerView = fragmentRecyclerView
        cardHelper = if (fragmentRecyclerView != null) RecyclerAnimationController(fragmentRecyclerView) else null
        initToolbar()
        sortEntryView = view.findViewById(CommonR.id.sort_entry_view)
        sortEntryView?.setDefaultOrder(SortRecordModeFactory.getRemoteMacKey())
        sortEntryView?.setClickSortListener {
            onSortEntryClicked()
        }
        deviceConnectGuideStub = view.findViewById(R.id.device_connect_guide)
        // Status 1 or 3 clears the empty view and 0 shows the offline guide; the connected status
        // waits for the data.
        when (deviceStatus) {
            1, 3 -> {
                hideEmptyView()
            }
            0 -> {
                showDeviceOffline()
            }
        }
        dragHandler = DragScrollHelper(getRecyclerView())
        // The path bar is set up last, after the toolbar it updates exists.
        initPathBar()
    }
    /**
     * A folder created in the current directory is opened at once as a directory.
     */
    fun onFileCreated(path: String) {
        val parent = File(path).parent
        val currentPath = getFragmentViewModel()?.positionModel?.value?.currentPath
        if (parent == currentPath) {
            val file: BaseFileBean = RemoteFileBean()
            file.path = path
            file.fileType = 2
            file.isDirectory = true
            clickDir(file)
        }
    }
    /**
     * The saved bundle becomes the arguments that onAttach reads.
     */
    override fun restoreState(bundle: Bundle?) {
        setArguments(bundle)
    }




    /**
     * Registers a listener that applies updates for deviceId only; it is created once and
     * registered on each call.
     */
    fun registerRemoteDeviceStatusListener() {
        if (deviceStatusListener == null) {
            deviceStatusListener = object : DeviceStatusListener {
                override fun onDeviceUpdate(list: List<RemoteDeviceInfo>) {
                    var currentDevice: RemoteDeviceInfo? = null
                    list.forEach { deviceInfo ->
                        if (deviceInfo.deviceId?.equals(deviceId) == true) {
                            currentDevice = deviceInfo
                        }
                    }

                    currentDevice?.let { device ->
                        val deviceStateCode = device.deviceStatus
                        val accountState = device.sameAccount

                        // 同步设备连接状态
                        when {
                            deviceStatus != 2 && deviceStateCode == 2 -> updateDeviceStatus(2)

                            deviceStatus == 2 && deviceStateCode != 2 -> updateDeviceStatus(deviceStateCode)

                            deviceStatus == 0 && deviceStateCode == 1 -> updateDeviceStatus(1)

                            deviceStatus == 1 && deviceStateCode == 0 -> updateDeviceStatus(0)

                            deviceStatus == 3 && deviceStateCode == 0 -> updateDeviceStatus(0)

                            // In connect mode 1, an account state of 2 disconnects and sets status
                            // 1; then the connectable guide and an account error dialog show,
                            // whose confirmation opens the password dialog.
                            connectMode == 1 && accountState == 2 && isConnectSupported() -> {
                                setLayoutMode(accountState)
                                Injector.injectFactory<DeviceManager>()?.disconnect()
                                updateDeviceStatus(1)
                                handler.post {
                                    setRemoteDisconnected(true)
                                    fileOpener?.showAccountErrorDialog { _, _ ->
                                        setDisconnectConfirmed(true)
                                    }
                                }
                            }
                        }

                        // This check runs after the status changes above; in connect mode 2 with
                        // account state 1, a connectable device hides the input box and the
                        // connect mode becomes 1.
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
        deviceStatusListener?.let { Injector.injectFactory<DeviceManager>()?.addDeviceStatusListener(it) }
    }
    fun onPageRefresh() {}

    override fun setupToolbar(toolbar: COUIToolbar?) {
        this.toolbar = toolbar
    }
    /**
     * 多选滑动选择
     */
    fun createMultiSelectPredicate(): SelectionPredicates.SelectionPredicate<Int> {
        val selectionPredicate = object : SelectionPredicates.SelectionPredicate<Int>() {
            override fun canSelectMultiple(): Boolean = true
            override fun canSetStateAtPosition(position: Int, state: Boolean): Boolean = true

            /**
             * @return 返回false为属于非法文件，禁止此文件多选
             */
            override fun canSetStateForKey(key: Int, nextState: Boolean): Boolean {
                FileManagerLog.debugWithTag("CategoryRemoteFileFragment", "canSetStateForKey key $key, nextState $nextState")
                val items = getFragmentViewModel()?.selectionStateLive?.value?.keyMap ?: return true
                val baseFile = items[key] as FileItem2?
                FileManagerLog.debugWithTag("CategoryRemoteFileFragment", "createMultiplesSelect baseFile=$baseFile")
                if (baseFile == null) return true
                if (EmojiUtils.hasIllegalFileNameChar(baseFile.displayName) || baseFile.isHidden) return false
                return true
            }
        }
        return selectionPredicate
    }
    /**
     * Hides the empty view and preview; an empty list resets the title to the device name and
     * leaves selection mode, and otherwise the home button updates and the menu is cleared.
     */
    fun refreshPageState() {
        hideEmptyView()
        hidePreviewAction()
        if (isEmpty2()) {
            title = deviceName
            getFragmentViewModel()?.setSelectionMode(1)
        } else {
            updateHomeDisplay(getFragmentViewModel()?.positionModel?.value?.currentPath)
            toolbar?.menu?.clear()
        }
    }
    /**
     * Uses the current path, or an empty string when there is none.
     */
    override fun getTitle(): String {
        return getFragmentViewModel()?.positionModel?.value?.currentPath
            ?: ""
    }
    /**
     * Also builds the file operate controller with the saved sort mode for the remote key and a
     * listener bound to the new view model.
     */
    override fun createViewModel(): CategoryRemoteFileViewModel {
        val viewModel = ViewModelProvider(this).get(CategoryRemoteFileViewModel::class.java)
        val sortMode = SortPrefs.getRecordSortMode(
            MyApplication.getAppContext(),
            SortRecordModeFactory.getRemoteMacKey()
        )
        val controller = NormalFileOperateController(lifecycle, 1006, viewModel, sortMode)
        controller.setOperationListener(FileOperatorListener(viewModel, false))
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
        FileManagerLog.debugWithTag("CategoryRemoteFileFragment", "downloadCloudFile $appBaseFiles")
        val filePaths = ArrayList<Pair<String, Long>>()
        for (baseFile in appBaseFiles) {
            if (baseFile is RemoteFileBean && !baseFile.isHidden) {
                val path = baseFile.originalPath ?: ""
                filePaths.add(Pair(path, baseFile.size))
            }
        }
        val download = !isShare && filePaths.size != 1

        CategoryRemoteDeviceApi.startDownloadActivity(
            activity,
            deviceId ?: "",
            filePaths,
            if (download) 78 else 79
        )
    }
    /**
     * Gives the connect controls back; statuses 1 and 3 report side navigation status 1, and
     * status 3 also stops connecting, which moves the status to 1.
     */
    fun restoreConnectBtnStatus() {
        FileManagerLog.info("CategoryRemoteFileFragment", "restoreConnectBtnStatus deviceStatus=$deviceStatus")
        if (deviceStatus == 1 || deviceStatus == 3) {
            updateSideNavStatus(1)
        }
        if (deviceStatus == 3) {
            saveConnectingStatus(false)
        }
        connectButton?.isEnabled = true
        connectButton?.setText(StringRes.connect)
        setPasswdInputBoxEnable(true)
        // Connect mode 1 keeps its current input text colours.
        if (connectMode != 1) {
            setInputTextNormalColor()
        }
        showRemoteEditView()
    }
    /**
     * Re-enables the navigation items on the main thread from the current selection.
     */
    override fun onReturn() {
        activity?.lifecycle?.coroutineScope?.launch(Dispatchers.Main) {
            val selectedList = getFragmentViewModel()?.getSelectedFiles()
            val selectedCount = selectedList?.size ?: 0

            (baseActivity as? NavigationInterface)?.setNavigateItemAble(
                selectedCount > 0 && !DragUtils.isDragStarted(),
                FileUtils2.containsCompressedFile(selectedList)
            )
        }
    }
    override fun isSelectionMode(): Boolean {
        return hasShowEmpty
    }
    private var hasShowEmpty: Boolean = false
    val dragSelectionCount: Int by lazy {
        DragUtils.getFileBeans()?.size ?: 0
    }
    /**
     * The device's new status goes to DeviceStatusChangeHandler: kept here, handed to the view
     * model (whose status observer then checks the connection again) and shown on the page.
     */
    private fun updateDeviceStatus(status: Int) {
        DeviceStatusChangeHandler(status, this).handle()
    }
    /** A connection attempt has ended: the connect button and inputs are given back. */
    private fun finishConnecting() {
        isConnecting = false
        restoreConnectBtnStatus()
    }
    /**
     * A false value moves status 3 to 1; the flag is also stored per device id in the shared
     * connect status map.
     */
    fun saveConnectingStatus(isConnecting: Boolean) {
        if (deviceStatus == 3 && !isConnecting) {
            deviceStatus = 1
        }
        deviceId?.let {
            FileManagerLog.debugWithTag("CategoryRemoteFileFragment", "save status connecting, deviceId=$it $isConnecting")
            val connectStatusMap = RemoteDeviceManager.connectStatusMap
            connectStatusMap[it] = isConnecting
        }
    }
    /**
     * Sets the path on the fragment and in the view model.
     */
    override fun navigateTo(currentPath: String) {
        this.currentPath = currentPath
        getFragmentViewModel()?.setPath(currentPath)
        getFragmentViewModel()?.updateCurrentPath(currentPath)
    }
    /**
     * Scrolls the list during a drag and reports whether the offset changed.
     */
    override fun handleDrag(event: DragEvent): Boolean {
        dragHandler?.handleDragScroll(event)
        return dragHandler?.hasOffsetChanged() ?: false
    }
    val statusCode: Int by lazy {
        deviceStatus
    }
    /**
     * Saves whether the password is empty; true disables connect and clears the card, false
     * enables connect.
     */
    fun saveEmptyPasswordStatus(empty: Boolean) {
        FileManagerLog.debugWithTag(
            "CategoryRemoteFileFragment",
            "saveEmptyPasswdStatus deviceId=$deviceId emptyStatus=$empty"
        )
        connectButtonDisabled = empty
        if (empty) {
            connectButton?.isEnabled = false // 禁用连接按钮
            accountPasswordView?.editText?.setText("")
        } else {
            connectButton?.isEnabled = true
        }
        // The flag is stored under the device id plus a fixed suffix, for example
        // "abc-REMOTE_EMPTY_PASSED_STATUS", which onAttach reads back.
        context?.let { SpUtils.saveStatus(it, getEmptyPassedStatusKey(deviceId ?: ""), empty) }
    }

    private var needLoadData = false

    /**
     * Reads every page setting from the arguments; without arguments only the base activity is
     * set.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val activity = activity
        if (activity != null) {
            setBaseActivity(activity as BaseVMActivity)
            val args = this.arguments ?: return

            this.currentPath = args.getString("CurrentDir")
            this.needLoadData = args.getBoolean("loaddata", false)

            this.isChildDisplay = args.getBoolean("childdisplay", false)

            this.deviceId = args.getString("P_REMOTE_DEVICE_ID", "")

            if (this.deviceId.isNullOrEmpty()) {
                this.deviceId = RemoteDeviceManager.getCurrentLinkDeviceInfo()?.deviceId
            }

            this.deviceName = args.getString("P_REMOTE_DEVICE_NAME", "")
            if (this.deviceName.isNullOrEmpty()) {
                this.deviceName = RemoteDeviceManager.getCurrentLinkDeviceInfo()?.deviceName
            }

            val deviceStatus = args.getInt("P_REMOTE_DEVICE_STATUS", 0)
            this.deviceStatus = deviceStatus

            // The adapter uses stable ids.
            this.adapter = RemoteFileAdapter(activity, lifecycle).apply { setHasStableIds(true) }
            // The data sync asks for the device list again; the status listener applies the answer.
            this.dataSyncHelper = FileOpener(activity) {
                Injector.injectFactory<DeviceManager>()?.queryDeviceList { list -> deviceStatusListener?.onDeviceUpdate(list) }
            }
            this.fileOpener = dataSyncHelper

            this.fromDetail = args.getBoolean("fromDetail")

            // Outside status 2 the title is the device name.
            if (deviceStatus != 2) {

                this.title = this.deviceName
            }

            this.connectMode = args.getInt("P_REMOTE_DEVICE_SAME_ACCOUNT", 2)
            val emptyPasswd = getEmptyPassedStatusKey(this.deviceId ?: "")
            val preferencesManager = PreferencesUtils
            preferencesManager.init(context)
            val isPasswordEmpty = preferencesManager.getSharedPreferences().getBoolean(emptyPasswd, false)

            this.isPasswordEmpty = isPasswordEmpty

            FileManagerLog.debugWithTag(
                TAG,
                "onAttach mCurrentPath $currentPath, needLoadData $needLoadData, isChildDisplay $isChildDisplay, deviceId $deviceId, isFromDetail $fromDetail, deviceStatus $deviceStatus, deviceIsSameAccount=$connectMode isPasswordEmpty=$isPasswordEmpty"
            )
        }
    }
    /**
     * The file menu is added only when deviceStatus is 2.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (deviceStatus != 2) {
            return
        }

        inflater.inflate(R.menu.remote_file_menu, menu)

        this.toolbar?.let { otoolbar ->
            updateToolbarMenu(otoolbar)
            updateSettingMenuVisibility(otoolbar, !isChildDisplay)
            updateEditMenuIcon(otoolbar, isChildDisplay)
        }
    }
    /**
     * Detaches the path listener, side navigation controller, device listener and insets listener.
     */
    override fun onDestroy() {
        super.onDestroy()
        pathBar?.setPathSelectListener(null)
        drawerController?.destroy()
        drawerController = null
        unregisterRemoteDeviceStatusListener()
        val view = rootView
        view?.setOnApplyWindowInsetsListener(null)
    }
    override fun onDestroyView() {
        FileManagerLog.info(TAG, "onDestroyView")

        // The view model is told before the animator and data sync helper are released.
        fragmentViewModel?.onViewDestroyed(viewLifecycleOwner, MyApplication.getAppContext())

        folderTransformAnimator.release()
        dataSyncHelper?.cancel()
        super.onDestroyView()
    }
    /**
     * Starts a drag of the row under the finger; no drag starts while another one runs.
     */
    override fun onDragStart(event: MotionEvent): Boolean {

        MacDragUtil.DragState.setDraggingFromMac(true)

        val dragUtils = DragUtils
        FileManagerLog.debugWithTag(TAG, "onDragStart dragging:${dragUtils.isDragStarted()}")
        if (dragUtils.isDragStarted()) {
            return false
        }

        dragDropScanner?.cancel(true)

        // 对拖拽事件进行拦截，记录当前拖拽手指的项
        val view = fragmentRecyclerView ?: return false
        val child = view.findChildViewUnder(event.x, event.y) ?: return false
        // The value returned is the one held here, since the posted block runs after this method
        // returns.
        var isIntercept = true // 拖拽是否拦截事件

        fragmentRecyclerView?.post {
            // Without a window token the drag is skipped.
            if (rootView?.windowToken == null) {
                val ex = IllegalStateException("$TAG has not windowToken")
                FileManagerLog.debugWithTag(TAG, ex.toString())
                return@post
            }

            isIntercept = dragStarter?.onDragStart(isIntercept, child) ?: true

            // The drag starter may have dismissed the drag view during onDragStart. In that case no
            // action mode or drag is started.
            if (dragStarter?.dragViewHasDismiss == true) {
                return@post
            }
            context ?: return@post

            // Selection mode starts, the drag position resets and the nailed row is cleared before
            // the drag parameters are built.
            startActionModeForFragment()
            DragUtils.resetDragPosition()
            dragItemDecoration?.setNailedItemPos(NO_NAILED_ITEM)
            // 开启拖拽
            val dragParams = DragParams.Builder(view)
                .setContext(requireContext())
                .setSelectMode(false)
                .setDragView(child)
                .setFlags(View.DRAG_FLAG_GLOBAL_URI_READ)
                .setRequestDragView(false)
                .setCanScrollSelect(false)
                .setIsFromMac(MacDragUtil.DragState.isDraggingFromMac())
                .builder()
            // The from-Mac flag set at the start is read into the parameters and then cleared.
            MacDragUtil.DragState.setDraggingFromMac(false)

            dragStarter?.onMultiDragStart(dragParams)
            isIntercept = dragStarter?.onMultiDragEventInterceptHappen(dragParams) ?: true
        }
        return isIntercept
    }
    /**
     * Handles item clicks only in list mode 1 and past the repeat-click guard; every path returns
     * true.
     */
    override fun onItemClick(item: ItemDetailsLookup.ItemDetails<Int>, e: MotionEvent): Boolean {
        val viewModel = fragmentViewModel
        val stateEvent = viewModel?.uiState?.value ?: return true
        val mode = stateEvent.stateModel.getListModel().value
        if (mode != 1 || CommonUtils.isRepeatClick(101)) {
            return true
        }

        val key = item.selectionKey
        val cloudFile = stateEvent.keyMap[key]

        FileManagerLog.debugWithTag(TAG, "onItemClick baseFile=$cloudFile")

        if (cloudFile == null) {
            return true
        }

        // Directories open with the first visible row and its offset below the top padding.
        if (cloudFile.isDir) {
            val recyclerView = fragmentRecyclerView ?: return true
            val oriPaddingTop = recyclerView.paddingTop
            val visibleItemIndex =
                layoutManager?.findFirstVisibleItemPosition() ?: 0
            val firstVisibleView = layoutManager?.findViewByPosition(visibleItemIndex)
            val visibleItemScrollY =
                if (layoutManager != null && firstVisibleView != null) {
                    firstVisibleView.top
                } else {
                    oriPaddingTop
                }
            fragmentViewModel?.onDirClick(
                baseActivity,
                cloudFile,
                visibleItemIndex,
                visibleItemScrollY - oriPaddingTop
            )
            return true
        }

        val options = fragmentViewModel?.getPreviewOptions()
        // Files that the preview does not take are downloaded as a share.
        if (!canPreviewFile(cloudFile, options)) {
            val act = activity
            if (act != null) {
                downloadCloudFiles(act, arrayListOf(cloudFile as RemoteFileBean), true)
            }
        }
        return true
    }
    /**
     * Handles each toolbar item; unknown ids return false and handled ones true.
     */
    override fun onMenuItemSelected(item: MenuItem): Boolean {
        if (CommonUtils.isRepeatClick(101)) {
            return false
        }

        if (item.itemId == android.R.id.home) {
            baseActivity?.onBackPressed()
        } else if (item.itemId == R.id.actionbar_search) {
            val globalSearchHelper = Injector.injectFactory<GlobalSearchController>()
            globalSearchHelper?.startGlobalSearch(
                baseActivity,
                1010000,
                null,
                fragmentViewModel?.positionModel?.value?.currentPath
            )
            OptimizeStatisticsUtil.reportPageSearch("phone_storage")
            StatisticsUtils.statisticsPageExposure(activity, "", "search", "remote_file_list")
        } else if (item.itemId == R.id.actionbar_edit) {
            // Editing needs permission, and is refused while the load state is 0.
            if (!isPermissionGranted()) {
                baseActivity?.checkPermission()
                return true
            }

            val currentState = fragmentViewModel?.loadState?.value
            if (currentState != null) {
                val isLoading = currentState == 0
                if (isLoading) {
                    FileManagerLog.debugWithTag(TAG, "onMenuItemSelected actionbar_edit mFileLoadState = STATE_START")
                    return true
                }
            }
            StatisticsUtils.statisticsEvent(activity, "file_browser_edit")
            OptimizeStatisticsUtil.reportPageEdit("phone_storage")
            fragmentViewModel?.setSelectionMode(2)
        } else if (item.itemId == R.id.navigation_sort) {
            val isLoading = fragmentViewModel?.loadState?.value == 0
            // Sorting is refused only while loading with an empty or missing adapter.
            if (isLoading && (adapter == null || adapter!!.itemCount == 0)) {
                FileManagerLog.debugWithTag(TAG, "onMenuItemSelected navigation_sort mFileLoadState = STATE_START")
                return true
            }
            val activity = baseActivity
            if (activity != null) {
                StatisticsUtils.statisticsEvent(activity, "sequence_action")
                OptimizeStatisticsUtil.reportPageSort("phone_storage")

                val dir = view?.findViewById<View>(com.velvatra.common.R.id.sort_entry_anchor)

                sortPopupController.showSortPopup(
                    activity,
                    0,
                    dir,
                    SortRecordModeFactory.getRecordMode(),
                    object : SortChangeListener {
                        // An applied sort updates the entry and reloads; dismissing resets the
                        // entry to the saved order.
                        override fun onSortChanged(isApply: Boolean, sortType: Int, order: Boolean) {
                            if (isApply) {
                                sortEntryView?.setSortOrder(sortType, order)
                                fragmentViewModel?.loadData()
                            }
                        }
                        override fun onDismiss() {
                            sortEntryView?.setDefaultOrder(SortRecordModeFactory.getRecordMode())
                        }
                    })

            }
        } else if (item.itemId == R.id.actionbar_scan_mode) {
            fragmentViewModel?.clickScanModeItem(baseActivity)
        } else if (item.itemId == R.id.action_setting) {
            StatisticsUtils.statisticsEvent(activity, "file_browser_setting")
            OptimizeStatisticsUtil.reportPageSetting("phone_storage")
            val settingApi = Injector.injectFactory<ToolbarLayoutListener>()
            settingApi?.onActivityDetached(activity)
            StatisticsUtils.statisticsPageExposure(activity, "", "setting", "remote_file_list")
        } else if (item.itemId == com.velvatra.common.R.id.action_select_all) {
            fragmentViewModel?.selectAll()
        } else if (item.itemId == com.velvatra.common.R.id.action_select_cancel) {
            // Cancel leaves selection mode only when the list is in mode 2.
            if (fragmentViewModel?.currentStateModel?.getListModel()?.value == 2) {
                fragmentViewModel?.setSelectionMode(1)
            }
        } else {
            return false
        }
        return true
    }
    /**
     * Bottom navigation items go to the download handler with the current selection.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        if (CommonUtils.isRepeatClick(101)) {
            return false
        }
        val activity = activity
        if (activity != null) {
            return handleDownloadMenu(activity, item, fragmentViewModel?.getSelectedFiles())
        }

        return false

    }
    override fun onPause() {
        super.onPause()
        // hasShowEmpty is cleared on pause.
        hasShowEmpty = false
    }
    override fun onResume() {
        super.onResume()
        FileManagerLog.debugWithTag(TAG, "onResume hasShowEmpty:$hasShowEmpty")
        if (hasShowEmpty) return

        val fileList = fragmentViewModel?.uiState?.value?.fileList
        // A connected device with an empty list shows the empty view on resume.
        if (fileList != null && fileList.isEmpty() && deviceStatus == 2) {
            FileManagerLog.debugWithTag(TAG, "showEmptyView onResume")
            showEmptyView()
        }

        sortEntryView?.setDefaultOrder(SortRecordModeFactory.getRecordMode())
    }
    private var editModeAnimator: EditModeAnimator? = null
    private var deviceConnectGuideLayout: View? = null
    private var viewHelper: ViewHelper? = null

    private var passwordInputBox: View? = null
    private var errorTipView: View? = null
    private var cancelButton: COUIButton? = null

    private var deviceAvailable = false

    private var pinType: Int = 1
    val disabledTextColor: Int by lazy {
        MyApplication.getAppContext().getColor(R.color.remote_input_disabled_text_color)
    }
    /**
     * Loads the page for the current status; a permission empty view stops it with a zero count
     * and no path bar.
     */
    override fun onResumeLoadData() {
        LogUtils.d("CategoryRemoteFileFragment", "onResumeLoadData deviceStatus ${this.deviceStatus}")
        if (!isAdded()) {
            return
        }
        if (checkShowPermissionEmpty(false)) {
            val sortEntryView: SortEntryView? = this.sortEntryView
            if (sortEntryView != null) {
                sortEntryView.setCountText(0)
            }
            pathBar?.setVisibility(View.GONE)
            return
        }
        val remoteDeviceStatus = this.deviceStatus
        when (remoteDeviceStatus) {
            1, 3 -> {
                showDeviceConnectable()
            }
            0 -> {
                showDeviceOffline()
            }
            else -> {
                // A remote error code of 14 shows its error state and stops the load.
                if (fragmentViewModel?.remoteErrorCode?.value == 14) {
                    showErrorState(14)
                    return
                }

                pathBar?.setVisibility(View.VISIBLE)
                val arguments: Bundle = getArguments() ?: return
                val current: String? = arguments.getString("CurrentDir")
                var lastPath = fragmentViewModel?.positionModel?.value?.currentPath
                LogUtils.d("CategoryRemoteFileFragment", "onResumeLoadData fromDetail:$fromDetail current:$current lastPath:$lastPath")

                // The view model's last path wins; the "CurrentDir" argument is used only when
                // there is none.
                if (lastPath == null) {
                    lastPath = current
                }
                currentPath = lastPath

                if (lastPath != null) {
                    val browserPathBar = pathBar
                    if (browserPathBar != null && lastPath != browserPathBar.getCurrentPath()) {
                        browserPathBar.setCurrentPath(lastPath)
                    }
                }

                val path = currentPath
                if (path != null) {
                    fragmentViewModel?.initLoader(LoaderControllerViewModel.get(this), path, fragmentViewModel?.currentDeviceId ?: "")
                }

                // "reset_toolbar" makes this fragment's toolbar the action bar again once and then
                // clears the flag.
                if (arguments.getBoolean("reset_toolbar", false)) {
                    val activity = baseVMActivity
                    if (activity != null) {
                        activity.setSupportActionBar(toolbar)
                        baseVMActivity?.supportActionBar?.let {
                            it.setDisplayHomeAsUpEnabled(isChildDisplay.not())
                            it.setHomeAsUpIndicator(couiappcompat.R.drawable.coui_back_arrow)
                        }
                    }
                    arguments.putBoolean("reset_toolbar", false)
                }

                fragmentViewModel?.onResumeLoad()
            }
        }
    }
    /**
     * The current path and device status are written into the arguments so onAttach restores them.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        val arguments: Bundle? = getArguments()
        if (arguments != null) {
            arguments.putString("CurrentDir", fragmentViewModel?.positionModel?.value?.currentPath ?: currentPath)
        }
        val statusArguments = getArguments()
        if (statusArguments != null) {
            statusArguments.putInt("P_REMOTE_DEVICE_STATUS", deviceStatus)
        }
        super.onSaveInstanceState(outState)
    }
    /**
     * On a screen size change: span count, empty views, sort popup, operate controller, selection
     * mode, list padding, margins and button widths are refreshed and loading is dismissed.
     */
    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        if (UIConfigMonitor.isScreenSizeChanged(configList)) {
            val scanMode: Int = fragmentViewModel?.scanModeState?.value ?: 1
            updateScanModeView(scanMode)
            if (baseVMActivity != null) {
                mFileEmptyController.showEmptyViews()
            }
            sortPopupController.dismissPopup()
            val fileOperateController: NormalFileOperateController? = this.fileOperateController
            if (fileOperateController != null) {
                val configuration: Configuration? = getContext()?.getResources()?.getConfiguration()
                fileOperateController.onConfigurationChanged(configuration)
            }
            if (fragmentViewModel?.uiState?.value?.stateModel?.getListModel()?.value == 2) {
                fragmentViewModel?.setSelectionMode(2)
            }

            val fragmentRecyclerView: FileManagerRecyclerView? = fragmentRecyclerView
            if (fragmentRecyclerView != null) {
                resetRecyclerViewHorizontalPadding(fragmentRecyclerView)
            }
            sortEntryView?.applyMargins()

            updateButtonWidth(cancelButton)
            updateButtonWidth(connectButton)
            loadingController?.dismiss()
        }
    }
    /**
     * The view model gets the detail flag, device id and status before loading; an empty path or
     * exactly "/remote_mac" loads the root path.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (needViewHelper()) {
            viewHelper = ViewHelper(view.getContext())
        }
        super.onViewCreated(view, savedInstanceState)
        fragmentViewModel?.updateFromDetail(fromDetail)
        fragmentViewModel?.updateDeviceId(deviceId ?: "")
        fragmentViewModel?.updateDeviceStatus(deviceStatus)
        val path = currentPath
        if (path.isNullOrEmpty() || path == "/remote_mac") {
            fragmentViewModel?.loadRootPath()
        }
    }
    /**
     * Scan mode 1 refuses edit mode; a running animation returns true without restarting it.
     */
    override fun setEditable(isEditable: Boolean): Boolean {
        if (fragmentViewModel?.scanModeState?.value == 1) {
            return false
        }
        prepareEditMode()

        val animator = editModeAnimator ?: return false
        if (animator.isRunning()) {
            return true
        }

        val screenWidth: Int = ViewUtils.getScreenSize(getActivity()).x
        val activity = baseVMActivity
        val drawerWidth: Int = if (activity != null) {
            activity.sideNavigationBar?.getDrawerViewWidth() ?: 0
        } else {
            0
        }
        editModeAnimator?.start(isEditable, screenWidth, drawerWidth, 3)
        return true
    }
    /**
     * Returns the scan mode, or 1 when there is none.
     */
    override fun getSelectedCount(): Int = fragmentViewModel?.scanModeState?.value ?: 1

    override fun isEmpty2(): Boolean = getMIsEmpty()

    fun getMIsEmpty(): Boolean {
        return fragmentViewModel?.isEmptyList() ?: false
    }
    /**
     * In CategoryRemoteFileActivity the view model's answer is returned; elsewhere an unhandled
     * back from a detail page shows the main menu and counts as handled.
     */
    override fun pressBack(): Boolean {
        val activity: FragmentActivity? = getActivity()
        if (activity == null) {
            return false
        }
        val result: Boolean = fragmentViewModel?.pressBack() ?: false
        if (activity is CategoryRemoteFileActivity) {
            return result
        }
        if (result || !fromDetail) {
            return result
        }
        val mainPageApi: ActivityCallbacks? = Injector.injectFactory<ActivityCallbacks>()
        mainPageApi?.showMenu(-1, activity)
        return true
    }
    /**
     * Returns the device code split into groups of three characters separated by spaces.
     */
    fun getDeviceCodeByChunk(): String {
        val remoteDeviceApi = RemoteDeviceManager
        val id = deviceId
        var deviceCode = ""
        if (id != null) {
            // The code is cut every three characters and joined with spaces; a missing id or code
            // gives an empty string.
            val chunked = remoteDeviceApi.getDeviceCode(id)?.chunked(3)?.joinToString(" ")
            if (chunked != null) {
                deviceCode = chunked
            }
        }
        return deviceCode
    }
    fun getEmptyPassedStatusKey(key: String): String {
        return key + "-REMOTE_EMPTY_PASSED_STATUS"
    }
    override fun startObserve() {
        val fragmentRecyclerView = fragmentRecyclerView
        fragmentRecyclerView?.post {
            observeViewModel()
        }
    }
    /**
     * Labels a path segment from the path helper stack, counted from its end; with stack size 4,
     * index 1 reads entry 2, while index 4 gives -1 and falls back to the raw segment.
     */
    fun getPathHelperShowString(wholePath: String, separateList: Array<String>, index: Int): String {
        LogUtils.d("CategoryRemoteFileFragment", "getPathHelperShowString wholePath $wholePath, separateList ${separateList.contentToString()}, index $index")
        val pathInfoIndex: Int? = fragmentViewModel?.pathHelper?.getStackSize()?.minus(index + 1)
        val indexSize: Int? = fragmentViewModel?.pathHelper?.getStackSize()
        LogUtils.d("CategoryRemoteFileFragment", "getPathHelperShowString indexSize $indexSize, pathInfoIndex $pathInfoIndex")
        return if (pathInfoIndex != null && pathInfoIndex >= 0) {
            val name: String = fragmentViewModel?.pathHelper?.getPathInfoAt(pathInfoIndex)?.getExtra() ?: ""
            // An empty name in the stack entry also falls back to the raw segment.
            if (name.isEmpty()) {
                separateList[index]
            } else {
                name
            }
        } else {
            val name: String = separateList[index]
            LogUtils.d("CategoryRemoteFileFragment", "getPathHelperShowString pathInfoIndex $pathInfoIndex null or < 0, use orginal path $name")
            separateList[index]
        }
    }
    /**
     * The listener is built once and set on the root view on each call.
     */
    fun initWindowInsetsListener() {
        if (windowInsetsListener == null) {
            windowInsetsListener =
                View.OnApplyWindowInsetsListener { v: View, insets: WindowInsets ->
                    onWindowInsetsChanged(
                        this,
                        v,
                        insets
                    )
                }
        }
        rootView?.setOnApplyWindowInsetsListener(windowInsetsListener)
    }
    /**
     * Bottom dialog naming this device in the title and the given code in the message; connect
     * opens the device detail, and cancel or no only closes it.
     */
    fun showConnectNewDeviceDialog(context: Context, deviceCode: String) {
        val title = MyApplication.getAppContext().getResources().getString(R.string.connect_new_device_title, deviceName)
        val message = MyApplication.getAppContext().getResources().getString(R.string.connect_new_device_msg, deviceCode)
        val builder = AlertDialogBuilder(context, couidialog.R.style.COUIAlertDialog_Bottom)
        builder
            .setWindowGravity(80)
            .setWindowAnimStyle(builder.getWindowAnimStyle(context))
            .setTitle(title)
            .setMessage(message)
            .setOnCancelListener { dialog -> onNewDeviceCancelClicked(dialog) }
            .setPositiveButton(R.string.connect) { dialog, _ -> onNewDeviceConfirmClicked(dialog) }
            .setNegativeButton(R.string.alert_dialog_no) { dialog, _ -> onNewDeviceCancelClicked(dialog) }
            .show()

    }
    /**
     * Connecting look: disabled connect button with connecting text, disabled password box and
     * hidden error tip; the text colours dim only when pinType is not 1.
     */
    fun setConnectingState() {
        connectButton?.setEnabled(false)
        connectButton?.setText(R.string.connecting)
        setPasswdInputBoxEnable(false)
        if (pinType != 1) {
            setInputTextDisabledColor()
        }
        hideErrorTipView()
    }
    fun hideErrorTipView() {
        errorTipView?.setVisibility(View.INVISIBLE)
    }
    fun setPasswdInputBoxEnable(enable: Boolean) {
        LogUtils.d("CategoryRemoteFileFragment", "setPasswdInputBoxEnable $enable")
        passwordInputBox?.setEnabled(enable)
    }
    fun setInputTextNormalColor() {
        accountInputView?.getEditText()?.setTextColor(firstInputTextColor)
        accountPasswordView?.getEditText()?.setTextColor(secondInputTextColor)
    }
    fun setInputTextDisabledColor() {
        accountInputView?.getEditText()?.setTextColor(disabledTextColor)
        accountPasswordView?.getEditText()?.setTextColor(disabledTextColor)
    }
    fun hideDeviceConnectGuideLayout() {
        LogUtils.d("CategoryRemoteFileFragment", "hideDeviceConnectGuideLayout")
        deviceConnectGuideLayout?.setVisibility(View.GONE)
        toolbar?.setTitle(title)
        sortEntryView?.setVisibility(View.VISIBLE)
        pathBar?.setVisibility(View.VISIBLE)
    }
    val firstInputTextColor: Int by lazy {
        MyApplication.getAppContext().getColor(R.color.remote_input_first_text_color)
    }
    val secondInputTextColor: Int by lazy {
        MyApplication.getAppContext().getColor(R.color.remote_input_second_text_color)
    }

    /** The status of the fragment's own tasks, by operate type (3 connecting, 1 password re-entry). */
    class TaskStatus(val statusMap: Map<Int, Int>)

    /**
     * Starts with the IDLE status keyed 0; every update replaces the whole map with one entry, so
     * its first key is the operate type.
     */
    private val taskStatus = MutableStateFlow(TaskStatus(mapOf(0 to TASK_STATUS_IDLE)))

    private fun taskStatusFlow(): Flow<TaskStatus> = taskStatus

    /**
     * Each call stores a new TaskStatus object; the class does not override equals, so the
     * StateFlow emits even when the content repeats.
     */
    private fun updateTaskStatus(operateType: Int, status: Int) {
        taskStatus.value = TaskStatus(mapOf(operateType to status))
    }

    /** The page mode is the device's status (2 connected: its files are listed). */
    fun getPageMode(): Int = deviceStatus

    /** The connection came up: the device counts as connected and its files load. */
    private fun onConnectSuccess() {
        // The status changes first so that onResumeLoadData takes the file list branch.
        updateDeviceStatus(2)
        hideDeviceConnectGuideLayout()
        onResumeLoadData()
    }

    /** Tries the connection again as a tap on the connect button would. */
    private fun retryConnect(retry: Boolean) {
        // Repeats a tap on the connect button only when retry is true.
        if (retry) {
            connectButtonListener.onClick(connectButton)
        }
    }

    private fun updateAccountState(state: Int) {
        mSameAccountState = state
    }

    /** The computer's account is no longer this phone's: the device falls back to connectable. */
    private fun onExitAccount() {
        // Stops connecting, sets status 1 and shows the connectable guide.
        saveConnectingStatus(false)
        updateDeviceStatus(1)
        showDeviceConnectable()
    }

    private fun setLayoutMode(mode: Int) {
        connectMode = mode
    }

    private fun setRemoteDisconnected(disconnected: Boolean) {
        if (disconnected) {
            showDeviceConnectable()
        }
    }

    private fun setDisconnectConfirmed(confirmed: Boolean) {
        if (confirmed) {
            showInputPasswordDialog(false)
        }
    }

    /** The password dialog shows the last password as refused. */
    private fun showErrorState(dialog: AlertDialog) {
        dialog.findViewById<COUIInputView>(R.id.input_first)?.J(getString(StringRes.please_try_correct_password))
    }

    /** While connecting, the password's edit button is hidden. */
    private fun hideProgressView() {
        remoteEditView?.visibility = View.GONE
    }

    /** Runs once the list has settled after its first layout. */
    private fun runDelayedInitTask() {
        initSideNavHelper()
        initWindowInsetsListener()
    }

    /**
     * Creates the edit-mode animator once the list exists.
     */
    private fun prepareEditMode() {
        if (editModeAnimator == null) {
            editModeAnimator = fragmentRecyclerView?.let { EditModeAnimator(it) }
        }
    }

    private fun needViewHelper(): Boolean = viewHelper == null

    /**
     * The drag that onDragStart posts for the row under the finger: handleDragStart builds the drag
     * of the selected files from it.
     */
    private inner class FileDragStarter {
        /** Set when the row has left the list or the drag could not start, so nothing more is done. */
        var dragViewHasDismiss = false
            private set

        /** The row taken for the drag is the one the nailed position marks. */
        var nailedItemPos = NO_NAILED_ITEM
            private set

        /**
         * The drag is dismissed when the row no longer has an adapter position; interception needs
         * both the caller's value and a live row.
         */
        fun onDragStart(intercept: Boolean, child: View): Boolean {
            dragViewHasDismiss = fragmentRecyclerView?.getChildAdapterPosition(child) == RecyclerView.NO_POSITION
            return intercept && !dragViewHasDismiss
        }

        fun setNailedItemPos(position: Int) {
            nailedItemPos = position
        }

        /**
         * Records the row's position as nailed, runs handleDragStart and marks the drag dismissed
         * if it failed.
         */
        fun onMultiDragStart(params: DragParams) {
            val view = params.dragView ?: return
            nailedItemPos = fragmentRecyclerView?.getChildAdapterPosition(view) ?: NO_NAILED_ITEM
            val result = Ref.BooleanRef().apply { element = true }
            handleDragStart(view, result)
            dragViewHasDismiss = !result.element
        }

        fun onMultiDragEventInterceptHappen(params: DragParams): Boolean = params.dragView != null && !dragViewHasDismiss
    }

    private val dragStarter: FileDragStarter? by lazy { FileDragStarter() }

    /**
     * Same object as dragStarter.
     */
    private val dragItemDecoration: FileDragStarter?
        get() = dragStarter

    /** A drag of files runs in selection mode, as a long press on a row does. */
    private fun startActionModeForFragment() {
        if (fragmentViewModel?.isSelectionMode() == false) {
            fragmentViewModel?.setSelectionMode(2)
        }
    }

    /**
     * Closes the password dialog and the file opener's dialog.
     */
    override fun dismissDialogs() {
        alertDialog?.dismiss()
        fileOpener?.dismiss()
    }

    companion object {
        private const val TAG = "CategoryRemoteFileFragment"
        /**
         * Task status values carried by TaskStatus entries.
         */
        private const val TASK_STATUS_IDLE = 0
        private const val TASK_STATUS_RUNNING = 1
        private const val TASK_STATUS_FINISHED = 2
        private const val TASK_STATUS_FAILED = 3
        /**
         * Marks that no row is nailed for a drag.
         */
        private const val NO_NAILED_ITEM = -100000


        private const val SIDELOAD_MODE = 0X00000002
        private const val DELAY_MILLIS = 500L
        fun focusEditText(input: EditText) {
            input.isFocusable = true
            input.requestFocus()
        }
        fun dismissDialog(dialog: DialogInterface?) {
            dialog?.dismiss()
        }
        /**
         * Focuses the first input, whether it is a plain EditText or an input view wrapping one,
         * and keeps the keyboard shown.
         */
        fun showDialogInput(dialog: AlertDialog) {
            val firstInput = dialog.findViewById<View>(com.velvatra.common.R.id.input_first)
            when (firstInput) {
                is EditText -> focusEditText(firstInput)
                is COUIInputView -> {
                    val editText = firstInput.getEditText()
                    focusEditText(editText)
                }
            }
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
        /**
         * Recomputes the button margins on each insets change and returns the insets unchanged.
         */
        fun onWindowInsetsChanged(
            host: CategoryRemoteFileFragment,
            v: View,
            insets: WindowInsets
        ): WindowInsets {
            host.adjustButtonBottomMargin(host.disconnectButton)
            host.adjustButtonBottomMargin(host.connectButton)
            return insets
        }
        /**
         * The grid's starting span count and the span size of ordinary items.
         */
        private const val GRID_SPAN_COUNT = 1
    }
}
