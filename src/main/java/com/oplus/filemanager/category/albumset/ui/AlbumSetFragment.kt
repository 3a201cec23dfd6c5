/*
 * Shows album sets in a RecyclerView on a GridLayoutManager and handles the toolbar's search,
 * scan-mode switch and settings items. initView finds the views and sets up the toolbar. onAttach
 * builds the adapter and reads the launch arguments. initData creates the ViewModel, configures
 * the grid and schedules the padding pass. startObserve then, one frame later, registers
 * UiStateHandler on the album list and ScanModeObserver on the scan mode. The scanModeChanged flag
 * links them: code that sets it makes the next scan-mode emission apply its layout at once, and
 * any later emission plays the switch animation instead.
 */
package com.oplus.filemanager.category.albumset.ui

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.view.DragEvent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager

import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.MyApplication
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.controller.FileEmptyController
import com.velvatra.common.controller.LoaderControllerViewModel
import com.velvatra.common.controller.LoadingController
import com.velvatra.common.dragselection.DragDropSelectionViewModel
import com.velvatra.common.filepreview.FilePreviewCallbacks
import com.velvatra.common.filepreview.FilePreviewView
import com.velvatra.common.helper.uiconfig.UIConfigMonitor
import com.velvatra.common.utils.AnimationHelper
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.DragScrollHelper
import com.velvatra.common.utils.FileInfo
import com.velvatra.common.utils.FileManagerConfig
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.Log
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.ToolbarUtils
import com.velvatra.common.utils.ViewUtils
import com.velvatra.common.view.FileManagerRecyclerView
import com.velvatra.fileoperate.FileOperatorListener
import com.velvatra.fileoperate.NormalFileOperateController
import com.google.android.material.appbar.AppBarLayout
import com.oplus.filemanager.category.albumset.R
import com.oplus.filemanager.category.albumset.adapter.AlbumSetAdapter

import app.filelist.BaseVMFragment
import app.callback.ItemClickListener
import app.filelist.ListItemHolder
import app.filelist2.FileActionCallback
import app.screen.fold.ConfigEvent

import decoration.FileBrowserSettings

import scanmode.OnAnimEndListener
import scanmode.OnSwitchListener
import scanmode.ScanModeAnimHelper

import search.GlobalSearchController

import app.toolbar.ToolbarLayoutListener

import app.sidenav.animation.SideNavGridController


