package com.oplus.filemanager.category.remotedevice

import android.content.DialogInterface
import android.text.InputType
import android.view.MenuItem
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.FileGridLayoutManager
import app.sidenav.animation.SlideItemAnimator
import navigationview.NavigationViewListener
import app.callback.BackPressHandler
import app.callback.FileOperationCallback
import app.callback.SelectionCountProvider
import com.coui.appcompat.button.COUIButton
import com.coui.appcompat.edittext.COUICardSingleInputView
import com.coui.appcompat.edittext.COUIInputView
import com.coui.appcompat.input.COUIInputListSelectedItemLayout
import com.coui.appcompat.toolbar.COUIToolbar
import com.coui.responsiveui.config.UIConfig
import com.velvatra.common.MyApplication
import com.velvatra.common.controller.FileEmptyController
import com.velvatra.common.controller.SortPopupController
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.filepreview.FilePreviewCallbacks
import com.velvatra.common.filepreview.FilePreviewView
import com.velvatra.common.helper.uiconfig.UIConfigMonitor
import com.velvatra.common.sort.SortEntryView
import com.velvatra.common.utils.AnimationHelper
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.ToolbarUtils
import com.velvatra.common.view.BrowserPathBar
import com.velvatra.common.view.FileManagerRecyclerView
import com.velvatra.fileoperate.NormalFileOperateController
import com.google.android.material.appbar.AppBarLayout
import com.oplus.filemanager.category.remotedevice.adapter.RemoteFileAdapter
import com.oplus.filemanager.category.remotedevice.download.DownloadViewModel
import app.filelist.ListItemHolder
import app.filelist.RecyclerSelectionFragment2
import grid.GridSpanHelper
import app.helper.RecyclerAnimationController
import navigation.NavigationInterface
import opener.FileOpener
import recent.FileOperateManager

