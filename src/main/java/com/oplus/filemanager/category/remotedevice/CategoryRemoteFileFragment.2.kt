package com.oplus.filemanager.category.remotedevice

import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.ActionMenuItem
import androidx.recyclerview.widget.FileGridLayoutManager
import com.coui.appcompat.button.COUIButton
import com.coui.appcompat.edittext.COUICardSingleInputView
import com.coui.appcompat.edittext.COUIInputView
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.R
import com.velvatra.common.controller.LoadingController
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.filepreview.FilePreviewCallbacks
import com.velvatra.common.filepreview.FilePreviewView
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.fileoperate.NormalFileOperateController
import com.oplus.dropdrag.SelectionTracker
import com.oplus.filemanager.category.remotedevice.adapter.RemoteFileAdapter
import app.filelist.FileItem2
import app.filelist.RecyclerSelectionFragment2
import app.callback.BackPressHandler
import app.callback.FileOperationCallback
import app.callback.SelectionCountProvider
import app.helper.RecyclerAnimationController
import dialog.AlertDialogBuilder
import remoteapi.DeviceManager
import remoteapi.DeviceStatusListener
import navigationview.NavigationViewListener
import navigation.NavigationInterface
import remote.device.RemoteDeviceManager
import remoteui.FileOpener
import theme.LabelColorTokens
import kotlin.jvm.internal.Ref

