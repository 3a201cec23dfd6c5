/*
 * Shows one directory, whose path comes from the fragment arguments, as a list or grid, and drives
 * it from FileBrowserViewModel's LiveData: file list and selection state, list/selection mode,
 * scan mode, scroll position and preview file. onAttach reads the arguments and createViewModel
 * builds the NormalFileOperateController; initView and initData then set up the toolbar, sort
 * entry, path bar and recycler view, and onViewCreated may trigger the first load. startObserve
 * registers observers that feed refreshUiState, updateListMode, handlePendingSelection and the
 * toolbar menu updates. Toolbar actions, including ones faked through performMenuItem, all pass
 * through onMenuItemSelected. Back presses first climb the path in the view model and only then
 * fall back to activity-level handling.
 */
package com.oplus.filebrowser.otg

import android.content.Context
import app.screen.fold.ConfigEvent
import android.os.Bundle
import android.text.TextUtils
import android.view.DragEvent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.menu.ActionMenuItem
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.FileGridLayoutManager
import androidx.recyclerview.widget.GridLayoutManager
import app.sidenav.animation.SideNavGridController
import app.sidenav.animation.SlideItemAnimator
import app.filelist.FileItem2
import app.filelist.ListItemHolder
import app.filelist.BaseMediaFragment
import app.callback.BackPressHandler
import app.callback.FileOperationCallback
import com.coui.appcompat.toolbar.COUIToolbar
import com.coui.responsiveui.config.UIConfig
import com.velvatra.common.MyApplication
import com.velvatra.common.R as CommonR
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.controller.FileEmptyController
import com.velvatra.common.controller.LoaderController
import com.velvatra.common.controller.LoaderControllerViewModel
import com.velvatra.common.controller.LoadingController
import com.velvatra.common.controller.RetryCallback
import com.velvatra.common.controller.SortPopupController
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.filepreview.FilePreviewCallbacks
import com.velvatra.common.filepreview.FilePreviewView
import com.velvatra.common.fileutils.FileUtils2
import com.velvatra.common.helper.uiconfig.UIConfigMonitor
import com.velvatra.common.sort.SortEntryView
import com.velvatra.common.utils.AppState
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.DragScrollHelper
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.HighlightUtil
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.ViewUtils
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.AnimationHelper
import com.velvatra.common.utils.ToolbarUtils
import com.velvatra.common.view.BrowserPathBar
import com.velvatra.common.view.FeedbackFloatingButton
import com.velvatra.fileoperate.FileOperatorListener
import com.velvatra.fileoperate.NormalFileOperateController
import com.oplus.dropdrag.recycleview.ItemDetailsLookup
import com.oplus.filebrowser.R
import com.oplus.filebrowser.adapter.FileBrowserAdapter
import com.oplus.filemanager.interfaze.touchshare.TouchShareSupplier
import com.oplus.filebrowser.FileBrowserViewModel
import decoration.FileBrowserSettings
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.helper.RecyclerAnimationController
import app.activity.ActivityCallbacks
import navigationview.NavigationViewListener
import navigation.NavigationInterface
import app.filelist2.FileActionCallback
import search.GlobalSearchController
import app.toolbar.ToolbarLayoutListener
import sort.SortChangeListener
import sort.SortPrefs

/**
 * Fragment for one directory view; the FilePreviewView side talks to an optional preview pane
 * through previewController, and FileOperationCallback reports file changes back into a reload.
 */