class CategoryRemoteFileFragment : RecyclerSelectionFragment2<CategoryRemoteFileViewModel>(), BackPressHandler,
    NavigationViewListener.ItemSelectedListener, FilePreviewView, SelectionCountProvider, FileOperationCallback {
    private var deviceId: String? = null
    private var deviceName: String? = null
    private var deviceStatus: Int = 0
    private var connectMode: Int = 0
    private var isChildDisplay: Boolean = false
    private var currentPath: String? = null

    private var isRootPage = false

    private var adapter: RemoteFileAdapter? = null
    private var layoutManager: FileGridLayoutManager? = null
    private val folderTransformAnimator by lazy {
        SlideItemAnimator()
    }
    private var filePreviewHelper: FilePreviewCallbacks? = null
    private var cardHelper: RecyclerAnimationController? = null
    private var dataSyncHelper: FileOpener? = null
    private var title: String? = null

    private var fileOperateController: NormalFileOperateController? = null
    private val emptyController by lazy {
        FileEmptyController(lifecycle)
    }
    private var pageToolbar: COUIToolbar? = null

    private val sortPopupController by lazy {
        SortPopupController(lifecycle)
    }
    private var sortEntryView: SortEntryView? = null

    private var deviceIcon: ImageView? = null
    private var connectStatusView: TextView? = null
    private var descriptionText: TextView? = null
    private var connectNowView: TextView? = null
    private var disconnectButton: COUIButton? = null
    private var connectButton: COUIButton? = null
    private var accountInputContainer: ConstraintLayout? = null
    private var accountInputView: COUICardSingleInputView? = null
    private var passwordInputView: COUICardSingleInputView? = null
    private var connectView: View? = null

    private var connectButtonDisabled = false
    private val spanController by lazy {
        ListItemHolder()
    }
    private var pathBar: BrowserPathBar? = null

    companion object {
        fun focusEditText(input: EditText) {
            // A view that is not focusable refuses requestFocus, so focusable is set first.
            input.isFocusable = true
            input.requestFocus()
        }

        fun dismissDialog(dialog: DialogInterface?) {
            dialog?.dismiss()
        }

        fun showDialogInput(dialog: androidx.appcompat.app.a_2) {
            val firstInput = dialog.findViewById<View>(com.velvatra.common.R.id.input_first)
            // Only an EditText, or the edit text inside a COUIInputView, gets focus. Any other
            // type or a missing view is skipped, but the soft-input mode below is still applied.
            when (firstInput) {
                is EditText -> focusEditText(firstInput)
                is COUIInputView -> {
                    val editText = firstInput.getEditText()
                    focusEditText(editText)
                }
            }
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }

        fun onWindowInsetsChanged(
            host: CategoryRemoteFileFragment,
            v: View,
            insets: WindowInsets
        ): WindowInsets {
            // Both buttons are adjusted on every inset change. The insets are returned unchanged.
            host.adjustButtonBottomMargin(host.disconnectButton)
            host.adjustButtonBottomMargin(host.connectButton)
            return insets
        }
    }

    private fun updateEditMenuVisibility(toolbar: COUIToolbar) {
        val editItem = toolbar.menu.findItem(R.id.actionbar_edit)
        editItem?.apply {
            // A null state or an empty list hides the edit item.
            isVisible = getFragmentViewModel()?.uiState?.value?.fileList?.isNotEmpty() == true
        }
    }

    private fun updateScanModeView(scanMode: Int) {
        val spanCount = GridSpanHelper.getSpanCount(getActivity(), scanMode, 3)
        layoutManager?.spanCount = spanCount
        spanController.updateSpanCount(spanCount)
        adapter?.let { adapter ->
            adapter.setScanMode(scanMode)
            // The transform flag is set before the rebind is queued, so the animator already sees
            // it when the change arrives.
            folderTransformAnimator.setTransformPending(true)
            // The full rebind is handed to runAfterAnimation rather than run at once.
            adapter.runAfterAnimation { adapter.notifyDataSetChanged() }
        }
    }

    private fun updateScanModeMenu(toolbar: COUIToolbar, skipAnimation: Boolean = true) {
        val scanItem = toolbar.menu.findItem(R.id.actionbar_scan_mode)
        scanItem?.apply {
            val description: String
            val iconRes: Int
            // A value of 1 gets the grid icon and description. Any other value, including null,
            // gets the list ones.
            if (getFragmentViewModel()?.scanModeState?.value == 1) {
                description = MyApplication.getAppContext().getString(com.velvatra.common.R.string.palace_view)
                iconRes = com.velvatra.common.R.drawable.color_tool_menu_ic_mode_grid
            } else {
                description = MyApplication.getAppContext().getString(com.velvatra.common.R.string.list_view)
                iconRes = com.velvatra.common.R.drawable.color_tool_menu_ic_mode_list
            }
            contentDescription = description
            // skipAnimation defaults to true, so the icon is animated only when callers pass
            // false.
            if (skipAnimation) {
                setIcon(iconRes)
            } else {
                AnimationHelper.updateMenuItemWithAnimation(this, iconRes, getBaseActivity())
            }
        }
    }

    private fun updateEditModeToolbar(toolbar: COUIToolbar) {
        val checkedCount = getFragmentViewModel()?.uiState?.value?.selectedFiles?.size ?: 0
        val realFileSize = getFragmentViewModel()?.getRealFileSize()
        val selectedSize = getFragmentViewModel()?.uiState?.value?.selectedFiles?.size
        // Select-all shows as checked only if every real file is selected and at least one is.
        // Without checkedCount > 0, an empty list (0 == 0) or a missing view model (null == null)
        // would show as all selected.
        ToolbarUtils.updateSelectedCount(toolbar, checkedCount, realFileSize == selectedSize && checkedCount > 0)
        // A missing view model counts as zero files, so select-all is disabled.
        ToolbarUtils.setSelectAllEnabled(toolbar, (getFragmentViewModel()?.getRealFileSize() ?: 0) > 0)
        if (getBaseActivity() is NavigationInterface) {
            val navigation = getBaseActivity() as NavigationInterface
            // Navigation items are enabled only with a non-empty selection while no drag is
            // running.
            val enabled = getFragmentViewModel()?.uiState?.value?.selectedFiles?.isNotEmpty() == true &&
                    !DragUtils.isDragging()
            navigation.setNavigateItemEnabled(enabled, false)
        }
    }

    private fun initToolbar() {
        setAppBarLayout(getRootView()?.findViewById<AppBarLayout>(com.velvatra.common.R.id.appbar_layout))
        // A null preview helper counts as not in select mode. In select mode pageToolbar keeps its
        // earlier value, which may be null.
        if (filePreviewHelper?.isSelectMode() != true) {
            pageToolbar = getRootView()?.findViewById(com.velvatra.common.R.id.toolbar)
        }
        setToolbar(pageToolbar)
        val theToolbar = pageToolbar
        if (theToolbar != null) {
            // A null title leaves the toolbar's current title in place.
            if (title != null) {
                theToolbar.setTitle(title)
            }
            theToolbar.titleMarginStart = 0
            theToolbar.setIsTitleCenterStyle(false)
            // The menu is inflated only for status 2. For any other status, findItem returns null
            // and the item updates below do nothing.
            if (deviceStatus == 2) {
                theToolbar.inflateMenu(R.menu.remote_file_menu)
                updateSettingMenuVisibility(theToolbar, !isChildDisplay)
                updateEditMenuIcon(theToolbar, isChildDisplay)
            }
        }
        val activity = getBaseActivity()
        activity?.apply {
            // The support action bar must be set first, because updateHomeDisplay reads
            // supportActionBar and would otherwise act on a missing or stale bar.
            setSupportActionBar(pageToolbar)
            updateHomeDisplay(currentPath)
        }
    }

    private fun resetRecyclerViewHorizontalPadding(recyclerView: FileManagerRecyclerView) {
        val activity = getActivity()
        if (activity is CategoryRemoteFileActivity) {
            val context = MyApplication.getAppContext()
            LogUtils.d(
                "resetRecyclerViewHoriontalPadding",
                UIConfigMonitor.getWindowType().name
            )
            // Only large windows get 16dp side padding; other sizes get zero. Top and bottom
            // padding are kept, and other host activities are left untouched.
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
        // The old value must be read before clearing, so only the first call after the flag is set
        // returns true.
        isRootPage = false
        return oldFlag
    }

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
                // Child display with status other than 2 passes false to s. At a root path it
                // passes true only outside child display. Any other path always passes true.
                if (isChildDisplay && deviceStatus != 2) {
                    actionBar.s(false)
                } else if (isRootPath) {
                    actionBar.s(!isChildDisplay)
                } else {
                    actionBar.s(true)
                }
                actionBar.t(vo.g_2.coui_back_arrow)
            }
        }
    }

    private fun updateEditMenuIcon(toolbar: COUIToolbar, isChildDisplay: Boolean) {
        val editItem = toolbar.menu.findItem(R.id.actionbar_edit)
        editItem?.apply {
            if (isChildDisplay) {
                setIcon(com.velvatra.common.R.drawable.color_tool_menu_ic_edit)
                // In child display the edit item always sits in the bar with its icon. Otherwise
                // the icon is cleared and the item never shows as an action button.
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

    private fun handleDownloadMenu(
        activity: ComponentActivity,
        item: MenuItem,
        list: ArrayList<*>?
    ): Boolean {
        // A null or empty list returns false before the id check, so the download item is not
        // consumed.
        if (list.isNullOrEmpty()) return false
        return if (item.itemId == com.velvatra.common.R.id.navigation_download) {
            // toList hands over a read-only List rather than the ArrayList itself.
            downloadCloudFiles(activity, list.toList(), false)
            return true
        } else {
            false
        }
    }

    private fun hideEmptyView() {
        LogUtils.d("CategoryRemoteFileFragment", "hideEmptyView")
        emptyController.hideEmptyView()
        sortEntryView?.visibility = View.VISIBLE
        pathBar?.visibility = View.VISIBLE
        // This undoes showDeviceConnectable, which hides the sort entry, path bar and list.
        getFragmentRecyclerView()?.visibility = View.VISIBLE
    }

    fun hideConnectLayout() {
        accountInputContainer?.visibility = View.GONE
        hideProgressView()
        // Closing the connect layout always re-enables the connect button.
        connectButton?.isEnabled = true
    }

    override fun createActionModeCallback(
        recentOperateBridge: FileOperateManager.FileOperate
    ): FileOperateManager.DragSelectionModeCallback? {
        // The parameter is ignored. With no controller this returns null.
        return fileOperateController?.currentListener
    }

    fun hidePreviewAction() {
        filePreviewHelper?.let { helper ->
            if (helper.isEditing()) {
                helper.clearSelection()
            }
            val toolbar = getToolbar()
            val previewAction = toolbar?.menu?.findItem(com.velvatra.common.R.id.actionbar_preview)
            previewAction?.isVisible = false
        }
    }

    fun bindInputViews() {
        accountInputView?.let { view ->
            (view.findViewById<View>(hp.c_2.single_card) as? COUIInputListSelectedItemLayout)?.apply {
                setPositionInGroup(1)
                setBackgroundColor(b4.a_2.a(MyApplication.getAppContext(), vo.c_2.couiColorContainer4))
            }
            view.getEditText()?.apply {
                // The account field is display-only: no focus and no cursor.
                setFocusable(false)
                setFocusableInTouchMode(false)
                setCursorVisible(false)
                setTextColor(getStatusCode())
                setHintTextColor(getDefaultTextColor())
            }
        }
        passwordInputView?.let { view ->
            (view.findViewById<View>(hp.c_2.single_card) as? COUIInputListSelectedItemLayout)?.apply {
                // connectView keeps the password card, whose click goes to onRefreshClick.
                connectView = this
                setPositionInGroup(3)
                setBackgroundColor(b4.a_2.a(MyApplication.getAppContext(), vo.c_2.couiColorContainer4))
                setOnClickListener { clickedView ->
                    onRefreshClick(this@CategoryRemoteFileFragment, clickedView)
                }
            }
            view.getEditText()?.apply {
                // The password variation masks the text, so the placeholder shows as dots.
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                isFocusable = false
                isFocusableInTouchMode = false
                // 禁止点击交互
                isClickable = false
                isLongClickable = false
                isCursorVisible = false
                // The edit text is disabled and not clickable, so taps land on the card's listener
                // instead.
                isEnabled = false
                setTextColor(getDragSelectionCount())
                setHintTextColor(getDefaultTextColor())
            }
        }
        val formattedString = getFormattedDeviceCode()
        accountInputView?.getEditText()?.setText(formattedString)
        // The placeholder is shown only while the connect button is not disabled; otherwise the
        // field is left empty.
        if (!connectButtonDisabled) {
            passwordInputView?.getEditText()?.setText("********")
        } else {
            passwordInputView?.getEditText()?.setText("")
        }
        // Status 3 switches to the connecting view once the fields are filled.
        if (deviceStatus == 3) {
            showConnecting()
        }
    }

    /**
     * 显示可连接状态
     */
    fun showDeviceConnectable() {
        LogUtils.d("CategoryRemoteFileFragment", "showDeviceConnectable")
        // The download record is cleared every time the device shows as connectable.
        DownloadViewModel.clearDownloadRecord()
        updateConnectGuide(true)
        pageToolbar?.title = deviceName
        val connectedDevices = MyApplication.getAppContext().resources.getString(
            com.velvatra.common.R.string.device_connected_tips,
            deviceName
        )
        deviceIcon?.setImageResource(R.drawable.ic_remote_device_connectable)
        connectStatusView?.setText(com.velvatra.common.R.string.device_can_be_connected)
        descriptionText?.text = connectedDevices
        // When connecting is supported, the link is hidden. Otherwise only its text and click
        // handler are set; its visibility is not changed here.
        if (isConnectSupported()) {
            connectNowView?.visibility = View.GONE
        } else {
            connectNowView?.setText(com.velvatra.common.R.string.connect_now)
            connectNowView?.setOnClickListener { view -> onDeviceConnectableClick(this, view) }
        }
        sortEntryView?.visibility = View.GONE
        pathBar?.visibility = View.GONE
        // INVISIBLE keeps the list's layout space, while the sort entry and path bar are removed
        // with GONE.
        getFragmentRecyclerView()?.visibility = View.INVISIBLE
    }

    override fun setPreviewCallbacks(operate: FilePreviewCallbacks) {
        filePreviewHelper = operate
    }

}
