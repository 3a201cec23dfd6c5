package com.oplus.filemanager.category.remotedevice

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import com.coui.appcompat.button.COUIButton
import com.coui.appcompat.edittext.COUIInputView
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.R as CommonR
import com.velvatra.common.dragselection.SelectionDelegateAdapter
import com.velvatra.common.filepreview.FilePreviewCallbacks
import com.velvatra.common.filepreview.FilePreviewView
import com.velvatra.common.sort.SortEntryView
import com.velvatra.common.utils.DragScrollHelper
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.KoinLazyAccessor
import com.velvatra.common.utils.PCConnectAction
import com.velvatra.common.view.BrowserPathBar
import com.velvatra.common.view.FileManagerRecyclerView
import com.velvatra.common.view.fastscrolll.RecyclerViewFastScroller
import com.velvatra.fileoperate.NormalFileOperateController
import com.oplus.dropdrag.RecycleSelectionBuilder
import com.oplus.dropdrag.SelectionTracker
import com.oplus.dropdrag.base.DefaultDetailsLookup
import com.oplus.dropdrag.base.DefaultKeyProvider
import d4.AlertDialogBuilder
import dg.DeviceManager
import app.filelist.BaseFileBean
import app.filelist.BaseVMFragment
import app.filelist.FragmentUtils
import app.filelist.RemoteFileBean
import app.callback.BackPressHandler
import app.callback.FileOperationCallback
import app.callback.SelectionCountProvider
import sort.SortModeUtils
import navigationview.NavigationViewListener
import app.activity.ActivityCallbacks
import app.helper.RecyclerAnimationController
import java.io.File