class OtgFileFragment() : BaseMediaFragment<FileBrowserViewModel>(), BackPressHandler,
    NavigationViewListener.ItemSelectedListener, FilePreviewView, FileOperationCallback {

    companion object {
        private const val TAG = "OtgFileFragment"
    }

    /**
     * Built in initView around the recycler view; runs the layout animation used when the scan
     * mode changes.
     */
    private var itemAnimator: RecyclerAnimationController? = null

    /**
     * Sort entry above the list; it shows the item count and current order, and tapping it opens
     * the sort popup.
     */
    private var mSortPopupView: SortEntryView? = null

    /**
     * Read from the "CurrentDir" argument and replaced by navigateTo; also serves as the key for
     * the stored sort order in SortPrefs.
     */
    private var path: String? = null
    /**
     * Starts from the "P_TITLE" argument and is overwritten by the path bar's focused segment
     * text.
     */
    private var title: String? = null
    /**
     * Created in onAttach with stable ids; initData attaches it to the recycler view only if it
     * already exists.
     */
    private var gridAdapter: FileBrowserAdapter? = null
    private var gridLayoutManager: FileGridLayoutManager? = null
    private var pathBar: BrowserPathBar? = null
    private var floatingButton: FeedbackFloatingButton? = null
    /**
     * Taken from "P_INIT_LOAD"; onViewCreated loads once when it is true and then clears it.
     */
    private var isInit: Boolean = false

    /** 是否从"文件详情"进入的 */
    private var fromDetail: Boolean = false

    /**
     * Taken from "fromOTGList"; changes back handling and whether the up arrow shows at the root
     * path.
     */
    private var fromOTGList: Boolean = false

    /**
     * When true, the settings item is hidden and the edit icon may show; setMenuVisible writes it
     * back into the arguments under "childdisplay".
     */
    private var childDisplay: Boolean = false

    /**
     * Taken from "loaddata"; when true, initData starts loading right away.
     */
    private var isLoadData: Boolean = false
    /**
     * Created in createViewModel, so it exists before initData hands it to TouchShareSupplier.
     */
    private var operateController: NormalFileOperateController? = null
    /**
     * Set only by setPreviewCallbacks; while it is null, initView always looks up the toolbar and
     * initToolbar always applies the status-bar padding.
     */
    private var previewController: FilePreviewCallbacks? = null

    /**
     * Set when the retry empty view is shown and cleared in onPause; onResume skips showing the
     * empty view again while it is true, and isEmpty2 reports it.
     */
    private var hasShowEmpty = false

    /**
     * The recycler's item animator; it also gets the loading controller and the span-change and
     * folder-in flags before rebinds.
     */
    private val mFolderTransformAnimator: SlideItemAnimator by lazy { SlideItemAnimator() }

    /**
     * Tied to the fragment lifecycle; handles the empty and retry view for an empty directory.
     */
    private val mFileEmptyController: FileEmptyController by lazy {
        FileEmptyController(
            this.lifecycle
        )
    }

    private val mSortPopupController: SortPopupController by lazy { SortPopupController(this.lifecycle) }

    private var dragScrollHelper: DragScrollHelper? = null
    private var mToolbar: COUIToolbar? = null
    var mLoadingController: LoadingController? = null

    /**
     * Set back to true by onCreateOptionsMenu; the isNeedSelectFile getter reads it once and
     * clears it.
     */
    private var isNeedMarkSelect = true

    /**
     * Item decoration whose span count is kept in step with the grid layout manager by
     * updateGridSpanCount.
     */
    private val dragSpacingDecoration: ListItemHolder by lazy { ListItemHolder() }

    /**
     * Created lazily by setEditable once the recycler and side navigation bar exist, and destroyed
     * in onDestroy.
     */
    private var sideNavGridController: SideNavGridController? = null

    /** Returns the current flag and clears it, so only the first read sees true. */
    private val isNeedSelectFile: Boolean
        get() {
            val needSelect = isNeedMarkSelect
            isNeedMarkSelect = false
            return needSelect
        }

    override fun getLayoutResId(): Int {
        return R.layout.filebrowser_fragment
    }

    /**
     * Sets the title and menu on mToolbar, then registers it as the support action bar so
     * initBackBtnForActionBar can find one.
     */
    private fun initToolbar() {
        mToolbar?.run {
            this.title = this@OtgFileFragment.title
            this.setTitleMarginStart(0)
            this.setIsTitleCenterStyle(false)
            inflateMenu(R.menu.file_browser_menu)
            setToolbarMenuVisible(this, !childDisplay)
        }

        // The status-bar top padding goes on the root only when there is no preview controller or
        // it is not in select mode; otherwise the padding is left as it is.
        if (previewController == null || !previewController!!.isSelectMode()) {
            rootView?.let {
                it.setPadding(
                    it.paddingLeft,
                    com.coui.appcompat.panel.COUIPanelMultiWindowUtils.getStatusBarHeight(mActivity),
                    it.paddingRight,
                    it.paddingBottom
                )
            }
        }

        // setSupportActionBar must run before the supportActionBar check, or the back arrow would
        // not be set up on first display.
        mActivity?.let {
            it.setSupportActionBar(mToolbar)
            if (it.supportActionBar != null) {
                initBackBtnForActionBar(path)
            }
        }
    }

    /**
     * Finds the views and wires them together; the toolbar lookup is skipped when the preview
     * controller is in select mode, leaving mToolbar as setupToolbar set it.
     */
    override fun initView(view: View) {
        rootView = view.findViewById(R.id.coordinator_layout)
        appBarLayout = view.findViewById(CommonR.id.appbar_layout)
        pathBar = view.findViewById(com.oplus.selectdir.R.id.path_bar)

        if (previewController == null || !previewController!!.isSelectMode()) {
            mToolbar = view.findViewById(CommonR.id.toolbar)
        }
        // The base-class toolbar mirrors mToolbar, which may be null here.
        toolbar = mToolbar

        fragmentRecyclerView = view.findViewById(R.id.recycler_view)
        // Needs the recycler view to exist in the layout, since RecyclerAnimationController is
        // built on the non-null view.
        itemAnimator = RecyclerAnimationController(fragmentRecyclerView!!)
        initToolbar()

        mSortPopupView = view.findViewById(CommonR.id.sort_entry_view)
        // The same SortPrefs record key is used by the sort popup and by createViewModel, so all
        // three read the same stored order for this path.
        mSortPopupView?.setDefaultOrder(SortPrefs.getRecordKey(path))
        // Tapping the sort entry goes through performMenuItem, so it gets the same quick-click and
        // load-state checks as the menu action.
        mSortPopupView?.setClickSortListener { performMenuItem(R.id.navigation_sort) }

        initFabFeedback(view)

        dragScrollHelper = DragScrollHelper(recyclerView)

        mActivity?.let {
            ToolbarUtils.updateToolbarMenuTint(toolbar, it)
        }
    }

    /**
     * The floating button creates a new folder through the same menu path as
     * navigation_new_folder.
     */
    private fun initFabFeedback(mRootFragmentView: View) {
        floatingButton = mRootFragmentView.findViewById(R.id.add_folder_fab)
        adjustFabMargins()

        floatingButton?.setFloatingButtonClickListener {
            performMenuItem(R.id.navigation_new_folder)
        }
    }

    /**
     * End margin is dimen_40dp for a large window type and dimen_24dp otherwise; it runs again on
     * each UI config change.
     */
    private fun adjustFabMargins() {
        val context = mActivity ?: return
        floatingButton?.let {
            val params = it.layoutParams as ViewGroup.MarginLayoutParams
            val sideMargin = if (UIConfigMonitor.getWindowType() == UIConfig.WindowType.LARGE) {
                context.resources.getDimensionPixelSize(CommonR.dimen.dimen_40dp)
            } else {
                context.resources.getDimensionPixelSize(CommonR.dimen.dimen_24dp)
            }
            params.marginEnd = sideMargin
            it.layoutParams = params
        }
    }

    /** 进入刷新文件夹内容 */
    override fun onResumeLoadData() {
        // Loads can arrive from onStatusChanged or initData while the fragment is detached;
        // nothing runs then.
        if (!isAdded) {
            return
        }

        // While the permission empty view shows, the count is zeroed and no load starts.
        if (checkShowPermissionEmpty(false)) {
            mSortPopupView?.setCountText(0)
            return
        }

        // With no path nothing is loaded, but the reset_toolbar handling below still runs.
        path?.let {
            fragmentViewModel?.loadPath(
                LoaderControllerViewModel.get(
                    this
                ), it
            )
        }

        // "reset_toolbar" is a one-shot flag: the toolbar is registered again and the flag is
        // cleared in the arguments, so only the next resume acts on it.
        val arguments = arguments ?: return
        if (arguments.getBoolean("reset_toolbar", false)) {
            mActivity?.let {
                it.setSupportActionBar(mToolbar)
                mActivity?.supportActionBar?.let { actionBar ->
                    actionBar.setDisplayHomeAsUpEnabled(!childDisplay || fromOTGList)
                    actionBar.setHomeAsUpIndicator(R.drawable.coui_back_arrow)
                }
            }
            arguments.putBoolean("reset_toolbar", false)
        }
    }

    /**
     * Swaps in the saved bundle as the arguments, so later reads such as the reset_toolbar check
     * see the restored values.
     */
    override fun restoreState(bundle: Bundle) {
        arguments = bundle
    }

    override fun initData(savedInstanceState: Bundle?) {
        fragmentRecyclerView?.let { recyclerView ->
            val layoutManager = FileGridLayoutManager(context, 1)
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    val viewType = gridAdapter?.getItemViewType(position)
                    // Items of view type 101 or 103 take the whole row (the layout manager's span count).
                    // Every other item takes a single span.
                    return if (viewType == 101 || viewType == 103) {
                        layoutManager.spanCount
                    } else {
                        1
                    }
                }
            }
            gridLayoutManager = layoutManager

            recyclerView.addItemDecoration(dragSpacingDecoration)
            recyclerView.setNestedScrollingEnabled(true)
            recyclerView.setClipToPadding(false)
            recyclerView.setLayoutManager(this.gridLayoutManager!!)

            // The animator read back below is mFolderTransformAnimator, and all four durations are
            // set to 100 ms.
            recyclerView.setItemAnimator(this.mFolderTransformAnimator)
            val itemAnimator = recyclerView.itemAnimator
            if (itemAnimator != null) {
                val defaultAnimatorTime: Long = 100
                itemAnimator.setChangeDuration(defaultAnimatorTime)
                itemAnimator.setAddDuration(defaultAnimatorTime)
                itemAnimator.setMoveDuration(defaultAnimatorTime)
                itemAnimator.setRemoveDuration(defaultAnimatorTime)
            }

            gridAdapter?.let {
                fragmentRecyclerView!!.adapter = it
            }
            // Posted so the top padding is read from appBarLayout after the current layout pass.
            // The isAdded check covers the fragment being removed before the post runs. A zero
            // bottom padding is replaced by ftp_text_margin_bottom, and a nonzero one is kept.
            mToolbar?.post {
                if (isAdded) {
                    val paddingBottom = if (recyclerView.paddingBottom == 0) {
                        MyApplication.appContext.resources
                            .getDimensionPixelSize(CommonR.dimen.ftp_text_margin_bottom)
                    } else {
                        recyclerView.paddingBottom
                    }
                    recyclerView.setPadding(
                        recyclerView.paddingLeft,
                        ViewUtils.getAppBarTotalHeight(appBarLayout),
                        recyclerView.paddingRight,
                        paddingBottom
                    )
                }
            }
            recyclerView.setLoadStateForScroll(this)
        }
        // Path bar setup needs the view model, so it comes after the recycler setup and before any
        // load.
        initBackupClick()
        if (isLoadData) {
            onResumeLoadData()
        }
        // Without permission the sort entry count shows 0, whether or not a load was started
        // above.
        if (!isPermissionGranted()) {
            mSortPopupView?.setCountText(0)
        }

        // Hands the operate controller to touch-share for this fragment; the controller already
        // exists because createViewModel ran earlier.
        TouchShareSupplier.attachToFragment(this, operateController)
    }

    /**
     * Acts only when UIConfigMonitor reports a real change; the scan mode falls back to 1 when
     * unset, and only mode 2 recomputes the grid span here.
     */
    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        if (UIConfigMonitor.hasConfigChange(configList)) {
            val scanMode = fragmentViewModel?.scanModeLiveData?.value ?: 1
            if (scanMode == 2) {
                updateGridSpanCount(scanMode)
            }

            if (mActivity != null) {
                mFileEmptyController.applyEmptyAnimation("empty_file.json")
            }

            mSortPopupController.dismissPopup()
            operateController?.onConfigurationChanged(context?.resources?.configuration)
            // In list model 2 the selection mode is set to 2 again, so its UI is applied once more
            // for the new configuration.
            if (fragmentViewModel?.displayModeState?.getListModel()?.value == 2) {
                fragmentViewModel?.setSelectionMode(2)
            }
            adjustFabMargins()
            // dismissDialogs also rebinds the adapter in scan mode 1 and restores the sort entry's
            // order.
            dismissDialogs()
        }
    }

    /**
     * Sends fromDetail and the path (empty when null) to the view model before the optional first
     * load, so the load sees both.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fragmentViewModel?.setFromDetail(fromDetail)
        fragmentViewModel?.currentPath = path ?: ""
        if (isInit) {
            isInit = false
            onResumeLoadData()
        }
    }

    /**
     * Posted to the recycler view so the observers are registered after layout; the post does
     * nothing if there is no view model or the fragment is no longer added.
     */
    override fun startObserve() {
        fragmentRecyclerView?.post {
            val viewModule = fragmentViewModel ?: return@post
            if (!isAdded) {
                return@post
            }
            viewModule.displayModeState.getListModel().observe(this) { listModel ->
                updateListMode(viewModule, listModel)
            }
            viewModule.selectionState.observe(this) { uiState ->
                refreshUiState(uiState, viewModule)
            }
            viewModule.positionModel.observe(this) { positionModel ->
                handlePendingSelection(viewModule, positionModel)
            }
            // The loading controller is created after the three state observers and before the
            // scroll and side-navigation observers.
            startScanModeObserver()
            showProgressBar()
            startScrollToPositionObserver()
            startSideNavigationStatusObserver()
            fragmentViewModel?.previewFile?.observe(this) { file ->
                gridAdapter?.setCurrentFile(file)
            }
        }
    }

    /**
     * Each scrollPosition value scrolls the grid without an offset; handlePendingSelection handles
     * offset restores.
     */
    private fun startScrollToPositionObserver() {
        val viewModule = fragmentViewModel ?: return
        viewModule.scrollPosition.observe(this) { position ->
            gridLayoutManager?.scrollToPosition(position)
        }
    }

    /**
     * Each scan-mode value changes the grid span, animated unless it is the first emission after
     * the menu was created, and then updates the toolbar icon.
     */
    private fun startScanModeObserver() {
        fragmentViewModel?.scanModeLiveData?.observe(this) { scanMode ->
            mToolbar?.let { toolbar ->
                val needSkipAnimation = isNeedSelectFile
                // Reading isNeedSelectFile clears the flag, so only one emission skips the
                // animation. The same value goes to updateScanModeMenu as visibleCommonActionBar,
                // so that emission sets the icon directly and later ones go through
                // AnimationHelper.animateIconChange.
                if (needSkipAnimation) {
                    updateGridSpanCount(scanMode!!)
                } else {
                    // Touch is turned off and any fling stopped while the layout animation runs;
                    // the end callback turns touch back on.
                    fragmentRecyclerView?.let {
                        it.setMTouchable(false)
                        it.stopScroll()
                    }
                    itemAnimator?.startLayoutAnimation(
                        { updateGridSpanCount(scanMode) },
                        { fragmentRecyclerView?.setMTouchable(true) }
                    )
                }
                // The icon update is deferred through delay, so it runs after the span change has
                // started.
                delay {
                    updateScanModeMenu(toolbar, needSkipAnimation)
                }
            }
        }
    }

    /**
     * The scan-mode and edit icons depend on the activity's state value, so each state change
     * re-applies both.
     */
    private fun startSideNavigationStatusObserver() {
        mActivity?.state?.observe(this) { status ->
            FileManagerLog.debugWithTag(TAG, "sideNavigationStatus observe: $status")
            toolbar?.let {
                updateScanModeMenu(it)
                setEditMenuIcon(it, childDisplay)
            }
        }
    }

    /** 初始化等待进度条 */
    private fun showProgressBar() {
        // Without an activity no loading controller is created, and mLoadingController stays null.
        activity?.let {
            val backgroundColor = context?.resources?.getColor(R.color.coui_color_background_with_card)
            mLoadingController = LoadingController(it, this).apply {
                observeLiveData(fragmentViewModel?.loadState, rootView) {
                    // The loading view is judged against whether the view model already holds
                    // files, via getRealFileSize() > 0.
                    fragmentViewModel?.let { it.getRealFileSize() > 0 } == true
                }
                backgroundColor?.let { color ->
                    setBackgroundColor(color)
                }
                // Loading shows only after a 500 ms delay, with show and dismiss animations and no
                // tip text.
                setDelay(500)
                setShowAnimation(true)
                setAnimateDismiss(true)
                loadingTips = null
                this@OtgFileFragment.mFolderTransformAnimator.setLoadingController(this)
            }
        }
    }

    /**
     * Restores the three views that showEmptyView hides, setting the floating button back to
     * VISIBLE.
     */
    private fun hideEmptyView() {
        mFileEmptyController.hideEmptyView()
        mSortPopupView?.visibility = View.VISIBLE
        fragmentRecyclerView?.visibility = View.VISIBLE
        floatingButton?.visibility = View.VISIBLE
    }

    /** 显示空界面 */
    private fun showEmptyView() {
        // The retry view (whose action creates a folder), the hasShowEmpty flag and clearing the
        // preview need both the activity and the root view; the text and view hiding below run
        // either way.
        if (mActivity != null && rootView != null) {
            mFileEmptyController.showRetryView(
                mActivity!!,
                rootView!!,
                retryCallback = object : RetryCallback {
                    override fun onRetry() {
                        performMenuItem(R.id.navigation_new_folder)
                    }
                })
            hasShowEmpty = true
            closePreview()
        }
        mFileEmptyController.setEmptyTextViewId(CommonR.string.empty_file)
        mFileEmptyController.setEmptyText(0, CommonR.string.menu_file_list_new_folder)
        // INVISIBLE keeps the space of the sort entry and list in the layout, while the floating
        // button is removed with GONE.
        mSortPopupView?.visibility = View.INVISIBLE
        fragmentRecyclerView?.visibility = View.INVISIBLE
        floatingButton?.visibility = View.GONE
        FileManagerLog.debugWithTag(TAG, "showEmptyView")
    }

    /**
     * FileBrowserSettings gives the span count for this scan mode with 3 as the last argument; the
     * decoration and the adapter mode follow it, and the span-change flag is set before
     * notifyDataSetChanged so the animator sees it on the rebind.
     */
    private fun updateGridSpanCount(scanMode: Int) {
        val spanCount = FileBrowserSettings.getSpanCount(activity, scanMode, 3)
        gridLayoutManager?.spanCount = spanCount
        dragSpacingDecoration.updateSpanCount(spanCount)
        gridAdapter?.run {
            this.mode = scanMode
            mFolderTransformAnimator.setSpanChangeAnim(true)
            notifyDataSetChanged()
        }
    }

    /**
     * Wraps the id in an ActionMenuItem so internal triggers reuse onMenuItemSelected with its
     * quick-click guard; it does nothing without an activity.
     */
    private fun performMenuItem(itemId: Int) {
        val activity = mActivity ?: return
        onMenuItemSelected(ActionMenuItem(activity, 0, itemId, 0, 0, ""))
    }

    /**
     * @param currentPath 路径，为空不显示
     */
    private fun initBackBtnForActionBar(currentPath: String?) {
        // A null path leaves the action bar as it is; below the root the up arrow always shows. At
        // the root with childDisplay true and fromOTGList false it is hidden, and in every other
        // root case it shows.
        mActivity?.supportActionBar?.let {
            if (currentPath != null) {
                if (fragmentViewModel?.pathInfo?.isRootPath(currentPath) == true) {
                    it.setDisplayHomeAsUpEnabled(!(childDisplay && !fromOTGList))
                } else {
                    it.setDisplayHomeAsUpEnabled(true)
                }
                it.setHomeAsUpIndicator(R.drawable.coui_back_arrow)
            }
        }
    }

    override fun onMenuItemSelected(item: MenuItem): Boolean {
        // Clicks that come too quickly return false for every item, including home, so the item
        // counts as not handled.
        if (CommonUtils.isQuickClick(101)) {
            return false
        }
        when (item.itemId) {
            android.R.id.home -> {
                mActivity?.onBackPressed()
            }

            R.id.actionbar_search -> {
                Injector.injectFactory<GlobalSearchController>()?.run {
                    // The global search starts in the position model's current path, which may
                    // differ from the path field after navigation inside the fragment.
                    startGlobalSearch(mActivity, 1006, null, fragmentViewModel?.positionModel?.value?.mCurrentPath)
                }
                OptimizeStatisticsUtil.reportPageSearch("phone_storage")
                StatisticsUtils.statisticsPageExposure(activity, "", "search", "OTG")
            }

            R.id.actionbar_edit -> {
                if (!isPermissionGranted()) {
                    mActivity?.recheckPermission()
                    return true
                }
                // loadState 0 is treated as a load still in progress (the log calls it
                // STATE_START); edit mode is refused until it changes.
                if (fragmentViewModel?.loadState?.value == 0) {
                    FileManagerLog.debugWithTag(TAG, "onMenuItemSelected actionbar_edit mFileLoadState = STATE_START")
                    return true
                }

                StatisticsUtils.statisticsCommonEvent(activity, "file_browser_edit")
                fragmentViewModel?.setSelectionMode(2)
                OptimizeStatisticsUtil.reportPageEdit("phone_storage")
            }

            R.id.navigation_sort -> {
                // During a load, sorting is refused only while the adapter is empty; with items
                // already shown the popup opens anyway.
                if (fragmentViewModel?.loadState?.value == 0) {
                    val adapter = gridAdapter
                    if (adapter == null || adapter.itemCount == 0) {
                        FileManagerLog.debugWithTag(TAG, "onMenuItemSelected navigation_sort mFileLoadState = STATE_START")
                        return true
                    }
                }
                mActivity?.let {
                    StatisticsUtils.statisticsCommonEvent(it, "sequence_action")
                    OptimizeStatisticsUtil.reportPageSort("phone_storage")
                    val sortAnchor = view?.findViewById<View>(CommonR.id.sort_entry_anchor)
                    mSortPopupController.showSortPopup(
                        it, 0, sortAnchor, SortPrefs.getRecordKey(path),
                        object : SortChangeListener {
                            override fun onSortChanged(flag: Boolean, order: Int, isOrderAsc: Boolean) {
                                // Only a changed sort (flag true) updates the entry and reloads;
                                // cancelling the popup changes nothing.
                                if (flag) {
                                    mSortPopupView?.setSortOrder(order, isOrderAsc)
                                    fragmentViewModel?.reloadCurrentPath()
                                }
                            }

                            override fun onDismiss() {
                                mSortPopupView?.onRecycle()
                            }
                        })
                }
            }

            R.id.navigation_new_folder -> {
                if (!isPermissionGranted()) {
                    mActivity?.recheckPermission()
                    return true
                }

                // A folder can only be created once the position model has a current path; the
                // operate controller gets that path with the activity.
                fragmentViewModel?.positionModel?.value?.mCurrentPath?.let {
                    StatisticsUtils.statisticsCommonEvent(activity, "file_browser_new_folder")
                    OptimizeStatisticsUtil.reportCreateFolder(2)
                    activity?.run {
                        operateController?.onPathChanged(this, it)
                    }
                }
            }

            R.id.actionbar_scan_mode -> {
                // Only asks the view model to switch; the resulting scanModeLiveData value drives
                // the span and icon change in startScanModeObserver.
                mActivity?.let { fragmentViewModel?.switchSdcardMode(it) }
            }

            R.id.action_setting -> {
                StatisticsUtils.statisticsCommonEvent(activity, "file_browser_setting")
                OptimizeStatisticsUtil.reportPageSetting("phone_storage")
                StatisticsUtils.statisticsPageExposure(activity, "", "setting", "OTG")
                Injector.injectFactory<ToolbarLayoutListener>()?.onActivityDetached(activity)
            }

            R.id.action_select_all -> {
                fragmentViewModel?.updateSelection()
            }

            // Cancel only leaves list model 2 for 1; in any other mode it is still reported as
            // handled.
            CommonR.id.action_select_cancel -> {
                if (fragmentViewModel?.displayModeState?.getListModel()?.value == 2) {
                    fragmentViewModel?.setSelectionMode(1)
                }
            }

            else -> return false
        }
        return true
    }

    override fun createPermissionEmptyView(stub: ViewGroup?) {
        // The base view is created first, then its top margin is adjusted.
        super.createPermissionEmptyView(stub)
        updatePermissionEmptyMarginTop()
    }

    override fun getPermissionEmptyViewStubId(): Int {
        return R.id.common_permission_empty
    }

    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        // Bottom-navigation items share the quick-click guard and are handled by the operate
        // controller; false when there is no activity or controller.
        if (CommonUtils.isQuickClick(101)) {
            return false
        }
        return activity?.let {
            operateController?.onMenuItemClick(it, menuItem)
        } ?: false
    }

    /**
     * Setting isNeedMarkSelect makes the next scan-mode emission apply without animation; the
     * updates below act on mToolbar's menu, not the inflated menu argument.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.file_browser_menu, menu)
        mToolbar?.let {
            isNeedMarkSelect = true
            updateScanModeMenu(it)
            setEditMenuIcon(it, childDisplay)
            setToolbarMenuVisible(it, !childDisplay)
        }
    }

    override fun pressBack(): Boolean {
        val context = activity ?: return false
        // handleBackPath returning true means the view model moved up a level, so the back press
        // was used here.
        var result: Boolean = fragmentViewModel?.handleBackPath() ?: false

        // In OtgFileBrowserActivity, an entry from the OTG list always calls backToMoreStorage and
        // reports the press as handled, even when the path already moved up.
        if (context is OtgFileBrowserActivity) {
            if (fromOTGList) {
                context.backToMoreStorage()
                result = true
            }
            return result
        }
        // In other hosts, a handled press clears the preview's file selection.
        if (result) {
            previewEditedFiles(null)
        }
        if (!result) {
            val activityCallbacks = Injector.injectFactory<ActivityCallbacks>()
            // fromDetail is checked before fromOTGList, so with both flags set only the -1 menu is
            // shown.
            if (fromDetail) {
                activityCallbacks?.showMenu(-1, context)
                return true
            }
            if (fromOTGList) {
                activityCallbacks?.showMenu(10071, context)
                return true
            }
        }
        return result
    }

    /**
     * Runs only with a path bar and a non-empty path; the view model's path info is updated first,
     * so the bar receives the current helper.
     */
    private fun initBackupClick() {
        val bar = pathBar
        if (bar != null && !TextUtils.isEmpty(path)) {
            fragmentViewModel?.updatePathInfo(path!!)
            bar.setPathHelper(fragmentViewModel?.pathInfo)
            bar.setPathSelectListener(object : BrowserPathBar.PathSelectListener {
                override fun onPathSelected(index: Int, path: String?) {
                    // A tapped path segment is handled by index in the view model.
                    fragmentViewModel?.clickPathBar(index)
                }
            }).setPathChangeListener(object : BrowserPathBar.PathChangeListener {
                override fun onPathChanged(currentFocusText: String) {
                    title = currentFocusText
                    // Pages opened from detail animate the title change, all others
                    // set it on the toolbar directly.
                    if (fragmentViewModel?.isFromDetail() == true) {
                        AnimationHelper.animateTitleChange(mToolbar, title)
                    } else {
                        mToolbar?.title = title
                    }
                }
            }).visibility = View.VISIBLE
            // The listeners are registered before the current path is set on the bar.
            bar.setCurrentPath(path!!)
        }
    }

    override fun onFilesChanged(actionType: Int, fileList: List<*>?) {
        activity?.let {
            // Only String entries of the list reach the operate controller; a null list passes
            // null.
            operateController?.onSelectionChanged(it, actionType, fileList?.filterIsInstance<String>())
        }

        // Action types 5 and 10 keep the current mode and list; any other action leaves selection
        // mode and reloads the directory.
        if (actionType != 5 && actionType != 10) {
            fragmentViewModel?.setSelectionMode(1)
            fragmentViewModel?.reloadCurrentPath()
        }
    }

    override fun hideLoading() {
    }

    override fun refreshView() {
        dragScrollHelper?.stopDragScroll()
    }

    /**
     * Auto-scrolls during a drag and reports true only when the scroll offset actually changed.
     */
    override fun handleDrag(event: DragEvent): Boolean {
        dragScrollHelper?.handleDragScroll(event)
        return dragScrollHelper?.hasOffsetChanged() ?: false
    }

    override fun onReturn() {
        // Runs on the main thread in the activity's lifecycle scope; navigation items are enabled
        // only with a selection and while no drag is active.
        activity?.lifecycle?.coroutineScope?.launch(Dispatchers.Main) {
            val selectList = fragmentViewModel?.getSelectedFiles()
            val selectCount = selectList?.size ?: 0
            (mActivity as? NavigationInterface)?.setNavigateItemAble(
                selectCount > 0 && !DragUtils.isDragStarted(),
                FileUtils2.containsCompressedFile(selectList)
            )
        }
    }

    /**
     * Clicks act only in list model 1 and outside the quick-click window; every path returns true,
     * so the click is always consumed.
     */
    override fun onItemClick(item: ItemDetailsLookup.ItemDetails<Int>, e: MotionEvent): Boolean {
        fragmentViewModel?.selectionState?.value?.let { uiState ->
            if (uiState.stateModel.getListModel().value == 1 && !CommonUtils.isQuickClick(101)) {
                val baseFile = uiState.keyMap[item.selectionKey]
                FileManagerLog.debugWithTag(TAG, "onItemClick baseFile=$baseFile")
                if (baseFile == null) {
                    return true
                }
                // The first visible position and its top relative to the padding are sent with the
                // directory, so the view model can restore the scroll. For example, padding 120
                // and a view top of 80 give an offset of -40.
                if (baseFile.isDir) {
                    val recyclerView = fragmentRecyclerView ?: return true
                    val paddingTop = recyclerView.paddingTop
                    val raw: Int = gridLayoutManager?.findFirstVisibleItemPosition() ?: 0
                    val firstView: View? = gridLayoutManager?.findViewByPosition(raw)
                    val offset = firstView?.top ?: paddingTop
                    fragmentViewModel?.openFile(mActivity, baseFile, raw, offset - paddingTop)
                } else {
                    activity?.let { activity ->
                        if (!previewClickedFile(baseFile, fragmentViewModel?.previewFile)) {
                            var clickedFile: FileItem2? = null
                            lifecycleScope.launch(Dispatchers.IO) {
                                clickedFile = baseFile
                                withContext(Dispatchers.Main) {
                                    clickedFile?.let {
                                        operateController?.onFileClick(activity, it, e)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return true
    }

    /**
     * The same 1007 value is the category passed to the operate controller and checked in
     * onStatusChanged.
     */
    override fun getDropTagId(): Int {
        return 1007
    }

    override fun getItemKey(newName: String, file: FileItem2): String {
        return ""
    }

    override fun onSizeChanged(newName: String, lastModified: Long) {
        // do nothing
    }

    override fun showLoading() {
        // do nothing
    }

    /**
     * Storing the flag in the arguments keeps it across restoreState; in selection mode the up
     * button shows the cancel icon instead of the back arrow.
     */
    override fun setMenuVisible(isChildDisplay: Boolean) {
        childDisplay = isChildDisplay
        arguments?.putBoolean("childdisplay", childDisplay)
        mToolbar?.let {
            setToolbarMenuVisible(it, !childDisplay)
            updateScanModeMenu(it)
            setEditMenuIcon(it, childDisplay)
        }
        mActivity?.supportActionBar?.run {
            if (fragmentViewModel?.isSelectionMode() == true) {
                setDisplayHomeAsUpEnabled(true)
                setHomeAsUpIndicator(R.drawable.coui_menu_ic_cancel)
            } else {
                initBackBtnForActionBar(fragmentViewModel?.positionModel?.value?.mCurrentPath)
            }
        }
    }

    override fun onStatusChanged(path: String, categoryType: Int) {
        // Reloads only when the event is for the directory now shown and its category matches this
        // fragment's 1007.
        if (path == getCurrentPath() && categoryType == 1007) {
            onResumeLoadData()
        }
    }

    override fun dismissDialogs() {
        // Scan mode 1, also used when the value is unset, rebinds every item; the sort entry's
        // order is reloaded from SortPrefs in both cases.
        val scanMode = fragmentViewModel?.scanModeLiveData?.value ?: 1
        if (scanMode == 1) {
            gridAdapter?.notifyDataSetChanged()
        }

        mSortPopupView?.setDefaultOrder(SortPrefs.getRecordKey(path))
    }

    override fun isEmpty2(): Boolean {
        // Reflects only whether the retry empty view was shown since the last onPause, not whether
        // the list is currently empty.
        return hasShowEmpty
    }

    override fun initData() {
        // The argument-less initData only scrolls the list to the top.
        fragmentRecyclerView?.fastSmoothScrollToTop()
    }

    /**
     * The view model is scoped to this fragment; the sort mode is read with the path's record key,
     * so path must already be set by onAttach.
     */
    override fun createViewModel(): FileBrowserViewModel {
        val vm = ViewModelProvider(this).get(FileBrowserViewModel::class.java)
        val sortMode = SortPrefs.getRecordSortMode(MyApplication.appContext, SortPrefs.getRecordKey(path))
        // The controller uses category 1007 and the same view model the fragment observes, and
        // FileOperatorListener reports its results to that view model.
        val controller = NormalFileOperateController(lifecycle, 1007, vm, sortMode)
        controller.setOperationListener(FileOperatorListener(vm, false))
        operateController = controller
        return vm
    }

    override fun createActionModeCallback(
        recentOperateBridge: FileActionCallback.SelectionProvider
    ): FileActionCallback.FileOperationListener? {
        return operateController?.getCurrentListener()
    }

    override fun getFileAdapter(): FileActionCallback? = FilePreviewView.FilePreviewViewHelper.getDefaultFileAdapter(this)

    override fun setPreviewCallbacks(operate: FilePreviewCallbacks) {
        previewController = operate
    }

    override fun getFragment(): Fragment {
        return this
    }

    /**
     * Maps each dragged bean to its index in the current file list and collects the item view only
     * for holders that are bound; off-screen items are left out and null comes back when there is
     * no state.
     */
    override fun getFileList(): ArrayList<View>? {
        val dragFileList = DragUtils.getFileBeans()
        val dragViewList = ArrayList<View>()
        val fileList = fragmentViewModel?.selectionState?.value?.fileList ?: return null
        val dataListSize = fileList.size

        dragFileList?.forEach { item ->
            val currentPosition = fileList.indexOf(item)
            if (currentPosition in 0 until dataListSize) {
                val dragView = recyclerView?.findViewHolderForAdapterPosition(currentPosition)?.itemView
                if (dragView != null) dragViewList.add(dragView)
            }
        }
        return dragViewList
    }

    /**
     * Builds an item for the path, marks it with localType 2 when it is a directory on disk, and,
     * if it counts as a directory, opens it with the same scroll capture as onItemClick.
     */
    override fun onItemRemoved(path: String) {
        val file = FileItem2()
        file.mData = path
        if (File(path).isDirectory) {
            file.localType = 2
        }

        if (file.isDir) {
            val recyclerView = fragmentRecyclerView ?: return
            val paddingTop = recyclerView.paddingTop

            val raw: Int = gridLayoutManager?.findFirstVisibleItemPosition() ?: 0
            val firstView: View? = gridLayoutManager?.findViewByPosition(raw)
            val offset = firstView?.top ?: paddingTop
            fragmentViewModel?.openFile(mActivity, file, raw, offset - paddingTop)
        }
    }

    /**
     * Moves the view to a path chosen elsewhere: the field, the path info root and the view
     * model's current path are all updated.
     */
    override fun navigateTo(currentPath: String) {
        this.path = currentPath
        fragmentViewModel?.pathInfo?.updateRootPath(currentPath)
        fragmentViewModel?.setCurrentPathFromOtherSide(currentPath)
    }

    override fun setupToolbar(toolbar: COUIToolbar?) {
        this.mToolbar = toolbar
    }

    /**
     * The title reported here is the current path from the position model, not the title field.
     */
    override fun getTitle(): String = getCurrentPath()

    fun getCurrentPath(): String {
        return fragmentViewModel?.positionModel?.value?.mCurrentPath ?: ""
    }

    /**
     * Arguments are read only when an activity is present and a bundle exists; otherwise path,
     * flags and the adapter stay unset.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity?.let {
            mActivity = activity as BaseVMActivity
            val bundle = arguments ?: return
            path = bundle.getString("CurrentDir")
            title = bundle.getString("P_TITLE")
            isInit = bundle.getBoolean("P_INIT_LOAD", false)
            gridAdapter = FileBrowserAdapter(it, lifecycle)
            gridAdapter!!.setHasStableIds(true)
            fromDetail = bundle.getBoolean("fromDetail")
            fromOTGList = bundle.getBoolean("fromOTGList")
            childDisplay = bundle.getBoolean("childdisplay", false)
            isLoadData = bundle.getBoolean("loaddata", false)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        FileManagerLog.debugWithTag(TAG, "onDestroy")
        // The highlight animation, the path bar listener and the side-nav controller are released;
        // the controller is cleared so a later setEditable builds a new one.
        HighlightUtil.endAnimation()
        pathBar?.setPathSelectListener(null)
        sideNavGridController?.destroy()
        sideNavGridController = null
    }

    override fun onDestroyView() {
        FileManagerLog.info(TAG, "onDestroyView")
        // The animator is released before the base view teardown.
        mFolderTransformAnimator.release()
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        // Clearing the flag lets the next onResume show the empty view again for an empty list.
        hasShowEmpty = false
    }

    override fun onResume() {
        super.onResume()
        FileManagerLog.debugWithTag(TAG, "onResume hasShowEmpty:$hasShowEmpty")
        if (hasShowEmpty) {
            return
        }
        // An empty file list is shown as empty again on resume; a null state leaves the view as it
        // is.
        if (fragmentViewModel?.selectionState?.value?.fileList?.isEmpty() == true) {
            showEmptyView()
        }
    }

    private fun closePreview() {
        previewController?.clearSelection()
    }

    /**
     * True means the preview pane took the click, so the file is not opened by the operate
     * controller.
     */
    private fun previewClickedFile(file: FileItem2?, clickFileLiveData: MutableLiveData<FileItem2>?): Boolean {
        return previewController?.handleItemClick(file, clickFileLiveData) ?: false
    }

    private fun isPreviewOpen(): Boolean {
        return previewController?.isEditing() ?: false
    }

    /**
     * The operate controller's edit mode follows whether the preview is editing; the files then go
     * to the preview, where null clears its selection.
     */
    private fun previewEditedFiles(files: List<FileItem2>?): Boolean {
        operateController?.setEditMode(isPreviewOpen())
        return previewController?.onFilesSelected(files) ?: false
    }

    private fun setScanModeMenuIcon(
        menuItem: MenuItem,
        title: String,
        visibleCommonActionBar: Boolean,
        icon: Int
    ) {
        // With activity state 2, a non-empty list and a child display, the item moves to the
        // overflow as plain text with no icon.
        if (mActivity?.state?.value == 2
            && fragmentViewModel?.selectionState?.value?.fileList?.isNotEmpty() == true
            && childDisplay
        ) {
            menuItem.apply {
                setIcon(null)
                setTitle(title)
                setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            }
            return
        }

        menuItem.apply {
            setTitle(null)
            // Otherwise the item shows as an icon; visibleCommonActionBar true sets it directly
            // and false animates the change.
            if (visibleCommonActionBar) {
                setIcon(icon)
            } else {
                AnimationHelper.animateIconChange(this, icon, mActivity)
            }
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
        }
    }

    internal fun updateScanModeMenu(
        toolbar: COUIToolbar,
        visibleCommonActionBar: Boolean = true,
    ) {
        val pictureModeItem = toolbar.menu.findItem(R.id.actionbar_scan_mode)
        pictureModeItem?.let { menuItem ->
            val listModelContent: String
            val listModelIcon: Int
            // Scan mode 1 gets the grid icon and palace_view label; any other value, null
            // included, gets the list icon and list_view label.
            if (fragmentViewModel?.scanModeLiveData?.value == 1) {
                listModelContent = MyApplication.appContext.getString(CommonR.string.palace_view)
                listModelIcon = CommonR.drawable.color_tool_menu_ic_mode_grid
            } else {
                listModelContent = MyApplication.appContext.getString(CommonR.string.list_view)
                listModelIcon = CommonR.drawable.color_tool_menu_ic_mode_list
            }
            menuItem.contentDescription = listModelContent
            setScanModeMenuIcon(menuItem, listModelContent, visibleCommonActionBar, listModelIcon)
        }
    }

    /**
     * The settings item follows the flag, and the add item is always hidden.
     */
    private fun setToolbarMenuVisible(toolbar: COUIToolbar, visibleCommonActionBar: Boolean) {
        // 设置
        toolbar.menu.findItem(R.id.action_setting)?.isVisible = visibleCommonActionBar
        // 添加
        toolbar.menu.findItem(R.id.action_add)?.isVisible = false
    }

    private fun refreshSelectToolbar(toolbar: COUIToolbar) {
        val checkedCount = fragmentViewModel?.selectionState?.value?.selectedList?.size ?: 0
        // The title shows select-all when the view model's item count equals the selected count.
        val isSelectAll = fragmentViewModel?.getItemCount() == fragmentViewModel?.selectionState?.value?.selectedList?.size
        ToolbarUtils.updateEditModeTitle(toolbar, checkedCount, isSelectAll)
        // Operations are enabled only with at least one selection and no drag in progress; the
        // compressed-file flag comes from the selected files.
        val enableOperation = fragmentViewModel?.selectionState?.value?.selectedList?.isNotEmpty() == true
                && !DragUtils.isDragStarted()
        if (mActivity is NavigationInterface) {
            val navigation = mActivity as NavigationInterface
            navigation.setNavigateItemAble(
                enableOperation,
                FileUtils2.containsCompressedFile(fragmentViewModel?.getSelectedFiles())
            )
        }
    }

    /**
     * The edit icon shows only when the activity state is 1, the list is not empty and the flag is
     * true; callers pass childDisplay as that flag.
     */
    private fun setEditMenuIcon(toolbar: COUIToolbar, visibleEditActionBar: Boolean) {
        val editTitleItem = toolbar.menu.findItem(R.id.actionbar_edit)
        editTitleItem?.let { menuItem ->
            if (mActivity?.state?.value == 1
                && fragmentViewModel?.selectionState?.value?.fileList?.isNotEmpty() == true
                && visibleEditActionBar
            ) {
                menuItem.setIcon(CommonR.drawable.color_tool_menu_ic_edit)
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
                return
            }
            menuItem.apply {
                setIcon(null)
                setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            }
        }
    }

    /**
     * Edit is offered only when the current list has files.
     */
    private fun setEditMenuVisible(toolbar: COUIToolbar) {
        val editTitleItem = toolbar.menu.findItem(R.id.actionbar_edit)
        editTitleItem?.let { menuItem ->
            menuItem.isVisible = fragmentViewModel?.selectionState?.value?.fileList?.isNotEmpty() == true
        }
    }

    /**
     * Replaces the whole menu with the edit-mode menu and centres the title; the up button is
     * turned off.
     */
    private fun updateEditActionBarStyle(toolbar: COUIToolbar) {
        mActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(false)
        toolbar.run {
            menu.clear()
            setIsTitleCenterStyle(true)
            inflateMenu(CommonR.menu.menu_edit_mode)
        }
        mActivity?.let {
            ToolbarUtils.updateToolbarMenuTint(toolbar, it)
        }
    }

    /**
     * Rebuilds the browsing menu from scratch, so visibility, settings and preview items must all
     * be applied again after inflation.
     */
    private fun updateListModelActionBarStyle(toolbar: COUIToolbar) {
        if (mActivity?.supportActionBar != null) {
            initBackBtnForActionBar(fragmentViewModel?.positionModel?.value?.mCurrentPath)
        }

        toolbar.run {
            menu.clear()
            setIsTitleCenterStyle(false)
            title = this@OtgFileFragment.title
            inflateMenu(R.menu.file_browser_menu)
            setEditMenuVisible(this)
            setToolbarMenuVisible(this, !childDisplay)
            // The preview controller may adjust the freshly inflated menu last.
            previewController?.updateMenu(menu)
        }

        mActivity?.let {
            ToolbarUtils.updateToolbarMenuTint(toolbar, it)
        }
    }

    private fun initSideNavGridController() {
        // Needs both the recycler and the activity's side navigation bar; if either is missing the
        // controller stays null.
        if (sideNavGridController == null) {
            val recyclerView = fragmentRecyclerView ?: return
            val sideNavigationBar = mActivity?.sideNavigationBar ?: return
            sideNavGridController = SideNavGridController(recyclerView, sideNavigationBar)
        }
    }

    /**
     * The count on the sort entry is updated on every state. Outside list model 2 the preview is
     * cleared, empty or list view is chosen and the menus are refreshed; in list model 2 only the
     * selection toolbar, the data and the preview are updated.
     */
    fun refreshUiState(uiState: app.filelist.FileListState, viewModule: FileBrowserViewModel) {
        FileManagerLog.debugWithTag(
            TAG,
            "SuperListUiModel uiState =" + uiState.fileList.size + "," + uiState.selectedList.size + "," + uiState.keyWord
        )
        mSortPopupView?.setCountText(viewModule.getItemCount())
        HighlightUtil.endAnimation()

        if (uiState.stateModel.getListModel().value != 2) {
            previewEditedFiles(null)
            if (uiState.fileList.isEmpty()) {
                showEmptyView()
            } else {
                hideEmptyView()
            }
            mToolbar?.let {
                updateScanModeMenu(it)
                setEditMenuVisible(it)
                setEditMenuIcon(it, childDisplay)
            }
            initBackBtnForActionBar(viewModule.positionModel.value?.mCurrentPath)
            // Only ArrayList lists are passed to the adapter; other list types leave the shown
            // data unchanged.
            if (uiState.fileList is ArrayList<*>) {
                gridAdapter?.let {
                    it.setFilterKey(uiState.keyWord)
                    mFolderTransformAnimator.setIsFolderInAnimation(viewModule.needReload)
                    it.setData(uiState.fileList as ArrayList<FileItem2>, uiState.selectedList, viewModule.isFromDetail())
                }
            }
        } else {
            mToolbar?.let {
                refreshSelectToolbar(it)
            }
            if (uiState.fileList is ArrayList<*>) {
                mFolderTransformAnimator.setIsFolderInAnimation(viewModule.needReload)
                gridAdapter?.setData(uiState.fileList as ArrayList<FileItem2>, uiState.selectedList, viewModule.isFromDetail())
                previewEditedFiles(fragmentViewModel?.getSelectedFiles())
            }
            // The floating button stays hidden for as long as selection mode lasts.
            floatingButton?.visibility = View.GONE
        }
    }

    fun updateListMode(viewModule: FileBrowserViewModel, listModel: Int) {
        // Before the display mode is initialised, only the toolbar tag is set; later list-mode
        // leaves then pass a true tag to changeActionModeAnim.
        if (!viewModule.displayModeState.initState) {
            mToolbar?.setTag(CommonR.id.toolbar_animation_id, true)
            return
        }
        FileManagerLog.debugWithTag(TAG, "listModel=$listModel")
        // Entering list model 2 shows the bottom navigation, puts the adapter in choice mode, pads
        // the list above the navigation view and switches the toolbar to the edit style.
        if (listModel == 2) {
            HighlightUtil.cancelAnimation()
            (mActivity as? NavigationInterface)?.showNavigation()
            gridAdapter?.let {
                it.setChoiceModeWithNotify(true)
                it.initListChoiceModeAnimFlag(true)
            }
            previewEditedFiles(fragmentViewModel?.getSelectedFiles())
            fragmentRecyclerView?.let {
                val bottomView = mActivity?.findViewById<View>(R.id.navigation_tool)
                it.setPadding(
                    it.paddingLeft,
                    it.paddingTop,
                    it.paddingRight,
                    ViewUtils.getListBottomPadding(it, bottomView)
                )
            }
            mToolbar?.let {
                changeActionModeAnim(it, Runnable {
                    updateEditActionBarStyle(it)
                    refreshSelectToolbar(it)
                })
                it.setTag(CommonR.id.toolbar_animation_id, true)
            }
            floatingButton?.visibility = View.GONE
        } else {
            val previewFile = fragmentViewModel?.previewFile?.value
            previewClickedFile(previewFile, fragmentViewModel?.previewFile)
            gridAdapter?.let {
                it.setChoiceModeWithNotify(false)
                it.initListChoiceModeAnimFlag(false)
            }
            fragmentRecyclerView?.let {
                it.setPadding(
                    it.paddingLeft,
                    it.paddingTop,
                    it.paddingRight,
                    MyApplication.appContext.resources
                        .getDimensionPixelSize(CommonR.dimen.ftp_text_margin_bottom)
                )
            }
            mToolbar?.let {
                val runnable = Runnable {
                    updateListModelActionBarStyle(it)
                    updateScanModeMenu(it)
                }
                changeActionModeAnim(it, runnable, it.getTag(CommonR.id.toolbar_animation_id) == true)
                it.setTag(CommonR.id.toolbar_animation_id, true)
            }
            (mActivity as? NavigationInterface)?.hideNavigation()
            floatingButton?.visibility = View.VISIBLE
        }
    }

    fun handlePendingSelection(
        viewModule: FileBrowserViewModel,
        positionModel: FileBrowserViewModel.PositionModel
    ) {
        // Ignored until the display mode is initialised; the path bar is updated only when its
        // path differs.
        if (!viewModule.displayModeState.initState) return
        HighlightUtil.endAnimation()
        pathBar?.let {
            if (it.getCurrentPath() != positionModel.mCurrentPath) {
                it.setCurrentPath(positionModel.mCurrentPath)
            }
        }

        // Posted with no delay so the scroll runs after the pending layout; the stored position
        // and offset then go back to 0, so a later emission does not repeat the scroll.
        appBarLayout?.postDelayed({
            gridLayoutManager?.scrollToPositionWithOffset(positionModel.mPosition, positionModel.mOffset)
            viewModule.positionModel.value?.mPosition = 0
            viewModule.positionModel.value?.mOffset = 0
            viewModule.needScroll = false
        }, 0)
    }

    fun refreshData() {
        fragmentViewModel?.reloadCurrentPath()
    }

    override fun setEditable(sideNavigationStatus: Boolean): Boolean {
        // Scan mode 1 opts out and returns false; in other modes a running animation returns true
        // without starting another one.
        if (fragmentViewModel?.scanModeLiveData?.value == 1) {
            return false
        }
        initSideNavGridController()
        val controller = sideNavGridController ?: return false
        if (controller.isDoingAnimation()) {
            return true
        }
        val windowWidth: Int = ViewUtils.getScreenSize(activity).x
        val sideWidth: Int = mActivity?.sideNavigationBar?.drawerViewWidth ?: 0

        // The grid animates to the side navigation state using the screen width, the drawer width
        // and 3 as the last argument.
        sideNavGridController?.doOpenOrCloseAnimation(sideNavigationStatus, windowWidth, sideWidth, 3)
        return true
    }

    override fun getSelectedCount(): Int {
        return fragmentViewModel?.scanModeLiveData?.value ?: 1
    }

    override fun isSelectionMode(): Boolean {
        return fragmentViewModel?.isSelectionMode() ?: false
    }

    override fun initViews() {
        // Leaves selection mode when in it, otherwise does nothing.
        if (isSelectionMode()) {
            fragmentViewModel?.setSelectionMode(1)
        }
    }
}