class CategoryRemoteFileFragment : RecyclerSelectionFragment2<CategoryRemoteFileViewModel>(),
    BackPressHandler,
    NavigationViewListener.ItemSelectedListener,
    FilePreviewView,
    SelectionCountProvider,
    FileOperationCallback {

    private var contentView: View? = null
    private var connectNowView: TextView? = null
    private var connectButton: COUIButton? = null
    private var emptyContainer: FrameLayout? = null
    private var accountInputView: COUICardSingleInputView? = null
    private var passwordInputView: COUICardSingleInputView? = null
    private var connectView: View? = null
    private var deviceInfo: AlertDialogBuilder? = null
    private var alertDialog: AlertDialog? = null
    private var fileOperateController: NormalFileOperateController? = null
    private var loadingController: LoadingController? = null
    private var connectionManager: DeviceStatusListener? = null

    /**
     * The all-devices-connected check runs first, so tip 2 wins over both the connect path and tip
     * 1. Connecting only starts when no connected device is found.
     */
    private val connectButtonListener = View.OnClickListener {
        val remoteDevice = Injector.injectFactory<DeviceManager>()?.getConnectedDevice()
        var password: String = ""
        // The typed password is only used once a password has been confirmed. Otherwise an empty
        // string is passed to connectDevice.
        if (this.isEditing) {
            password = this.passwordInputView?.editText?.text?.toString() ?: ""
        }
        if (RemoteDeviceManager.isAllDevicesConnected()) {
            dataSyncHelper?.showTipDialog(2)
            return@OnClickListener
        }
        if (remoteDevice == null) {
            launchStatusTask(3)
            connectDevice(password)
        } else {
            dataSyncHelper?.showTipDialog(1)
        }
    }

    private var cardHelper: RecyclerAnimationController? = null
    private var dataSyncHelper: FileOpener? = null
    private var currentPath: String? = null
    private var adapter: RemoteFileAdapter? = null
    private var filePreviewHelper: FilePreviewCallbacks? = null
    private var layoutManager: FileGridLayoutManager? = null
    private var windowInsetsListener: View.OnApplyWindowInsetsListener? = null
    private var deviceId: String? = null
    private var isRootPage: Boolean = false
    private var isEditing: Boolean = false

    private fun onEmptyRetryClick(view: View) {
        fragmentViewModel?.reloadFiles(baseActivity, deviceId)
        mFileEmptyController.hideEmptyView()
    }

    private fun observeViewModel() {
        val fragmentViewModel = getFragmentViewModel() ?: return
        // The observers below use this fragment as lifecycle owner, so nothing is registered until
        // the fragment is added.
        if (!this.isAdded) {
            return
        }
        fragmentViewModel.getRemoteDeviceStatus().getStatusLiveData().observe(this) {
            checkConnectStatus()
        }
        fragmentViewModel.getSelectionStateLive().observe(this) { uiModel ->
            updateEmptyContainerHeight(uiModel.fileList.isEmpty())
        }
        fragmentViewModel.getPositionModel().observe(this) { positionModel ->
            getFragmentRecyclerView()?.post { restoreScrollPosition(positionModel, fragmentViewModel) }
        }
        startScanModeObserver()
        startLoadingObserver()
        fragmentViewModel.getErrorState()?.observe(this) { errorCode ->
            showErrorState(errorCode)
        }
        observePositionModel()
        registerRemoteDeviceStatusListener()
    }

    private fun isFileSelected(list: List<FileItem2>): Boolean {
        fileOperateController?.setPreviewShowing(this.isFilePreviewShowing())
        return filePreviewHelper?.onFilesSelected(list) ?: false
    }

    private fun isFilePreviewShowing(): Boolean {
        return filePreviewHelper?.isEditing() ?: false
    }

    private fun onPasswordConfirm(view: View) {
        val inputView: COUIInputView? = this.alertDialog?.findViewById<COUIInputView>(R.id.input_first)
        val text = inputView?.editText?.text
        text?.let {
            // A password shorter than eight characters is rejected in place
            if (it.length < 8) {
                inputView?.J(this.getString(R.string.credentials_password_too_short))
            } else {
                // The confirmed password is copied into the card input and isEditing is set. The
                // connect button then reads this value instead of an empty one.
                this.passwordInputView?.editText?.setText(it.toString())
                this.isEditing = true
                this.saveEmptyPasswordStatus(false)
                this.alertDialog?.dismiss()
            }
        } ?: this.alertDialog?.dismiss()
    }

    private fun onCancelDialogClick(dialogInterface: DialogInterface, which: Int) {
        this.showPasswordDialog(true)
    }

    private fun onRetryDialogClick(dialogInterface: DialogInterface, which: Int) {
        this.showPasswordDialog(true)
    }

    private fun onSkipDialogClick(dialogInterface: DialogInterface, which: Int) {
        this.showPasswordDialog(true)
    }

    private fun startScanModeObserver() {
        isRootPage = true
        this.fragmentViewModel?.let { viewModel ->
            viewModel.getScanModeState()?.observe(this) { scanMode ->
                val toolbarRef: COUIToolbar = getToolbarRef() ?: return@observe

                // When this flag is set, the view type switches at once without the layout
                // animation.
                val needSkipAnimation = consumePendingFlagFor()
                FileManagerLog.debugWithTag(
                    TAG,
                    "startScanModeObserver scanMode $scanMode, needSkipAnimation $needSkipAnimation"
                )

                if (needSkipAnimation) {
                    onViewTypeChanged(scanMode)
                } else {
                    val rv = getFileRecyclerView()
                    if (rv != null) {
                        // Touch is disabled and any fling is stopped so the list does not move
                        // during the animation. The end callback turns touch back on.
                        rv.setMTouchable(false)
                        rv.stopScroll()
                    }

                    cardHelper?.startLayoutAnimation(
                        { onViewTypeChanged(scanMode) },
                        { getFileRecyclerView()?.setMTouchable(true) }
                    )
                }

                // Update the toolbar after the scan mode switch
                runOnUiDelayed { updateToolbarState(toolbarRef, needSkipAnimation) }
            }
        }
    }

    private fun startLoadingObserver() {
        val fragmentActivity = activity
        if (fragmentActivity != null) {
            with(LoadingController(fragmentActivity, this)) {
                val vmScanState = fragmentViewModel?.getDataLoadState()
                observeLiveData(vmScanState, emptyContainer) {
                    var result: Boolean = true
                    val mode = getPageMode()
                    // Only in page mode 2 does the result depend on load status: true while a
                    // status exists and is unfinished. Every other mode returns true.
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

            // The loading view only appears if loading takes longer than 500 ms.
            loadingController?.setDelay(DELAY_MILLIS)
            loadingController?.setShowAnimation(true)
            loadingController?.setAnimateDismiss(true)
            loadingController?.setAccessibilityEnabled(false)
            loadingController?.let {
                mFolderTransformAnimator.setSkipChecker(it)
            }
        }
    }

    private fun performMenuAction(actionItemId: Int) {
        val activity = baseActivity ?: return
        // This wraps the id in a synthetic menu item so programmatic actions go through the same
        // onMenuItemSelected path as real menu taps.
        val actionMenuItem: ActionMenuItem = ActionMenuItem(activity, 0, actionItemId, 0, 0, "")
        onMenuItemSelected(actionMenuItem)
    }

    private fun clickDir(file: FileItem2) {
        getFragmentRecyclerView()?.let { recyclerView ->
            val paddingTop = recyclerView.paddingTop
            val firstVisiblePosition = layoutManager?.findFirstVisibleItemPosition() ?: 0
            // The offset is measured from the top padding. For example, paddingTop 24 and a first
            // visible top of -40 give an offset of -64. With no visible view, the top falls back
            // to paddingTop, giving offset 0.
            val firstVisibleTop = layoutManager?.findViewByPosition(firstVisiblePosition)?.top ?: paddingTop
            fragmentViewModel?.onDirClick(baseActivity, file, firstVisiblePosition, firstVisibleTop - paddingTop)
        }
    }

    private fun showPasswordDialog() {
        // The empty-password status is set here. onPasswordConfirm clears it once a valid password
        // is entered.
        saveEmptyPasswordStatus(true)
        dataSyncHelper?.showPasswordErrorDialog { dialog, which -> onSkipDialogClick(dialog, which) }
    }

    private fun showConfirmDialog() {
        dataSyncHelper?.showAccountErrorDialog { dialog, which -> onCancelDialogClick(dialog, which) }
    }

    private fun restoreScrollPosition(
        positionModel: CategoryRemoteFileViewModel.PositionModel,
        viewModule: CategoryRemoteFileViewModel
    ) {
        layoutManager?.scrollToPositionWithOffset(positionModel.position, positionModel.offset)
        // The model is reset in place to 0/0 and the restore flag is cleared, so later
        // observations do not scroll back again.
        viewModule.getPositionModel().value?.position = 0
        viewModule.getPositionModel().value?.offset = 0
        viewModule.setNeedRestorePosition(false)
    }

    private fun handleDragStart(view: View, result: Ref.BooleanRef) {
        // A missing list yields position 0. An unattached view yields -1, which aborts the drag.
        val position = getFragmentRecyclerView()?.getChildAdapterPosition(view) ?: 0
        if (position == -1) {
            FileManagerLog.errorWithTag(TAG, "onDragStart position is -1")
            // result is only written on failure. On success the caller's value is left unchanged.
            result.element = false
            return
        }
        val currentItem = fragmentViewModel?.getSelectionStateLive()?.value?.fileList?.get(position)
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
        // The drag icon is taken from the view id that matches the current layout type.
        val drawable: Drawable = if (dragImageType == SelectionTracker.LAYOUT_TYPE.LIST) {
            view.findViewById<ImageView>(R.id.file_list_item_icon).drawable
        } else {
            view.findViewById<ImageView>(R.id.file_grid_item_icon).drawable
        }
        val dragViews = mutableListOf<View>()
        for (item in dragFileList) {
            // Only selected items whose view holders are currently attached contribute views to
            // the drag animation. Off-screen selections are skipped.
            val fileList = fragmentViewModel?.getSelectionStateLive()?.value?.fileList ?: continue
            val dragPosition = fileList.indexOf(item)
            if (dragPosition in fileList.indices) {
                val viewHolder = getFragmentRecyclerView()?.findViewHolderForAdapterPosition(dragPosition)
                if (viewHolder != null) {
                    dragViews.add(viewHolder.itemView)
                }
            }
        }
        // The dragged files are registered before the drag layout and scanner are built.
        DragUtils.setFileBeans(dragFileList)
        (baseActivity as? NavigationInterface)?.let { nav -> fragmentViewModel?.updateNavigation(nav) }
        val arrangedBuilder = RemoteDragListener(localContext, view, currentItem, drawable, getDropTagId(), dragImageType)
            .buildAnimationLayout(dragViews)
        // The last argument is true only for the grid layout.
        val iconHelper = RemoteFileDragScanner(localContext, arrangedBuilder, dragImageType, dragImageType == SelectionTracker.LAYOUT_TYPE.GRID)
        setDragDropScanner(iconHelper)
        val dragScanner = getDragDropScanner()
        // The scanner only runs when addData accepts the list.
        if (dragScanner != null && dragScanner.addData(dragFileList)) {
            dragScanner.execute()
        }
        FileManagerLog.debugWithTag(TAG, "onDragStart end")
    }

    private fun setupToolbar(toolbar: COUIToolbar) {
        updateEditToolbarMenu(toolbar)
        updateEditToolbarState(toolbar)
    }

    private fun setupToolbarMenu(toolbar: COUIToolbar) {
        updateToolbarMenu(toolbar)
        updateToolbarState(toolbar)
    }

    companion object {
        private const val DELAY_MILLIS = 500L

        private const val TAG: String = "CategoryRemoteFileFragment"
    }
}