class CategoryRemoteFileFragment : BaseVMFragment<CategoryRemoteFileViewModel>(),
    BackPressHandler,
    NavigationViewListener.ItemSelectedListener,
    FilePreviewView,
    SelectionCountProvider,
    FileOperationCallback {

    companion object

    private var connectStatusView: TextView? = null
    private var emptyContainer: FrameLayout? = null
    private var deviceInfo: AlertDialogBuilder? = null
    private var alertDialog: AlertDialog? = null
    private var contentView: View? = null
    private var fileOperateController: NormalFileOperateController? = null

    @JvmField
    protected var mDeviceId: String? = null
    private var mDeviceName: String? = null
    private var mDeviceStatus: Int = 1
    private var cardHelper: RecyclerAnimationController? = null
    private var dragHandler: DragScrollHelper? = null
    private var toolbar: COUIToolbar? = null
    private var sortEntryView: SortEntryView? = null
    private var filePreviewHelper: FilePreviewCallbacks? = null
    protected var pathBar: BrowserPathBar? = null
    private var deviceConnectGuideStub: ViewStub? = null

    fun connectDevice(password: String) {
        val deviceManager = KoinLazyAccessor.injectFactory<DeviceManager>()
        if (deviceManager != null) {
            val deviceId = mDeviceId
            deviceManager.connect(deviceId ?: "", password) { result: Int ->
                uiHandler.post {
                    when (result) {
                        14 -> {
                            finishConnecting()
                            // A result of 14 is not taken as success on its own: the device is
                            // checked again, and a retry dialog is offered if it is still not
                            // connected.
                            if (isDeviceConnected(targetDeviceId)) {
                                updateConnectState(1)
                                onConnectSuccess()
                                fileOpener?.dismiss()
                            } else {
                                fileOpener?.showRetryDialog(DialogInterface.OnClickListener { _, _ ->
                                    retryConnect(true)
                                })
                            }
                        }
                        15 -> {
                            finishConnecting()
                            FileManagerLog.d("CategoryRemoteFileFragment", "This computer has been connected to other devices")
                            fileOpener?.showConnectError(3)
                        }
                        16 -> {
                            finishConnecting()
                            FileManagerLog.w("CategoryRemoteFileFragment", "not support file")
                            // The not-supported and busy-device dialogs only appear while the
                            // fragment still has an activity; code 15 shows its error without this
                            // check.
                            if (FragmentUtils.getSafeActivity(this) != null) {
                                fileOpener?.showNotSupportDialog()
                            }
                        }
                        17 -> {
                            finishConnecting()
                            FileManagerLog.w("CategoryRemoteFileFragment", "The current device is connecting to other PC")
                            if (FragmentUtils.getSafeActivity(this) != null) {
                                fileOpener?.showConnectError(2)
                            }
                        }
                    }
                    // This runs after every result, including codes that no branch handles, so
                    // follow-up work happens whichever way the attempt ends.
                    afterConnectResult()
                }
            }
        }
    }

    fun updateEmptyContainerHeight(includePathBar: Boolean) {
        // Nothing is measured or resized while the fragment is detached.
        if (context == null) {
            return
        }
        val height: Int = getRootView()?.measuredHeight ?: 0
        val toolbarHeight: Int = toolbar?.measuredHeight ?: 0
        val pathBarHeight: Int = pathBar?.measuredHeight ?: 0
        val marginTop: Int = (pathBar?.layoutParams as LinearLayout.LayoutParams).topMargin
        FileManagerLog.d(
            "CategoryRemoteFileFragment",
            "updateEmptyContainerHeight rootViewHight $height, toolbarHeight $toolbarHeight, pathBarHeight $pathBarHeight, marginTop $marginTop, includePathBar: $includePathBar"
        )
        // For example, a root of 2000, a toolbar of 150, a path bar of 100 and a top margin of 20
        // give 1850 with the path bar included and 1730 without it.
        var height2: Int = height - toolbarHeight
        if (!includePathBar) {
            height2 -= pathBarHeight + marginTop
        }
        FileManagerLog.d("CategoryRemoteFileFragment", "updateEmptyContainerHeight result $height2")
        val layoutParams = emptyContainer?.layoutParams as? ConstraintLayout.LayoutParams
        layoutParams?.height = height2
        emptyContainer?.layoutParams = layoutParams
    }

    override fun onRename(newName: String, time: Long) {
    }

    fun connectDeviceOld() {
        val deviceManager = KoinLazyAccessor.injectFactory<DeviceManager>()
        val activity = getBaseVMActivity()
        if (activity != null && deviceManager != null) {
            deviceManager.connectByActivity(activity, mDeviceId ?: "")
        }
    }

    fun updateSideNavStatus(state: Int) {
        FileManagerLog.d("CategoryRemoteFileFragment", "update sideNav status=$state")
        val remoteModuleAdapter = KoinLazyAccessor.injectFactory<ActivityCallbacks>()
        val tag = mDeviceId
        if (tag != null) {
            val parent = getParentFragment()
            // The side navigation is updated only when there is a device id, which is used as the
            // tag, a parent fragment and an injected callback.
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
        // -1 is the positive button. It exists only after show(), so it is disabled and its
        // listener is attached here rather than on the builder. It is enabled again once text is
        // entered.
        val button = alertDialog?.getButton(-1)
        button?.isEnabled = false
        button?.setOnClickListener(getPositiveClickListener())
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
        // The error state is applied to the dialog that is already shown, after the text watcher
        // is in place.
        if (dialog != null && showError) {
            showErrorState(dialog)
        }
    }

    fun updateButtonWidth(button: COUIButton?) {
        if (button != null) {
            // getDimension returns a float, which toInt() truncates.
            button.layoutParams.width =
                button.context.resources.getDimension(CommonR.dimen.fragment_primary_button_witch).toInt()
            val layoutParams = button.layoutParams as ViewGroup.LayoutParams
            val params = layoutParams as? ViewGroup.MarginLayoutParams
            params?.marginStart = 0
            params?.marginEnd = 0
            // Reassigning the params makes the button lay out again with the new width and zeroed
            // margins.
            button.layoutParams = layoutParams
        }
    }

    override fun onFileOperated(operateType: Int, files: List<*>?) {
        val activity = getActivity()
        if (activity != null) {
            fileOperateController?.handleOperateResult(activity, operateType, files)
        }
        // Types 5 and 10 never trigger a reload. Type 12 during a refresh leaves the load state
        // unchanged but still reloads. The controller always handles the result first.
        if (operateType != 5 && operateType != 10) {
            if (!isRefreshing() || operateType != 12) {
                getFragmentViewModel()?.updateLoadState(1)
            }
            getFragmentViewModel()?.reload()
        }
    }

    override fun initSelectionTracker() {
        val fragmentRecyclerView = getFragmentRecyclerView()
        if (fragmentRecyclerView == null) {
            FileManagerLog.w("CategoryRemoteFileFragment", "initSelectionTracker error: mRecyclerView is null")
            return
        }
        fragmentRecyclerView.setMIsSupportDragSlide(true)
        // If building the tracker throws, the error is logged and the fragment carries on without
        // drag selection.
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
            recycleSelectionBuilder.withSelectionPredicates(getSelectionPredicate())
            // An extra touch listener is added only when PCConnectAction provides one.
            PCConnectAction.getItemTouchListener()?.let {
                recycleSelectionBuilder.withOnItemTouchListener(it)
            }
            val layoutManager = fragmentRecyclerView.layoutManager
            val layoutType = layoutManager?.let {
                // Only a grid with more than one span counts as a grid. A single-span
                // GridLayoutManager, or no layout manager at all, is treated as a list.
                if (it is GridLayoutManager && it.spanCount > 1) {
                    SelectionTracker.LAYOUT_TYPE.GRID
                } else {
                    SelectionTracker.LAYOUT_TYPE.LIST
                }
            } ?: SelectionTracker.LAYOUT_TYPE.LIST
            recycleSelectionBuilder.build()
        }.onFailure {
            FileManagerLog.w("CategoryRemoteFileFragment", "initSelectionTracker error: $it")
        }
    }

    override fun initView(view: View) {
        setRootView(view.findViewById<ViewGroup>(R.id.coordinator_layout))
        val filePreviewHelper1 = filePreviewHelper
        // The extra top padding is added only when there is no preview helper or it is not
        // embedded.
        if (filePreviewHelper1 == null || !filePreviewHelper1.isEmbedded()) {
            getRootView()?.let { rootView ->
                rootView.setPadding(
                    rootView.paddingLeft,
                    com.coui.appcompat.panel.m_2.l(getBaseVMActivity()),
                    rootView.paddingRight,
                    rootView.paddingBottom
                )
            }
        }
        pathBar = view.findViewById(R.id.path_bar)
        setFastScroller(view.findViewById<RecyclerViewFastScroller>(R.id.fastScroller))
        setFragmentRecyclerView(view.findViewById<FileManagerRecyclerView>(R.id.recycler_view))
        emptyContainer = view.findViewById(R.id.empty_container)
        val fragmentRecyclerView = getFragmentRecyclerView()
        // Stays null when the layout has no recycler view.
        cardHelper = if (fragmentRecyclerView != null) RecyclerAnimationController(fragmentRecyclerView) else null
        initToolbar()
        sortEntryView = view.findViewById(CommonR.id.sort_entry_view)
        sortEntryView?.setDefaultOrder(SortModeUtils.getDefaultOrder())
        sortEntryView?.setClickSortListener {
            showSortPopup(it)
        }
        deviceConnectGuideStub = view.findViewById(R.id.device_connect_guide)
        // Statuses 1 and 3 show the list, and 0 shows the connect guide. Any other value shows
        // neither. The default status of 1 shows the list.
        when (mDeviceStatus) {
            1, 3 -> {
                showFileList()
            }
            0 -> {
                showConnectGuide()
            }
        }
        dragHandler = DragScrollHelper(getRecyclerView())
        initListener()
    }

    override fun onFileCreated(path: String) {
        // The new item is opened only when it was created directly inside the folder on display. A
        // path without a parent yields null and does not match.
        val parent = File(path).parent
        val currentPath = getFragmentViewModel()?.getPathState()?.value?.getPath()
        if (parent == currentPath) {
            val file: BaseFileBean = RemoteFileBean()
            file.setPath(path)
            file.setType(2)
            file.setDirectory(true)
            openNewFile(file)
        }
    }

    override fun restoreState(bundle: Bundle?) {
        // The given bundle replaces the arguments completely, even when it is null.
        setArguments(bundle)
    }
}