class AlbumSetFragment : BaseVMFragment<AlbumSetFragmentViewModel>(), ItemClickListener,
    FilePreviewView {
    /**
     * Preview host callbacks set through setPreviewCallbacks; when isEmbedded() is true, initView
     * does not look up its own toolbar and initToolbar adds no status bar padding.
     */
    private var operate: FilePreviewCallbacks? = null
    private var loadingController: LoadingController? = null
    private var sideNavHelper: SideNavGridController? = null
    private var recyclerView: FileManagerRecyclerView? = null
    private var recyclerViewHelper: ScanModeAnimHelper? = null
    private var mToolbar: COUIToolbar? = null
    private var viewModel: AlbumSetFragmentViewModel? = null
    private var title: String? = null
    private var adapter: AlbumSetAdapter? = null
    private var layoutManager: GridLayoutManager? = null
    /**
     * Read from the "loaddata" argument in onAttach; when true, initData finishes by calling
     * onResumeLoadData itself.
     */
    private var loadDataOnResume = false
    /**
     * Mirrored into the "childdisplay" argument, so onAttach reads it back after restoreState;
     * when true, the settings item and the up arrow are hidden.
     */
    private var childDisplay = false
    /**
     * Lazy, so the controller is created on the first show, hide or refresh call and is bound to
     * this fragment's lifecycle.
     */
    private val emptyController = lazy {
        FileEmptyController(lifecycle)
    }
    /**
     * Set by showEmptyView and cleared in onPause; onResume checks it so the empty view is not
     * shown twice while resumed.
     */
    private var mHasShowEmpty = false
    private var dragHelper: DragScrollHelper? = null

    /**
     * The same selection model is passed to the controller and its result listener.
     */
    private val fileOperateController: NormalFileOperateController by lazy {
        // Built on first use by createActionModeCallback, onFilesChanged or getFileAdapter, and
        // all three share this one instance.
        val dragSelection = DragDropSelectionViewModel()
        NormalFileOperateController(lifecycle, 1, dragSelection, 9).apply {
            setOperationListener(FileOperatorListener(dragSelection))
        }
    }

    fun getRecyclerView(): FileManagerRecyclerView? = recyclerView

    override fun createActionModeCallback(
        recentOperateBridge: FileActionCallback.SelectionProvider
    ): FileActionCallback.FileOperationListener? {
        // recentOperateBridge is ignored; the listener always comes from the shared operate
        // controller.
        return fileOperateController.getCurrentListener()
    }

    override fun setPreviewCallbacks(callback: FilePreviewCallbacks?) {
        operate = callback
    }
    
    /**
     * Stops any drag auto-scroll first, so it cannot move the list again after the jump to the
     * top.
     */
    override fun initData() {
        dragHelper?.stopDragScroll()
        recyclerView?.scrollToTop()
    }

    fun getViewModel(): AlbumSetFragmentViewModel? = viewModel
    
    override fun refreshView() {
    }

    override fun showLoading() {
        // A missing ViewModel or value counts as mode 1; in any other mode the adapter is not
        // rebound. onUIConfigChanged also calls this.
        if ((viewModel?.scanMode?.value ?: 1) == 1) adapter?.notifyDataSetChanged()
    }

    /**
     * The flag is written back into arguments so a recreated fragment restores it in onAttach.
     */
    override fun setMenuVisible(isVisible: Boolean) {
        childDisplay = isVisible
        arguments?.putBoolean("childdisplay", childDisplay)
        mToolbar?.let { setSettingMenuVisible(it, !childDisplay) }
        getBaseVMActivity()?.supportActionBar?.setDisplayHomeAsUpEnabled(!childDisplay)
    }

    override fun hideLoading() {
        recyclerView?.scrollToTop()
    }

    override fun getFragment() = this

    override fun onFilesChanged(operate: Int, fileNameList: List<*>?) {
        activity?.let {
            // Entries that are not Strings are dropped before the controller sees the list; a null
            // list stays null.
            fileOperateController.onSelectionChanged(it, operate, fileNameList?.filterIsInstance<String>())
        }
    }

    fun getPageId() = 13

    /**
     * Starts true, so the first scan-mode emission is applied directly instead of animated.
     */
    private var scanModeChanged = true

    /**
     * Read and clear: only the first caller after the flag is set gets true.
     */
    private fun consumeScanModeChanged(): Boolean {
        val result = scanModeChanged
        scanModeChanged = false
        return result
    }

    fun setTitle(title: String?) {
        this.title = title
    }

    /**
     * The same decoration instance is added to the RecyclerView in initData, and applyScanMode
     * updates its span count.
     */
    private val itemDecoration: ListItemHolder by lazy {
        FileBrowserSettings.getItemDecoration(1, 0)
    }

    override fun createPermissionEmptyView(viewGroup: ViewGroup?) {
        super.createPermissionEmptyView(viewGroup)
        super.updatePermissionEmptyMarginTop()
    }

    /**
     * Sets the top padding to the app bar's total height; with clipToPadding off (see initData),
     * rows can scroll beneath it. It then sets scanMode to its own current value with the flag
     * raised. LiveData.setValue notifies observers even when the value is unchanged, so
     * ScanModeObserver reapplies the layout right away, without animation.
     */
    private fun applyRecyclerPadding(recyclerView: FileManagerRecyclerView) {
        // Runs from a callback posted to the toolbar, which can fire after the fragment is
        // detached.
        if (!isAdded) return
        recyclerView.setPadding(
            recyclerView.paddingLeft,
            ViewUtils.getAppBarTotalHeight(appBarLayout, 0),
            recyclerView.paddingRight,
            MyApplication.getAppContext().resources.getDimensionPixelSize(com.velvatra.common.R.dimen.content_margin_bottom)
        )
        scanModeChanged = true
        viewModel?.scanMode?.value = viewModel?.scanMode?.value
    }

    /**
     * The helper is created only when both the RecyclerView and the activity's side navigation bar
     * exist; otherwise it stays null and setEditable returns false.
     */
    private fun initSideNavHelper() {
        if (sideNavHelper == null) {
            recyclerView?.let { view ->
                getBaseVMActivity()?.sideNavigationBar?.let { bar ->
                    sideNavHelper = SideNavGridController(view, bar)
                }
            }
        }
    }

    override fun isSelectionMode(): Boolean = mHasShowEmpty

    /**
     * Falls back to 1 when there is no ViewModel or no value yet.
     */
    fun getScanMode(): Int = viewModel?.scanMode?.value ?: 1

    /** The preview host reads the list page's scan mode under this name (1: list). */
    override fun getSelectedCount(): Int = getScanMode()

    /**
     * The span count comes from FileBrowserSettings for the given mode. The layout manager and the
     * item decoration get the same value, then every item is rebound with the new view type. The
     * adapter's albumId is stamped with the current elapsed realtime. When the host is
     * AlbumSetActivity, getAdAd()'s refreshAdLayout is also called.
     */
    private fun applyScanMode(scanMode: Int) {
        val spanCount = FileBrowserSettings.getSpanCount(activity, scanMode, 1)
        layoutManager?.spanCount = spanCount
        itemDecoration.setSpanCount(spanCount)
        adapter?.apply {
            setViewType(scanMode)
            notifyDataSetChanged()
            albumId = SystemClock.elapsedRealtime()
            if (this@AlbumSetFragment.activity is AlbumSetActivity) {
                ((this@AlbumSetFragment.activity as? AlbumSetActivity)?.getAdAd())?.refreshAdLayout()
            }
        }
    }

    /**
     * Mode 1 gets the palace_view text and the grid icon; any other value, null included, gets
     * list_view and the list icon. With isSmoothScroll true the icon is swapped at once; with
     * false, scrolling stops and the icon change is animated. ScanModeObserver passes its
     * scanChanged flag here, and UiStateHandler uses the default.
     */
    private fun updateScanModeMenuItem(toolbar: COUIToolbar, isSmoothScroll: Boolean = true) {
        toolbar.menu.findItem(R.id.actionbar_scan_mode)?.apply {
            val resources = MyApplication.getAppContext().resources
            val scanMode = viewModel?.scanMode?.value
            val (title, iconRes) = when (scanMode) {
                1 -> resources.getString(com.velvatra.common.R.string.palace_view) to com.velvatra.common.R.drawable.color_tool_menu_ic_mode_grid
                else -> resources.getString(com.velvatra.common.R.string.list_view) to com.velvatra.common.R.drawable.color_tool_menu_ic_mode_list
            }
            contentDescription = title
            if (isSmoothScroll) {
                setIcon(iconRes)
            } else {
                recyclerView?.stopScroll()
                AnimationHelper.animateIconChange(this, iconRes, getBaseVMActivity())
            }
        }
    }

    private fun updateMenuItems(toolbar: COUIToolbar) {
        val editMenuItem = toolbar.menu.findItem(R.id.actionbar_edit)
        // The edit item is hidden on every list update.
        editMenuItem?.isVisible = false
        setSettingMenuVisible(toolbar, !childDisplay)
    }

    private fun setSettingMenuVisible(toolbar: COUIToolbar, isVisible: Boolean) {
        toolbar.menu.findItem(R.id.action_setting)?.apply {
            this.isVisible = isVisible
        }
    }

    override fun startObserve() {
        // Deferred to the RecyclerView's message queue; if recyclerView is null, no observers are
        // ever registered.
        recyclerView?.post {
            startObservingData()
        }
    }

    private fun startObservingData() {
        // The posted runnable can run after detach, so it checks isAdded before touching the
        // ViewModel.
        if (!isAdded) return
        viewModel?.let {
            it.albumList.observe(this, Observer(UiStateHandler(this)))
            observeScanMode()
            showLoadingState()
        }
    }

    private fun showLoadingState() {
        activity?.let {
            // The lambda returns true only when the current album list holds at least one file,
            // and false when the value is null.
            loadingController = LoadingController(
                it, this
            ).apply {
                observeLiveData(viewModel?.loadingState) {
                    viewModel?.albumList?.value?.fileList?.isNotEmpty() == true
                }
            }
        }
    }

    private fun observeScanMode() {
        viewModel?.scanMode?.observe(this, Observer(ScanModeObserver(this)))
    }

    override fun restoreState(inState: Bundle?) {
        // Replaces arguments with the saved bundle, even null; onAttach then stops before reading
        // any flags.
        arguments = inState
    }

    private fun getMFileEmptyController(): FileEmptyController {
        return emptyController.value
    }

    /**
     * Needs mToolbar and rootView from initView. adaptToolbar receives the base class toolbar
     * field, which initView sets to mToolbar.
     */
    private fun initToolbar() {
        mToolbar?.apply {
            setTitle(this@AlbumSetFragment.title)
            setTitleMarginStart(0)
            setIsTitleCenterStyle(false)
            inflateMenu(R.menu.album_set_menu)
            setSettingMenuVisible(this, !childDisplay)
        }
        if (operate?.isEmbedded() != true) {
            rootView?.apply {
                setPadding(
                    paddingLeft,
                    com.coui.appcompat.panel.COUIPanelMultiWindowUtils.getStatusBarHeight(getBaseVMActivity()),
                    paddingRight,
                    paddingBottom
                )
            }
        }
        getBaseVMActivity()?.apply {
            setSupportActionBar(this@AlbumSetFragment.mToolbar)
            supportActionBar?.run {
                setDisplayHomeAsUpEnabled(!childDisplay)
                setHomeAsUpIndicator(couiappcompat.R.drawable.coui_back_arrow)
            }
        }
        getBaseVMActivity()?.let { cur ->
            ToolbarUtils.adaptToolbar(toolbar, cur)
        }
    }

    private fun showEmptyView() {
        // Without both an activity and a root view, only the log line runs, and mHasShowEmpty
        // stays false.
        if (getBaseVMActivity() != null && rootView != null) {
            getMFileEmptyController().showFileEmptyView(
                getBaseVMActivity()!!,
                rootView!!
            )
            mHasShowEmpty = true
            operate?.notifyListFragment()
        }
        Log.d(TAG, "showEmptyView")
    }

    override fun dismissDialogs() {
    }

    override fun handleDrag(event: DragEvent): Boolean {
        dragHelper?.handleDragScroll(event)
        // Returns false when there is no drag helper; otherwise it returns whether this event
        // changed the scroll offset.
        return dragHelper?.hasOffsetChanged() ?: false
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity?.let {
            setBaseActivity(getActivity() as BaseVMActivity)
            // Stable IDs are turned on before the adapter is attached in initData.
            adapter = AlbumSetAdapter(
                it,
                lifecycle
            )
            adapter?.setHasStableIds(true)
            // With no arguments, the flags keep their false defaults and no title is set.
            val bundle = arguments ?: return
            loadDataOnResume = bundle.getBoolean("loaddata", false)
            childDisplay = bundle.getBoolean("childdisplay", false)
            // -1 means no title resource was passed.
            val titleResId = bundle.getInt("TITLE_RES_ID", -1)
            if (titleResId != -1) setTitle(getString(titleResId))
        }
    }

    override fun setupToolbar(toolbar: COUIToolbar?) {
        this.mToolbar = toolbar
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The menu is inflated into the supplied Menu, but visibility is applied to mToolbar's own
        // menu.
        inflater.inflate(R.menu.album_set_menu, menu)
        mToolbar?.let { setSettingMenuVisible(it, !childDisplay) }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")
        // Released and nulled so a new helper is built by the next initSideNavHelper call.
        sideNavHelper?.destroy()
        sideNavHelper = null
    }

    override fun onItemClick(view: View, position: Int) {
        viewModel?.onItemClick(getBaseVMActivity(), position)
    }

    override fun onItemLongClick(view: View, dataPosition: Int) {
        // A long press only passes the data position to the ViewModel.
        viewModel?.onPositionChanged(dataPosition)
    }

    override fun onMenuItemSelected(item: MenuItem): Boolean {
        // A repeat click under key 101 is dropped and returns false; every other call returns
        // true, even for unknown items.
        if (CommonUtils.isRepeatClick(101)) return false
        when (item.itemId) {
            android.R.id.home -> getBaseVMActivity()?.onBackPressed()
            R.id.actionbar_search -> {
                Injector.injectFactory<GlobalSearchController>()?.startSearch(
                    activity,
                    1
                )
                OptimizeStatisticsUtil.reportPageSearch("image_set")
                StatisticsUtils.statisticsPageExposure(activity, "", "search", "category_image_set")
            }
            R.id.actionbar_scan_mode -> {
                // The new mode comes back through ScanModeObserver. The flag is normally already
                // consumed by then, so the switch animates.
                getBaseVMActivity()?.let { viewModel?.switchScanMode(it) }
                OptimizeStatisticsUtil.clickScanMode("image_set")
            }
            R.id.action_setting -> {
                // The settings item calls onActivityDetached on the injected
                // ToolbarLayoutListener.
                Injector.injectFactory<ToolbarLayoutListener>()
                    ?.onActivityDetached(activity)
                OptimizeStatisticsUtil.reportPageSetting("image_set")
                StatisticsUtils.statisticsPageExposure(activity, "", "setting", "category_image_set")
            }
        }
        return true
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean = false

    override fun onPause() {
        super.onPause()
        // Cleared so the next onResume checks the list for emptiness again.
        mHasShowEmpty = false
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume hasShowEmpty:$mHasShowEmpty")
        if (mHasShowEmpty) return
        val data = viewModel?.albumList
        // Shows the empty view only when a list value exists and is empty; a null value does
        // nothing.
        data?.value?.fileList?.run { if (isEmpty()) showEmptyView() }
    }

    override fun onResumeLoadData() {
        if (!isAdded) return
        checkShowPermissionEmpty()
        viewModel?.initLoader(LoaderControllerViewModel.get(this))
        // 0 means no saved mode. A saved mode that differs from the current one raises the flag,
        // so ScanModeObserver applies it without animation. Example: saved 2 while current is 1
        // gives flag true, value 2, the host's handleItemClick(null, null), and then
        // applyScanMode(2) again at the end.
        val scanMode = FileManagerConfig.getInt("album_scan_mode", 0)
        if (scanMode != 0) {
            val currentScanMode = viewModel?.scanMode?.value
            if (viewModel == null || currentScanMode == null || currentScanMode != scanMode) {
                scanModeChanged = true
                viewModel?.scanMode?.value = scanMode
                if (scanMode == 2) {
                    operate?.handleItemClick(null, null)
                }
            }
        }
        val bundle = arguments ?: return
        // A one-shot request: the toolbar is installed as the action bar again and the flag is
        // cleared so it does not repeat.
        if (bundle.getBoolean("reset_toolbar", false)) {
            getBaseVMActivity()?.setSupportActionBar(mToolbar)
            getBaseVMActivity()?.supportActionBar?.run {
                setDisplayHomeAsUpEnabled(!childDisplay)
                setHomeAsUpIndicator(couiappcompat.R.drawable.coui_back_arrow)
            }
            bundle.putBoolean("reset_toolbar", false)
        }
        viewModel?.apply {
            // Mode 2 is always reapplied here, even when the mode did not change.
            if (this.scanMode.value == 2) {
                applyScanMode(2)
            }
        }
    }

    override fun onUIConfigChanged(keys: Collection<ConfigEvent>) {
        // Only screen-size changes act. Mode 2 recomputes its span count through getSpanCount,
        // which receives the activity.
        if (UIConfigMonitor.isScreenSizeChanged(keys)) {
            val scanMode = viewModel?.scanMode?.value ?: 1
            if (scanMode == 2) applyScanMode(scanMode)
            if (getBaseVMActivity() != null) {
                getMFileEmptyController().refreshEmptyView()
            }
            showLoading()
        }
    }

    /**
     * Returns false when there is no ViewModel.
     */
    override fun pressBack(): Boolean = viewModel?.hasMoreData() ?: false

    /**
     * Returns false in mode 1 or when no side-nav helper can be built. While an animation is
     * running it returns true and does not start another one. Otherwise it animates with the full
     * screen width and the drawer width, which is 0 without a navigation bar.
     */
    override fun setEditable(editable: Boolean): Boolean {
        if (viewModel?.scanMode?.value == 1) return false
        initSideNavHelper()
        val navHelper = sideNavHelper ?: return false
        if (navHelper.isDoingAnimation()) return true
        val navWidth = ViewUtils.getScreenSize(activity).x
        val drawerWidth = getBaseVMActivity()?.sideNavigationBar?.drawerViewWidth ?: 0
        sideNavHelper?.doOpenOrCloseAnimation(editable, navWidth, drawerWidth, 1)
        return true
    }

    override fun isEmpty2(): Boolean = false

    fun initViewModelData() {
    }

    override fun initViews() = initViewModelData()

    override fun getFileAdapter(): FileActionCallback? = fileOperateController

    override fun getTitle(): String = ""

    override fun onReturn() {
    }

    override fun navigateTo(currentPath: String) {
    }

    override fun initData(savedInstanceState: Bundle?) {
        // The ViewModel is created only once per fragment.
        viewModel ?: run {
            viewModel = ViewModelProvider(this)[AlbumSetFragmentViewModel::class.java]
        }
        recyclerView?.run {
            // Starts with 1 span; applyScanMode sets the real count once the first scan-mode
            // emission arrives.
            val gridManager = GridLayoutManager(this@AlbumSetFragment.context, 1)
            gridManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // View type 105 spans the whole row
                    return if (this@AlbumSetFragment.adapter?.getItemViewType(position) == 105) {
                        gridManager.spanCount
                    } else {
                        1
                    }
                }
            })
            this@AlbumSetFragment.layoutManager = gridManager
            setNestedScrollingEnabled(true)
            addItemDecoration(itemDecoration)
            clipToPadding = false
            layoutManager = this@AlbumSetFragment.layoutManager!!
            // Zero durations make data and mode changes show at once, without item animations.
            itemAnimator?.setChangeDuration(0L)
            itemAnimator?.setAddDuration(0L)
            itemAnimator?.setMoveDuration(0L)
            itemAnimator?.setRemoveDuration(0L)
            this@AlbumSetFragment.adapter?.let {
                adapter = it
                it.setOnItemClickListener(this@AlbumSetFragment)
            }
            val customToolbar = mToolbar
            // Posted to the toolbar. If mToolbar is null, neither the padding nor the first
            // scan-mode re-dispatch ever happens.
            customToolbar?.post {
                applyRecyclerPadding(this@run)
            }
        }
        if (loadDataOnResume) onResumeLoadData()
    }

    override fun getLayoutResId(): Int {
        return R.layout.album_set_fragment
    }

    override fun getPermissionEmptyViewStubId(): Int {
        return R.id.common_permission_empty
    }

    override fun getFileList(): ArrayList<*>? {
        return null
    }

    override fun initView(rootView: View) {
        // rootView holds the coordinator layout, not the inflated root, so padding and empty views
        // attach to it.
        this.rootView = rootView.findViewById(R.id.coordinator_layout)
        appBarLayout = rootView.findViewById<AppBarLayout>(com.velvatra.common.R.id.appbar_layout)
        // When embedded, mToolbar keeps whatever setupToolbar gave it, possibly null.
        if (operate?.isEmbedded() != true) {
            mToolbar = rootView.findViewById<COUIToolbar>(com.velvatra.common.R.id.toolbar)
        }
        toolbar = mToolbar
        recyclerView = rootView.findViewById<FileManagerRecyclerView>(R.id.recycler_view)?.apply {
            recyclerViewHelper = ScanModeAnimHelper(this)
        }
        dragHelper = DragScrollHelper(recyclerView)
        // Runs last because it needs the toolbar and rootView found above.
        initToolbar()
    }

    companion object {
        private const val TAG = "AlbumSetFragment"
    }

    /**
     * On each album list emission, it shows or hides the empty view and refreshes the menu items,
     * including the scan mode icon. It then hands the list to the adapter and, when the host is
     * AlbumSetActivity, asks getAdAd() to requestSubAlbumSetAd with the adapter and the list.
     */
    private class UiStateHandler(private val fragment: AlbumSetFragment) :
        (AlbumSetFragmentViewModel.AlbumListResult) -> Unit {
        override fun invoke(state: AlbumSetFragmentViewModel.AlbumListResult) {
            Log.d(TAG, "mUiState =${state.fileList.size}")
            if (state.fileList.isEmpty()) {
                fragment.showEmptyView()
            } else {
                fragment.getMFileEmptyController().hideFileEmptyView()
            }
            fragment.mToolbar?.let { toolBar ->
                fragment.updateScanModeMenuItem(toolBar)
                fragment.updateMenuItems(toolBar)
            }
            fragment.adapter?.setData(state.fileList)
            fragment.adapter?.apply {
                if (fragment.getBaseVMActivity() is AlbumSetActivity) {
                    (fragment.getBaseVMActivity() as AlbumSetActivity).getAdAd()?.requestSubAlbumSetAd(
                        fragment.getBaseVMActivity()!!,
                        this,
                        state.fileList
                    )
                }
            }
        }
    }

    /**
     * Does nothing without mToolbar, and then the flag is not consumed either. With the flag set,
     * the layout is applied directly. Otherwise touch is blocked, scrolling stops and the switch
     * animation runs: ScrollCallback applies the new mode partway through, and TouchableCallback
     * restores touch at the end. In both cases the menu icon update is scheduled through delay.
     */
    private class ScanModeObserver(private val fragment: AlbumSetFragment) : (Int?) -> Unit {
        override fun invoke(scanMode: Int?) {
            fragment.mToolbar?.let { toolbar ->
                val scanChanged = fragment.consumeScanModeChanged()
                if (scanChanged) {
                    fragment.applyScanMode(scanMode!!)
                } else {
                    fragment.recyclerView?.apply {
                        setMTouchable(false)
                        stopScroll()
                    }
                    fragment.recyclerViewHelper?.startSwitchAnim(
                        ScrollCallback(
                            fragment,
                            scanMode
                        ),
                        TouchableCallback(fragment)
                    )
                }
                fragment.delay(
                    block = ToolbarUpdateAction(fragment, toolbar, scanChanged)
                )
            }
        }
    }

    /**
     * At the animation's switch point, scrolls to the first item and then applies the new span
     * count and view type.
     */
    private class ScrollCallback(private val fragment: AlbumSetFragment, private val scanMode: Int?) :
        OnSwitchListener {
        override fun onSwitch() {
            fragment.layoutManager?.scrollToPosition(0)
            fragment.applyScanMode(scanMode!!)
        }
    }

    private class TouchableCallback(private val fragment: AlbumSetFragment) : OnAnimEndListener {
        override fun onAnimEnd() {
            // Re-enables the touch input that ScanModeObserver turned off before the animation.
            fragment.recyclerView?.setMTouchable(true)
        }
    }

    /**
     * Carries scanChanged into updateScanModeMenuItem as isSmoothScroll, so a directly applied
     * mode swaps the icon at once and an animated switch animates it.
     */
    private class ToolbarUpdateAction(
        private val fragment: AlbumSetFragment,
        private val toolbar: COUIToolbar,
        private val scanChanged: Boolean
    ) : () -> Unit {
        override fun invoke() {
            fragment.updateScanModeMenuItem(toolbar, isSmoothScroll = scanChanged)
        }
    }

}
