package com.oplus.filemanager.category.remotedevice

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.FileGridLayoutManager
import androidx.recyclerview.widget.GridLayoutManager
import app.sidenav.animation.SlideItemAnimator
import app.callback.BackPressHandler
import app.callback.FileOperationCallback
import app.callback.SelectionCountProvider
import com.coui.appcompat.button.COUIButton
import com.coui.appcompat.edittext.COUICardSingleInputView
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.controller.FileEmptyController
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.filepreview.FilePreviewView
import com.velvatra.common.sort.SortEntryView
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.KoinLazyAccessor
import com.velvatra.common.utils.NavigationModeUtils
import com.velvatra.common.utils.ViewUtils
import com.velvatra.common.view.BrowserPathBar
import com.velvatra.fileoperate.NormalFileOperateController
import com.oplus.filemanager.category.remotedevice.adapter.RemoteFileAdapter
import com.oplus.filemanager.interfaze.touchshare.TouchShareSupplier
import device.DeviceManager
import device.DeviceStatusListener
import dialog.AlertDialogBuilder
import app.filelist.FileItem2
import app.filelist.RecyclerSelectionFragment2
import navigationview.NavigationViewListener
import navigation.NavigationInterface

class CategoryRemoteFileFragment : RecyclerSelectionFragment2<CategoryRemoteFileViewModel>(),
    BackPressHandler, NavigationViewListener.ItemSelectedListener, FilePreviewView, SelectionCountProvider,
    FileOperationCallback {
    companion object {

        private const val TAG = "CategoryRemoteFileFragment"
        private const val GRID_SPAN_COUNT = 1
    }

    private var mImageView: ImageView? = null
    private var mTextView: TextView? = null
    private var mRootLayout: FrameLayout? = null
    private var mInputView: COUICardSingleInputView? = null
    private var mDialogBuilder: AlertDialogBuilder? = null
    private var mIsInitialized = false
    private var mFileOperateController: NormalFileOperateController? = null
    private var mNeedLoadData = false
    private var mAccountName: String? = null
    private var mLaunchType = 0
    private var mDeviceStatusListener: DeviceStatusListener? = null
    private var mToolbar: COUIToolbar? = null
    private var mSortEntryView: SortEntryView? = null
    private var mTitle: String? = null
    private var mAdapter: RemoteFileAdapter? = null
    private var mLayoutManager: FileGridLayoutManager? = null
    private var mPathBar: BrowserPathBar? = null
    private var mContentView: View? = null
    private val mFileEmptyController: FileEmptyController by lazy { FileEmptyController(lifecycle) }
    private val mFolderTransformAnimator: SlideItemAnimator by lazy { SlideItemAnimator() }

    private var mSameAccountState = 0
    /**
     * Built at construction, so every view shares one listener that forwards to onViewClick.
     */
    private val mClickListener: View.OnClickListener = createClickListener()

    fun updateListMode(viewModel: CategoryRemoteFileViewModel, mode: Int) {

        // While the session is inactive nothing is switched; the tag is still set so the next
        // switch back to normal mode passes true to changeActionModeAnim.
        if (!viewModel.getSessionState().isActive()) {
            val toolbar = this.mToolbar ?: return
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

            // Selection mode: the navigation bar is hidden and the tool bar takes its place, so
            // the list and fast scroller get bottom padding that clears navigation_tool.
            mAdapter?.setEditable(true)
            updateSelectedFiles(fragmentViewModel?.getSelectedFiles())

            getFragmentRecyclerView()?.let {
                val paddingWithBottomBar = ViewUtils.getListBottomPadding(
                    it,
                    baseActivity?.findViewById<View>(R.id.navigation_tool)
                )

                it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, paddingWithBottomBar)
                fastScroller?.setTrackMarginBottom(paddingWithBottomBar)
            }

            this.mToolbar?.let {
                changeActionModeAnim(it, {
                    initSelectionToolbar(it)
                })
                it.setTag(com.velvatra.common.R.id.toolbar_animation_id, true)
            }
        } else {
            handleFileEvent(
                fragmentViewModel?.getEvents()?.value,
                fragmentViewModel?.getEvents()
            )
            // Normal mode: bottom padding and fast scroller margin go back to the fixed default
            // dimension.
            mAdapter?.setEditable(false)
            getFragmentRecyclerView()?.let {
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

            this.mToolbar?.let {
                changeActionModeAnim(it, {
                    initNormalToolbar(it)
                }, it.getTag(com.velvatra.common.R.id.toolbar_animation_id) == true)
                it.setTag(com.velvatra.common.R.id.toolbar_animation_id, true)
            }

            (baseActivity as? NavigationInterface)?.showNavigation()
        }
    }

    fun showPasswordErrorOld() {
        FileManagerLog.debugWithTag(TAG, "showPasswordErrorOld")
        val activity = baseActivity ?: return
        val layout = mRootLayout ?: return
        mFileEmptyController.load(
            activity,
            layout,
            "load_failed_light.json",
            StringRes.loading_failed
        )
        val btnText = activity.getString(StringRes.set_button_text)
        // The button and the tip both target index 0 of the empty view.
        this.mFileEmptyController.setEmptyButton(0, btnText) {
            onSetPasswordClick(it)
        }
        val tipText = activity.getString(StringRes.please_try_correct_password)
        this.mFileEmptyController.setEmptyTip(0, tipText)
    }

    fun startInstructionActivity() {
        baseActivity?.let {
            KoinLazyAccessor.injectFactory<DeviceManager>()?.connect(it)
        }
    }

    /**
     * The previous state is read before updateAccountState(1) overwrites it. The result is true
     * only on a change from same account to not the same account.
     */
    fun checkPasswdErrorIsExitAccount(): Boolean {
        val nowIsSameAccount = isSameAccount(mAccountName)
        val preIsSameAccount = mSameAccountState == 1
        KoinLazyAccessor.injectFactory<DeviceManager>()?.disconnect()
        updateAccountState(1)
        FileManagerLog.debugWithTag(
            TAG,
            "nowIsSameAccount=$nowIsSameAccount preIsSameAccount=$preIsSameAccount"
        )
        return if (preIsSameAccount && !nowIsSameAccount) {
            FileManagerLog.debugWithTag(TAG, "checkPasswdErrorIsExitAccount exit sameAccount")
            // Posted so the exit or error UI runs after the current call has returned and the
            // account state is already updated.
            getHandler().post { onExitAccount() }
            true
        } else {
            getHandler().post { showPasswordError() }
            false
        }
    }

    fun onPositionModelChanged(
        viewModel: CategoryRemoteFileViewModel,
        positionModel: CategoryRemoteFileViewModel.PositionModel
    ) {

        if (!viewModel.getSessionState().isActive()) return

        FileManagerLog.debugWithTag(TAG, "onPositionModelChanged ${positionModel.currentPath}")
        mPathBar?.apply {
            // The path is set only when it differs, so an unchanged position does not re-apply the
            // same path.
            if (currentPath != positionModel.currentPath) {
                setCurrentPath(positionModel.currentPath)
            }
        }
        // A zero delay still defers applyPositionModel to a later message, so it runs after the
        // path bar update above has been handled.
        appBarLayout?.postDelayed({
            applyPositionModel(positionModel, viewModel)
        }, 0L)
    }

    fun observePositionModel() {
        fragmentViewModel?.apply {
            getPositionModelLive().observe(this@CategoryRemoteFileFragment) { positionModel ->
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
     * Returns null when there is no selection state, and an empty list when there are no drag
     * beans. Only dragged files in the current list whose holders are bound give a view, so
     * off-screen rows are left out.
     */
    override fun getFileList(): ArrayList<View>? {
        val files = DragUtils.getFileBeans()
        val views = ArrayList<View>()
        val fileList = fragmentViewModel?.getSelectionStateLive()?.value?.getFileList() ?: return null
        val listNumber = fileList.size

        files?.forEach {
            val fileItemIndex = fileList.indexOf(it)
            // indexOf gives -1 for a file not in the list, which this range check rejects.
            if (fileItemIndex in 0..<listNumber) {
                val holder = getRecyclerView()?.findViewHolderForAdapterPosition(fileItemIndex)
                holder?.itemView?.let { it1 ->
                    views.add(it1)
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
        (baseActivity as BaseVMActivity).requestInstallPermission()
    }

    fun createClickListener(): View.OnClickListener {
        return View.OnClickListener {
            onViewClick(it)
        }
    }

    fun unregisterRemoteDeviceStatusListener() {
        mDeviceStatusListener?.let {
            // Cleared after unregistering so a second call does nothing.
            KoinLazyAccessor.injectFactory<DeviceManager>()?.unregisterListener(it)
            mDeviceStatusListener = null
        }
    }

    override fun createPermissionEmptyView(parent: ViewGroup) {
        super.createPermissionEmptyView(parent)
        super.updatePermissionEmptyMarginTop()
    }

    override fun initViews() {
        // Leaving any selection state at view creation means the list always starts in normal mode
        // 1.
        if (isSelectionMode()) {
            // 1 is the normal list mode
            fragmentViewModel?.setSelectionMode(1)
        }
    }

    fun adjustButtonBottomMargin(button: COUIButton?) {
        val margin = when (button) {
            // A null button returns before any resource lookup.
            null -> return
            else -> {
                val isNavigationBarNeeded = NavigationModeUtils.isNavigationBarNeeded(getRootView())
                if (isNavigationBarNeeded) {
                    button.context.resources.getDimension(DimenRes.dimen_40dp).toInt()
                } else {
                    button.context.resources.getDimension(DimenRes.dimen_24dp).toInt()
                }
            }
        }

        val layoutParams = button.layoutParams as ViewGroup.LayoutParams
        (layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin = margin
        // Reassigning the params makes the button pick up the new margin.
        button.layoutParams = layoutParams
    }

    override fun getItemKey(
        newName: String,
        file: FileItem2
    ): String {
        return ""
    }

    override fun initData(savedInstanceState: Bundle?) {
        getFragmentRecyclerView()?.apply {
            val gridLayoutManager = FileGridLayoutManager(this@CategoryRemoteFileFragment.context, GRID_SPAN_COUNT)
            // Header-like view types fill the whole row. With GRID_SPAN_COUNT at 1 every item
            // spans 1, so this lookup only matters if the span count grows.
            gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    val viewType = mAdapter?.getItemViewType(position)
                    // These view types span the whole row
                    if (viewType == 101 || viewType == 103 || viewType == 105) {
                        return gridLayoutManager.spanCount
                    }
                    return GRID_SPAN_COUNT
                }
            }
            mLayoutManager = gridLayoutManager
            addItemDecoration(getGridItemDecoration())
            isNestedScrollingEnabled = true
            clipToPadding = false
            // Safe to assert non-null because it was assigned just above.
            layoutManager = mLayoutManager!!
            itemAnimator = mFolderTransformAnimator
            itemAnimator?.apply {
                addDuration = 100L
                removeDuration = 100L
                moveDuration = 100L
                changeDuration = 100L
            }
            setupRecyclerView(this@apply)
            mAdapter?.let {
                setAdapter(it)
            }

            appBarLayout?.let {
                // Padding needs the app bar height. If the bar is already laid out it is applied
                // now, otherwise on its next layout.
                if (it.isLaidOut() && !it.isLayoutRequested()) {
                    if (isAdded) {
                        val paddingVertical =
                            if (paddingBottom == 0) MyApplication.getAppContext().resources.getDimensionPixelSize(
                                DimenRes.ftp_text_margin_bottom
                            ) else paddingBottom
                        setPadding(
                            paddingLeft,
                            ViewUtils.getTopPadding(mAppBarLayout),
                            paddingRight,
                            paddingVertical
                        )
                    }
                    adjustPermissionEmptyViewMarginTop(false)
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
                            // Removed first so this one-shot listener runs only for the first
                            // layout change.
                            v.removeOnLayoutChangeListener(this)
                            // The fragment may have been detached before the layout callback
                            // fires. In that case padding is not touched, but the empty-view
                            // margin is still adjusted.
                            if (this@CategoryRemoteFileFragment.isAdded) {
                                val bottomPadding =
                                    if (paddingBottom == 0) MyApplication.getAppContext().resources.getDimensionPixelSize(
                                        DimenRes.ftp_text_margin_bottom
                                    ) else paddingBottom
                                setPadding(
                                    paddingLeft,
                                    ViewUtils.getTopPadding(mAppBarLayout),
                                    paddingRight,
                                    bottomPadding
                                )
                            }
                            adjustPermissionEmptyViewMarginTop(false)
                        }
                    })
                }
            }
            setLoadStateForScroll(this@CategoryRemoteFileFragment)
        }
        startObserve()

        if (mNeedLoadData) {
            FileManagerLog.debugWithTag(TAG, "initData onResumeLoadData")
            onResumeLoadData()
        }
        if (!isPermissionGranted()) {
            mSortEntryView?.dispatchClick(0)
        }

        // Launch type 2 skips the delayed init task, and every other type runs it 500 ms after
        // setup.
        if (mLaunchType != 2) {
            getFragmentRecyclerView()?.postDelayed({
                runDelayedInitTask()
            }, 500)
        }

        TouchShareSupplier.attach(this) { true }
    }

    fun refreshRemoteDeviceStatus() {
        FileManagerLog.debugWithTag(TAG, "refreshRemoteDeviceStatus")
        KoinLazyAccessor.injectFactory<DeviceManager>()?.registerListener(DeviceListCallback)
    }

    /**
     * Process-wide single instance; status updates are only logged.
     */
    private object DeviceListCallback : DeviceStatusListener {
        override fun update(
            deviceManager: DeviceManager?,
            deviceId: String?,
            status: Int
        ) {
            FileManagerLog.debugWithTag(TAG, "DeviceListCallback:$deviceId|$status")
        }
    }

}
