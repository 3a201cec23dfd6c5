package com.oplus.filemanager.category.remotedevice

import android.content.Context
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.FileGridLayoutManager
import base.RecyclerSelectionFragment
import base.RemoteFileBean
import app.callback.BackPressHandler
import app.callback.FileOperationCallback
import app.callback.SelectionCountProvider
import com.coui.appcompat.button.COUIButton
import com.coui.appcompat.edittext.COUICardSingleInputView
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.MyApplication
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.dragselection.MacDragUtil
import com.velvatra.common.filepreview.FilePreviewCallbacks
import com.velvatra.common.filepreview.FilePreviewView
import com.velvatra.common.sort.SortEntryView
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.view.BrowserPathBar
import com.oplus.dropdrag.recycleview.ItemDetailsLookup
import com.oplus.filemanager.category.remotedevice.adapter.RemoteFileAdapter
import dialog.AlertDialogBuilder
import navigationview.NavigationViewListener
import opener.FileOpener
import preference.PreferencesUtils
import remote.device.RemoteDeviceManager
import search.GlobalSearchController
import app.toolbar.ToolbarLayoutListener
import app.sidenav.animation.SideNavGridController
import sort.SortChangeListener
import sort.SortRecordModeFactory

class CategoryRemoteFileFragment : RecyclerSelectionFragment<CategoryRemoteFileViewModel>(),FilePreviewView,SelectionCountProvider,BackPressHandler,NavigationViewListener.ItemSelectedListener,
    FileOperationCallback{

    companion object {
        private const val TAG = "CategoryRemoteFileFragment"
    }

    private var deviceId: String? = null
    private var deviceName: String? = null
    private var deviceStatus: Int = 0

    private var fromDetail = false
    private var connectMode = 1
    private var hasShowEmpty = false

    private var isConnectButtonDisabled = false
    private var isEmptyPasswd = false

    private var accountInputView: COUICardSingleInputView? = null
    private var isChildDisplay = false
    private var needLoadData = false
    private var currentPath: String? = null
    private var toolbar: COUIToolbar? = null
    private var adapter: RemoteFileAdapter? = null
    private var layoutManager: FileGridLayoutManager? = null
    private var title: String? = null
    private var deviceInfo: AlertDialogBuilder? = null
    private var pathBar: BrowserPathBar? = null
    private var drawerController: SideNavGridController? = null
    private var sortEntryView: SortEntryView? = null

    private var dataSyncHelper: FileOpener? =null

    private var filePreviewHelper: FilePreviewCallbacks? = null

    private val clickListener: View.OnClickListener = View.OnClickListener { v ->
        if (CommonUtils.isRepeatClick(500)) {
            return@OnClickListener
        }

        when (v.id) {
            R.id.connect_button -> {
                if (CommonUtils.isRepeatClick(2000)) {
                    return@OnClickListener
                }

                // A missing or non-Int tag falls through to the connect branch.
                when (v.tag as? Int) {
                    RemoteDeviceManager.DISCONNECT_CODE -> {
                        disConnect()
                    }

                    RemoteDeviceManager.ALREADY_CONNECT_CODE -> {
                        backToRoot()
                    }

                    else -> {
                        val password: String = accountInputView?.getEditText()?.text.toString()

                        FileManagerLog.debugWithTag(MyApplication.TAG, "onCreateView connect $isConnectButtonDisabled")

                        // The disabled flag is checked only after the password has been read. A
                        // disabled button consumes the click without calling connect.
                        if (isConnectButtonDisabled) {
                            return@OnClickListener
                        }

                        connect(password)
                    }
                }
            }
        }
    }

    private var connectStatusView: TextView? = null
    private var connectButton: COUIButton? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val activity = activity
        if (activity != null) {
            setActivityRef(activity as BaseVMActivity)
            // With no arguments the method returns here, leaving every field at its default and
            // the adapter null.
            val args = this.arguments ?: return

            this.currentPath = args.getString("CurrentDir")
            this.needLoadData = args.getBoolean("loaddata", false)

            this.isChildDisplay = args.getBoolean("childdisplay", false)

            this.deviceId = args.getString("P_REMOTE_DEVICE_ID", "")

            // An empty or missing id in the arguments falls back to the device currently held by
            // RemoteDeviceManager. That may also be null.
            if (this.deviceId.isNullOrEmpty()) {
                this.deviceId = RemoteDeviceManager.getCurrentDeviceInfo()?.deviceId
            }

            this.deviceName = args.getString("P_REMOTE_DEVICE_NAME", "")
            if (this.deviceName.isNullOrEmpty()) {
                this.deviceName = RemoteDeviceManager.getCurrentDeviceInfo()?.deviceName
            }

            val deviceStatus = args.getInt("P_REMOTE_DEVICE_STATUS", 0)
            this.deviceStatus = deviceStatus

            this.adapter = RemoteFileAdapter(activity, lifecycle).apply { setHasStableIds(true) }

            this.fromDetail = args.getBoolean("fromDetail")

            // The title is taken from the device name only when the status is not 2. With status 2
            // it stays null.
            if (deviceStatus != 2) {

                this.title = this.deviceName
            }

            // A missing key gives 2 here, not the field's initial 1.
            this.connectMode = args.getInt("P_REMOTE_DEVICE_SAME_ACCOUNT", 2)
            // The empty-password flag is stored per device id, so each device keeps its own value,
            // read with false as the default.
            val emptyPasswd = buildEmptyPassedStatusKey(this.deviceId)
            val preferencesManager = PreferencesUtils
            preferencesManager.init(context)
            val isEmptyPasswd = preferencesManager.getSharedPreferences().getBoolean(emptyPasswd, false)

            this.isEmptyPasswd = isEmptyPasswd

            FileManagerLog.debugWithTag(
                TAG,
                "onAttach mCurrentPath $currentPath, mNeedLoadData $needLoadData, isChildDisplay $isChildDisplay, deviceId $deviceId, isFromDetail $fromDetail, deviceStatus $deviceStatus, deviceIsSameAccount=$connectMode isEmptyPasswd=$isEmptyPasswd"
            )
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The menu is inflated only for status 2. For any other status the fragment adds no items.
        if (deviceStatus != 2) {
            return
        }

        inflater.inflate(R.menu.remote_file_menu, menu)

        this.toolbar?.let { otoolbar ->
            updateToolbarMenu(otoolbar)
            updateSettingMenuVisibility(otoolbar, !isChildDisplay)
            handleMultiWindowModeChanged(otoolbar, isChildDisplay)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Listeners are cleared so the path bar and root view no longer hold callbacks into this
        // fragment.
        pathBar?.setPathClickListener(null)
        drawerController?.destroy()
        drawerController = null
        unregisterRemoteDeviceStatusListener()
        val view = getRootView()
        view?.setOnApplyWindowInsetsListener(null)
    }

    override fun onDestroyView() {
        FileManagerLog.info(TAG, "onDestroyView")

        // The view model is told before super.onDestroyView(), while viewLifecycleOwner is still
        // available.
        fragmentViewModel?.onViewDestroyed(viewLifecycleOwner, MyApplication.getAppContext())

        mFolderTransformAnimator.release()
        dataSyncHelper?.cancel()
        super.onDestroyView()
    }

    override fun onDragStart(event: MotionEvent): Boolean {

        // This flag is set before the early returns below. It is cleared only inside the posted
        // block, after DragParams has read it.
        MacDragUtil.DragState.mIsDraggingFromMac = true

        val dragUtils = DragUtils
        FileManagerLog.debugWithTag(TAG, "onDragStart dragging:${dragUtils.isDragging()}")
        // A drag already in progress is left alone and the event is not intercepted.
        if (dragUtils.isDragging()) {
            return false
        }

        dragDropScanner?.cancel(true)

        // 对拖拽事件进行拦截，记录当前拖拽手指的项
        val view = fragmentRecyclerView ?: return false
        // If no item lies under the touch point, no drag starts and the event passes through.
        val child = view.findChildViewUnder(event.x, event.y) ?: return false
        var isIntercept = true // 拖拽是否拦截事件

        // The posted block runs after this method has returned. The value returned below is
        // therefore always true once a child was found, and the reassignments inside the block
        // affect only that block.
        fragmentRecyclerView?.post {
            // The view may be detached by the time the post runs. Without a window token the drag
            // cannot be started, so it is skipped and logged.
            if (getRootView()?.windowToken == null) {
                val ex = RemoteViewException(TAG, "has not windowToken")
                FileManagerLog.d(ex)
                return@post
            }

            isIntercept = viewModelField?.onDragStart(isIntercept, child) ?: true

            // The view model may have dismissed the drag view during onDragStart. In that case no
            // action mode or drag is started.
            if (viewModelField?.dragViewHasDismiss == true) {
                return@post
            }
            context ?: return@post

            startActionModeForFragment()
            DragUtils.setOriginPosition(pointerId = -1, x = 0f, y = 0f)
            dragItemDecoration?.setNailedItemPos(-100000)
            // 开启拖拽
            val dragParams = DragParams.Builder(view)
                .setContext(requireContext())
                .setSelectMode(false)
                .setDragView(child)
                .setFlags(View.DRAG_FLAG_GLOBAL_URI_READ)
                .setRequestDragView(false)
                .setCanScrollSelect(false)
                .setIsFromMac(MacDragUtil.DragState.mIsDraggingFromMac)
                .builder()
            MacDragUtil.DragState.mIsDraggingFromMac = false

            viewModelField?.onMultiDragStart(dragParams)
            isIntercept = viewModelField?.onMultiDragEventInterceptHappen(dragParams) ?: true
        }
        return isIntercept
    }

    override fun onItemClick(item: ItemDetailsLookup.ItemDetails<Int>, e: MotionEvent): Boolean {
        val viewModel = fragmentViewModel
        val stateEvent = viewModel?.uiState?.value ?: return true
        val mode = stateEvent.stateModel.listModel.value
        // Clicks act only in list mode 1. Mode 2 is the one the edit action sets. Ignored clicks
        // still return true, so the event is consumed.
        if (mode != 1 || CommonUtils.isRepeatClick(101)) {
            return true
        }

        val key = item.getSelectionKey()
        // A key with no entry in keyMap, such as a stale selection key, is ignored.
        val cloudFile = stateEvent.keyMap[key]

        FileManagerLog.debugWithTag(TAG, "onItemClick baseFile=$cloudFile")

        if (cloudFile == null) {
            return true
        }

        if (cloudFile.isDir()) {
            val recyclerView = fragmentRecyclerView ?: return true
            val oriPaddingTop = recyclerView.paddingTop
            // The first visible position and its offset are passed along so the scroll place can
            // be restored later. For example, paddingTop 24 with the first view's top at 100 gives
            // 76. With no layout manager or no view, the offset is 24 - 24 = 0.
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
        // Files that cannot be previewed with the current options are downloaded through the
        // activity. Previewable files get no action here.
        if (!canPreviewFile(cloudFile, options)) {
            val act = activity
            if (act != null) {
                downloadCloudFiles(act, arrayListOf(cloudFile as RemoteFileBean), true)
            }
        }
        return true
    }

    override fun onMenuItemSelected(item: MenuItem): Boolean {
        // Returning false on a repeat click reports the item as not handled.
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
                fragmentViewModel?.currentPathModel?.value?.currentPath
            )
            OptimizeStatisticsUtil.clickSearch("phone_storage")
            StatisticsUtils.clickStatistics(activity, "", "search", "remote_file_list")
        } else if (item.itemId == R.id.actionbar_edit) {
            if (!isPermissionGranted()) {
                baseActivity?.checkStoragePermission()
                return true
            }

            val currentState = fragmentViewModel?.loadState?.value
            if (currentState != null) {
                // Load state 0 means loading is still in progress. Selection mode is not entered
                // until it finishes.
                val isLoading = currentState == 0
                if (isLoading) {
                    FileManagerLog.debugWithTag(TAG, "onMenuItemSelected actionbar_edit mFileLoadState = STATE_START")
                    return true
                }
            }
            StatisticsUtils.statisticsEvent(activity, "file_browser_edit")
            OptimizeStatisticsUtil.clickEdit("phone_storage")
            fragmentViewModel?.setSelectionMode(2)
        } else if (item.itemId == R.id.navigation_sort) {
            val isLoading = fragmentViewModel?.loadState?.value == 0
            // Sorting is blocked only while loading with nothing shown. If items are already
            // listed, the popup opens even during a load.
            if (isLoading && (adapter == null || adapter!!.itemCount == 0)) {
                FileManagerLog.debugWithTag(TAG, "onMenuItemSelected navigation_sort mFileLoadState = STATE_START")
                return true
            }
            val activity = baseActivity
            if (activity != null) {
                StatisticsUtils.statisticsEvent(activity, "sequence_action")
                OptimizeStatisticsUtil.clickSort("phone_storage")

                val dir = view?.findViewById<View>(com.velvatra.common.R.id.sort_entry_anchor)

                sortPopupController.showSortPopUp(
                    activity,
                    0,
                    dir,
                    SortRecordModeFactory.getRecordMode(),
                    object : SortChangeListener {
                        override fun onSortChanged(isApply: Boolean, sortType: Int, order: Boolean) {
                            // Cancelling the popup leaves the sort order untouched. Only an
                            // applied change reloads.
                            if (isApply) {
                                sortEntryView?.setSortOrder(sortType, order)
                                fragmentViewModel?.sortReload()
                            }
                        }
                        override fun onDismiss() {
                            sortEntryView?.resetArrow()
                        }
                    })

            }
        } else if (item.itemId == R.id.actionbar_scan_mode) {
            fragmentViewModel?.clickScanModeItem(baseActivity)
        } else if (item.itemId == R.id.action_setting) {
            StatisticsUtils.statisticsEvent(activity, "file_browser_setting")
            OptimizeStatisticsUtil.clickSetting("phone_storage")
            val settingApi = Injector.injectFactory<ToolbarLayoutListener>()
            settingApi?.onActivityDetached(activity)
            StatisticsUtils.clickStatistics(activity, "", "setting", "remote_file_list")
        } else if (item.itemId == com.velvatra.common.R.id.action_select_all) {
            fragmentViewModel?.selectAll()
        } else if (item.itemId == com.velvatra.common.R.id.action_select_cancel) {
            // Cancel returns to mode 1 only from mode 2. In any other mode it does nothing.
            if (fragmentViewModel?.currentStateModel?.listModel?.value == 2) {
                fragmentViewModel?.setSelectionMode(1)
            }
        } else {
            return false
        }
        return true
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        if (CommonUtils.isRepeatClick(101)) {
            return false
        }
        val activity = activity
        if (activity != null) {
            // The selected files may be null. handleDownloadMenu receives them as they are.
            return handleDownloadMenu(activity, item, viewModelField?.getSelectedFiles())
        }

        return false

    }

    override fun onPause() {
        super.onPause()
        // The flag is cleared on every pause, so the empty-state check below runs again on each
        // resume.
        hasShowEmpty = false
    }

    override fun onResume() {
        super.onResume()
        FileManagerLog.debugWithTag(TAG, "onResume hasShowEmpty:$hasShowEmpty")
        if (hasShowEmpty) return

        val fileList = fragmentViewModel?.uiState?.value?.fileList
        // A null list means nothing has loaded yet, so the empty view is shown only for a loaded,
        // empty list on a device with status 2.
        if (fileList != null && fileList.isEmpty() && deviceStatus == 2) {
            FileManagerLog.debugWithTag(TAG, "showEmptyView onResume")
            showEmptyView()
        }

        sortEntryView?.setDefaultOrder(SortRecordModeFactory.getRecordMode())
    }


}
