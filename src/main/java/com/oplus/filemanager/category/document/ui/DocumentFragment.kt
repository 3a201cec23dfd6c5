/*
 * Shows one tab of the document category as a recycler list or grid, filled from a
 * DocumentViewModel that is keyed by the tab position so that each tab gets its own model.
 * onAttach reads the tab's query arguments and builds the adapter. initView and initData wire the
 * recycler, layout manager, padding and the shared sort entry. onResumeLoadData starts the loader
 * with those arguments. startObserve then attaches observers that push selection state into the
 * adapter, toolbar, navigation bar and parent DocParentFragment, and that change the span count
 * when the parent's scan mode changes. Menu and navigation clicks go to
 * NormalFileOperateController, the sort popup or the view model, with repeat clicks filtered out.
 */
package com.oplus.filemanager.category.document.ui

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.FileGridLayoutManager
import androidx.recyclerview.widget.GridLayoutManager
import app.activity.ActivityCallbacks
import app.callback.BackPressHandler
import app.callback.GenericMotionConsumer
import app.callback.ScanStateListener
import app.compat.MediaStoreCompat
import app.filelist.ListItemHolder
import app.filelist.BaseMediaFragment
import app.filelist.FileItem2
import app.helper.RecyclerAnimationController
import app.sidenav.animation.SideNavGridController
import app.sidenav.animation.SlideItemAnimator
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.controller.FileEmptyController
import com.velvatra.common.controller.LoaderControllerViewModel
import com.velvatra.common.controller.LoadingController
import com.velvatra.common.controller.SortPopupController
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.fileutils.FileUtils2
import com.velvatra.common.fileutils.UriHelper
import com.velvatra.common.helper.uiconfig.UIConfigMonitor
import app.screen.fold.ConfigEvent
import com.velvatra.common.sort.SortEntryView
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.ViewUtils
import com.velvatra.fileoperate.FileOperatorListener
import com.velvatra.fileoperate.NormalFileOperateController
import com.oplus.dropdrag.recycleview.ItemDetailsLookup
import com.oplus.filemanager.category.document.R
import com.oplus.filemanager.category.document.adapter.DocListAdapter
import com.oplus.filemanager.interfaze.touchshare.TouchShareSupplier
import decoration.FileBrowserSettingsFactory
import advert.AdSwitch
import sorter.FileSorter
import navigationview.NavigationViewListener
import navigation.NavigationInterface
import search.GlobalSearchController
import app.toolbar.ToolbarLayoutListener
import sort.SortChangeListener
import sort.SortPrefs
import sort.SortRecordModeFactory
import fileinfo.ApkFileInfo
import java.lang.ref.WeakReference

/**
 * Document category fragment shown inside the Doc tab pager.
 */
class DocumentFragment : BaseMediaFragment<DocumentViewModel>(), BackPressHandler,
    NavigationViewListener.ItemSelectedListener {
    /**
     * Built in onAttach only when both the uri string and the SQL are non-null; otherwise it stays
     * null and the list never gets data.
     */
    var adapter: DocListAdapter? = null
    var extension: String? = null
    var formatList: ArrayList<String>? = null
    private var gridLayoutManager: FileGridLayoutManager? = null
    var groupTitle: String? = null
    /**
     * Set once the empty view has been shown, so showEmptyView and onResume don't show it again.
     * It is cleared on pause and whenever a state update brings files.
     */
    var hasShowEmpty = false
    /**
     * Read from the "loaddata" argument. When true, initData starts the loader itself instead of
     * waiting for onResumeLoadData to be called.
     */
    private var loadDataOnResume = false
    /**
     * Read from the "lastOpenTime" argument. It makes initView show sort order 10 descending and
     * is passed to initLoader. A recorded sort change from the popup clears it.
     */
    private var lastOpenTime = false
    var fileOperateController: NormalFileOperateController? = null
    /**
     * Consumed by firstShow(), so only the first scan-mode value is applied without the layout
     * animation.
     */
    private var firstShow = true
    private var loadingController: LoadingController? = null
    var sortEntryView: SortEntryView? = null
        private set
    var sql: String? = null
    var tabPosition = 0
    private var tabListener: ScanStateListener? = null
    /**
     * Filled from TEMP_SORT_TYPE with a default of -1. In this class it is only logged.
     */
    private var tempSortType = -1
    var toolbarTitle: String? = null
    var uri: Uri? = null
    /**
     * Built lazily on first use and tied to the fragment lifecycle. onUIConfigChanged dismisses
     * its popup.
     */
    private val sortPopupController: SortPopupController by lazy {
        SortPopupController(lifecycle)
    }
    private var scrollHelper: RecyclerAnimationController? = null
    /**
     * applyGridMode sets its mode to the current span count, so spacing follows the list or grid
     * layout.
     */
    private val itemDecoration: ListItemHolder by lazy {
        FileBrowserSettingsFactory.createItemDecoration(7)
    }
    private val fileEmptyController: FileEmptyController by lazy {
        FileEmptyController(
            lifecycle
        )
    }

    /**
     * Serves as the recycler's item animator. applyGridMode switches it to instant animations
     * before a full refresh, and initLoadingController hands it the loading controller.
     */
    private val folderTransformAnimator: SlideItemAnimator by lazy {
        SlideItemAnimator()
    }

    /**
     * Created on demand by initSideNavigationHelper and released in onDestroy.
     */
    private var sideNavigationHelper: SideNavGridController? = null
    /**
     * The key is tabPosition as it stands when this runs, so tabs with different positions get
     * separate models in this fragment's store. The operate controller is built around the same
     * model, so fileOperateController stays null until this method has run.
     */
    override fun createViewModel(): DocumentViewModel {
        val vm = ViewModelProvider(this)[tabPosition.toString(), DocumentViewModel::class.java]
        fileOperateController = NormalFileOperateController(lifecycle, 3, vm)
        fileOperateController?.setOperationListener(FileOperatorListener(vm))
        return vm
    }

    override fun getDropTagId(): Int {
        return 3
    }

    /**
     * Forwards to the base class only for tag 8; every other tag is ignored.
     */
    override fun bringToFront(fragmentTag: Int) {
        if (8 == fragmentTag) {
            super.bringToFront(fragmentTag)
        }
    }

    /**
     * Applies the toolbar padding after the base class has inflated the permission empty view, so
     * that view isn't hidden under the toolbar.
     */
    override fun createPermissionEmptyView(parent: ViewGroup?) {
        super.createPermissionEmptyView(parent)
        super.setupToolbarPadding()
    }

    /**
     * Resets the list model to 1 when a selection is active; otherwise it does nothing.
     */
    fun reloadIfSelecting() {
        if (isOperateSelecting) {
            getFragmentViewModel()?.setSelectionMode(1)
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        // Everything in this block is skipped when the layout has no recycler view.
        fragmentRecyclerView?.let { recyclerView ->
            recyclerView.addItemDecoration(itemDecoration)
            recyclerView.isNestedScrollingEnabled = true
            recyclerView.clipToPadding = false
            // Starts with a single span; applyGridMode later raises the count for scan mode 2.
            gridLayoutManager = FileGridLayoutManager(baseActivity, 1).apply {
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        // View type 106 always fills a whole row, and type 105 does so only while
                        // AdSwitch is enabled; every other item takes one span. For example, with
                        // spanCount 4 a type 106 item gets 4 and an ordinary file gets 1.
                        val viewType = adapter?.getItemViewType(position)
                        val isAdView = viewType != null && viewType == 105
                        val isHeader = viewType != null && viewType == 106
                        val isFullSpan = AdSwitch.isEnabled() && isAdView
                        return if (isFullSpan.or(isHeader)) spanCount else 1
                    }
                }
            }
            recyclerView.layoutManager = gridLayoutManager
            // All four animation durations are 100 ms.
            recyclerView.itemAnimator = folderTransformAnimator.apply {
                addDuration = 100L
                removeDuration = 100L
                moveDuration = 100L
                changeDuration = 100L
            }
            adapter?.let {
                recyclerView.adapter = it
            }
            toolbar?.apply {
                // Runs later on the toolbar's message queue, and checks isAdded because the
                // fragment may have been removed by then. The top padding is the parent's app bar
                // height. The bottom padding keeps any existing value and falls back to a fixed
                // dimension only when it is 0.
                post {
                    if (isAdded) {
                        val paddingBottom = if (recyclerView.paddingBottom == 0) {
                            MyApplication.appContext.resources.getDimensionPixelSize(DimenRes.ftp_text_margin_bottom)
                        } else {
                            recyclerView.paddingBottom
                        }
                        val appBarLayout = parentFragment?.let {
                            (it as? DocParentFragment)?.appBarLayout
                        }
                        recyclerView.setPadding(
                            recyclerView.paddingLeft,
                            ViewUtils.getAppBarTotalHeight(appBarLayout, 0),
                            recyclerView.paddingRight,
                            paddingBottom
                        )
                    }
                }
            }
            recyclerView.setLoadStateForScroll(this)
        }
        // Starts loading at once when the arguments asked for it, without waiting for
        // onResumeLoadData.
        if (loadDataOnResume) {
            onResumeLoadData()
        }
        // Without permission nothing is loaded, so the shared count shows 0 instead of another
        // tab's value.
        if (!isPermissionGranted()) {
            sortEntryView?.setCountText(0)
        }
        TouchShareSupplier.attachToFragment(this, fileOperateController)
    }


    override fun getLayoutResId(): Int {
        return R.layout.document_fragment
    }

    override fun getPermissionEmptyViewStubId(): Int {
        return R.id.common_permission_empty
    }

    /**
     * Only the String entries of the selection reach the controller. Operations 5 and 10 keep the
     * current selection mode; every other id drops back to list model 1.
     */
    fun performOperation(operateId: Int, selection: List<*>?) {
        activity?.let {
            fileOperateController?.onSelectionChanged(it, operateId, selection?.filterIsInstance<String>())
        }
        if (operateId != 5 && operateId != 10) {
            getFragmentViewModel()?.setSelectionMode(1)
        }
    }

    override fun initView(view: View) {
        // These views go into fields of the base class that initData and the observers read later.
        rootView = view.findViewById(R.id.root_view)
        fastScroller = view.findViewById(R.id.fastScroller)
        fragmentRecyclerView = view.findViewById(R.id.recycler_view)
        fragmentRecyclerView?.setOnGenericMotionListener(GenericMotionConsumer())
        // The scroll helper needs the recycler view found just above.
        scrollHelper = RecyclerAnimationController(fragmentRecyclerView!!)
        // The sort entry belongs to the parent fragment, so all tabs write their counts and orders
        // into the same view.
        sortEntryView = parentDocFragment?.sortEntryView
        // lastOpenTime is set in onAttach, which runs before this method, so the flag from the
        // arguments already applies here.
        if (lastOpenTime) {
            sortEntryView?.setSortOrder(10, true)
        } else {
            sortEntryView?.setDefaultOrder(
                SortRecordModeFactory.getCategoryKey(
                    3
                )
            )
        }
    }

    /**
     * True when the parent's selected tab index equals this fragment's tabPosition. The
     * selection-mode observer acts only for the current tab.
     */
    private val isCurrentTab: Boolean
        get() {
            return parentDocFragment?.currentTabIndex == tabPosition
        }

    fun setTabListener(tabListener: ScanStateListener) {
        this.tabListener = tabListener
    }

    fun setToolbarWithTitle(toolbar: COUIToolbar?, title: String) {
        this.toolbar = toolbar
        toolbarTitle = title
    }

    /**
     * Reads the tab configuration from the arguments. Without arguments, every field keeps its
     * default and no adapter is built.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity?.let {
            // The host activity must be a BaseVMActivity, or this cast throws.
            setBaseActivity(it as BaseVMActivity)
            val arguments = arguments ?: return
            tabPosition = arguments.getInt(TAB_POSITION)
            tempSortType = arguments.getInt(TEMP_SORT_TYPE, -1)
            // getString returns the default SQL or media uri only when the key is absent, so an
            // explicitly stored null still ends up here as null.
            sql = arguments.getString(
                SQL,
                MediaStoreCompat.getMediaCountSql(3)
            )
            extension = arguments.getString(P_EXTENSION)
            formatList = arguments.getStringArrayList(DOCUMENT_FORMAT_ARRAY)
            val uriPath =
                arguments.getString("URI", UriHelper.getMediaUri(3).toString())
            FileManagerLog.debugWithTag(
                TAG,
                "onAttach mTabPosition = $tabPosition, " + "mTempSortType = " + tempSortType + ",\n mSql = " + sql
            )
            // Returning here leaves the adapter null and skips reading loaddata and lastOpenTime,
            // so both stay false.
            if (uriPath == null || sql == null) {
                return
            }
            uri = Uri.parse(uriPath)
            FileManagerLog.debugWithTag(TAG, "onAttach mUri = $uri")
            // The adapter holds the parent fragment only through a weak reference. Stable ids let
            // the recycler match rows across the full refreshes done by applyGridMode.
            adapter = DocListAdapter(
                it,
                WeakReference(parentFragment), lifecycle
            ).apply {
                setHasStableIds(true)
            }
            loadDataOnResume = arguments.getBoolean("loaddata", false)
            lastOpenTime = arguments.getBoolean("lastOpenTime", false)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        FileManagerLog.debugWithTag(TAG, "onDestroy")
        sideNavigationHelper?.destroy()
        sideNavigationHelper = null
    }

    override fun onDestroyView() {
        FileManagerLog.info(TAG, "onDestroyView")
        // Clears the animator's skip checker before the base class tears down the views.
        folderTransformAnimator.clearSkipChecker()
        super.onDestroyView()
    }

    /**
     * Opens a file only in list model 1 and only when the click isn't a repeat; in any other case
     * it does nothing and still returns true. DocParentFragment first gets the file through
     * handleOperateEvent. Only when that call doesn't return true does the operate controller open
     * it.
     */
    override fun onItemClick(item: ItemDetailsLookup.ItemDetails<Int>, e: MotionEvent): Boolean {
        var result = true
        val viewModel = getFragmentViewModel()
        val currentUiState = viewModel?.selectionState?.value
        val currentListModel = currentUiState?.state?.getListModel()?.value
        if (currentUiState != null && currentListModel == 1 && !CommonUtils.isRepeatClick(101)) {
            // The selection key is looked up in the state's keyMap. A missing entry ends the click
            // while still reporting it as handled.
            val baseFile = currentUiState.keyMap[item.selectionKey] as ApkFileInfo?
            FileManagerLog.debugWithTag(TAG, "onItemClick baseFile=$baseFile")
            if (baseFile == null) {
                return true
            }
            activity?.let {
                val handled =
                    (parentFragment as? DocParentFragment)?.handleOperateEvent(
                        baseFile,
                        getFragmentViewModel()?.previewFile
                    )
                if (handled != true) {
                    fileOperateController?.onFileClick(it, baseFile, e)
                }
            }
        }
        return result
    }

    /**
     * Returns false for a null item or a repeat click, and for ids not listed below. Every matched
     * id returns true.
     */
    fun onMenuItemSelected(item: MenuItem?): Boolean {
        var handled = true
        if (item == null || CommonUtils.isRepeatClick(
                101
            )
        ) {
            return false
        }
        val itemId = item.itemId
        if (itemId == android.R.id.home) {
            baseActivity?.onBackPressed()
        } else if (itemId == R.id.actionbar_search) {
            val injector =
                Injector.injectFactory<GlobalSearchController>()
            injector?.startGlobalSearch(activity, 3, null, null)
            OptimizeStatisticsUtil.reportPageSearch("document")
            StatisticsUtils.statisticsPageExposure(
                activity, "", "search", "category_doc"
            )
        } else if (itemId == R.id.actionbar_edit) {
            getFragmentViewModel()?.setSelectionMode(2)
            OptimizeStatisticsUtil.reportPageEdit("document")
        } else if (itemId == R.id.navigation_sort) {
            baseActivity?.let {
                StatisticsUtils.statisticsEvent(
                    it,
                    "sequence_action"
                )
                OptimizeStatisticsUtil.reportPageSort("document")
                // Passes 10 while the view model includes avoid data and -1 otherwise, and anchors
                // the popup to the parent's sort entry anchor view.
                sortPopupController.showSortPopup(
                    it,
                    if (getFragmentViewModel()?.includeAvoidData == true) 10 else -1,
                    parentFragment?.view?.findViewById<View>(ViewIdResIds.sort_entry_anchor),
                    SortRecordModeFactory.getCategoryKey(
                        3
                    ),
                    object : SortChangeListener {
                        // Only recorded changes take effect. They clear lastOpenTime and
                        // includeAvoidData, update the shared sort entry, and reload, so
                        // convertGroupList picks up the new stored mode.
                        override fun onSortChanged(isRecord: Boolean, mode: Int, desc: Boolean) {
                            if (isRecord) {
                                lastOpenTime = false
                                getFragmentViewModel()?.includeAvoidData = false
                                sortEntryView?.setSortOrder(mode, desc)
                                getFragmentViewModel()?.resetAndReload()
                            }
                        }

                        override fun onDismiss() {
                            sortEntryView?.onRecycle()
                        }
                    })
            }
        } else if (itemId == R.id.actionbar_scan_mode) {
            // Tells the tab listener that a refresh is starting before asking the parent's view
            // model to toggle the scan mode, which observeTabChange then receives.
            tabListener?.onRefreshingChanged(true)
            parentDocFragment?.docViewModel?.toggleDocSwitch(baseActivity)
        } else if (itemId == R.id.action_setting) {
            val activityDetach =
                Injector.injectFactory<ToolbarLayoutListener>()
            activityDetach?.onActivityDetached(activity)
            // 设置
            OptimizeStatisticsUtil.reportPageSetting("document")
            StatisticsUtils.statisticsPageExposure(
                activity, "", "setting", "category_doc"
            )
        } else if (itemId == R.id.action_select_all) {
            getFragmentViewModel()?.toggleSelectAll()
        } else if (itemId == ViewIdResIds.action_select_cancel) {
            // Cancel only acts in list model 2; in any other model it does nothing.
            if (getFragmentViewModel()?.selectionModeState?.getListModel()?.value == 2) {
                getFragmentViewModel()?.setSelectionMode(1)
            }
        } else {
            handled = false
        }
        return handled
    }

    /**
     * Hands the item to the operate controller. It returns false on a repeat click, or when there
     * is no activity or controller.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        if (CommonUtils.isRepeatClick(101)) {
            return false
        }
        return activity?.let {
            fileOperateController?.onMenuItemClick(it, item)
        } ?: false
    }

    override fun onPause() {
        super.onPause()
        // Clearing the flag lets the next onResume check the list again and show the empty view if
        // needed.
        hasShowEmpty = false
    }

    override fun onResume() {
        super.onResume()
        FileManagerLog.debugWithTag(TAG, "onResume hasShowEmpty:$hasShowEmpty")
        // If the empty view is already shown, the grid re-check below is skipped as well.
        if (hasShowEmpty) {
            return
        }

        // Only a non-null empty list counts as empty; a state with no value yet shows nothing.
        if (getFragmentViewModel()?.selectionState?.value?.fileList?.isEmpty() == true) {
            showEmptyView()
        }
        // Re-applies the span count in scan mode 2, in case the width changed while the fragment
        // was paused.
        parentDocFragment?.docViewModel?.getScanMode()?.value?.let { viewMode ->
            if (viewMode == 2) {
                applyGridMode(viewMode)
            }
        }
    }

    fun hasShowEmptyView(): Boolean {
        return hasShowEmpty
    }

    /**
     * Nothing loads if the fragment isn't added, or if the permission empty view is shown, in
     * which case the count is set to 0. The loader controller is obtained for the parent fragment
     * when there is one, otherwise for this fragment.
     */
    override fun onResumeLoadData() {
        if (!isAdded) {
            FileManagerLog.errorWithTag(
                TAG, "onResumeLoadData fragment don't add"
            )
            return
        }
        if (checkShowPermissionEmpty(false)) {
            sortEntryView?.setCountText(0)
            return
        }
        getFragmentViewModel()?.initLoader(
            LoaderControllerViewModel.get(parentFragment ?: this),
            tabPosition,
            extension,
            uri,
            sql,
            formatList,
            lastOpenTime
        )
    }

    fun refreshList() {

        // With an unknown scan mode this falls back to 1, and only then does the adapter fully
        // refresh. The sort entry margins are re-applied in every case.
        val currentScanMode =
            parentDocFragment?.docViewModel?.getScanMode()?.value ?: 1
        if (currentScanMode == 1) {
            adapter?.notifyDataSetChanged()
        }
        sortEntryView?.applyMargins()
    }

    /**
     * Reacts only to screen-size changes. It recomputes the grid span, redraws the empty views,
     * closes the sort popup, passes the new configuration to the operate controller and re-enters
     * list model 2 if a selection is active, then refreshes the list.
     */
    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        if (UIConfigMonitor.isScreenSizeChanged(configList)) {
            val currentScanMode =
                parentDocFragment?.docViewModel?.getScanMode()?.value ?: 1
            if (currentScanMode == 2) {
                applyGridMode(currentScanMode)
            }
            if (baseActivity != null) {
                fileEmptyController.showEmptyViews()
            }
            sortPopupController.dismissPopup()
            fileOperateController?.onConfigurationChanged(context?.resources?.configuration)
            if (getFragmentViewModel()?.selectionModeState?.getListModel()?.value == 2) {
                getFragmentViewModel()?.setSelectionMode(2)
            }
            refreshList()
        }

    }

    /**
     * Consumes Back only when the view model reports that it left selection mode.
     */
    override fun pressBack(): Boolean {
        return getFragmentViewModel()?.exitSelectionModeIfActive() == true
    }

    /**
     * Returns false in scan mode 1, or when the helper can't be built. It returns true without
     * starting anything while an animation is already running. Otherwise it animates with the
     * screen width and the drawer width, using 0 when there is no side navigation bar.
     */
    fun toggleSideNavigation(enable: Boolean): Boolean {
        if ((parentDocFragment?.docViewModel?.getScanMode()?.value ?: -1) == 1) {
            return false
        }
        initSideNavigationHelper()
        val helper = sideNavigationHelper ?: return false
        if (helper.isDoingAnimation()) {
            return true
        }

        val screenWidth = ViewUtils.getScreenSize(activity).x

        val compatWidth = baseActivity?.sideNavigationBar?.drawerViewWidth ?: 0
        sideNavigationHelper?.doOpenOrCloseAnimation(
            enable, screenWidth, compatWidth, 7
        )
        return true
    }

    override fun startObserve() {
        // Posted to the recycler so the observers attach on a later pass. They are skipped if the
        // fragment was removed in between, and never attached at all when there is no recycler.
        fragmentRecyclerView?.post {
            if (!isAdded) {
                return@post
            }
            observeSelectMode()
            observeUiState()
            observeScrollPosition()
            observeTabChange()
            initLoadingController()
        }
    }

    private fun observeTabChange() {
        parentDocFragment?.docViewModel?.getScanMode()?.observe(this) {
            switchDisplayMode(it)
        }
    }

    /**
     * The view model always learns the new mode first. The first call applies it directly. Later
     * calls block touches and stop scrolling, scroll to the top and apply the mode inside the
     * layout animation, and restore touches in the end callback.
     */
    private fun switchDisplayMode(mode: Int) {
        getFragmentViewModel()?.setDisplayMode(mode)
        if (firstShow()) {
            applyGridMode(mode)
        } else {
            fragmentRecyclerView?.apply {
                setMTouchable(false)
                stopScroll()
            }
            scrollHelper?.startLayoutAnimation({
                (fragmentRecyclerView?.layoutManager as? GridLayoutManager)?.scrollToPosition(0)
                applyGridMode(mode)
            }, {
                fragmentRecyclerView?.setMTouchable(true)
            })
        }
    }

    /**
     * Returns every file the adapter holds, with entries that aren't FileItem2 mapped to null.
     */
    val selectedList: List<FileItem2?>?
        get() = adapter?.getFiles()?.map { it as? FileItem2 }

    private fun observeSelectMode() {
        val viewModel = getFragmentViewModel() ?: return
        // Acts only once the selection state is initialised and this is the current tab. Otherwise
        // it only marks the toolbar tag, so a later change animates.
        viewModel.selectionModeState.getListModel().observe(this) { current ->
            if (viewModel.selectionModeState.initState && isCurrentTab) {
                FileManagerLog.debugWithTag(
                    TAG, "startNormalModeObserver: mListModel=$current"
                )
                // List model 2 is selection mode. Entering it disables the parent's input and
                // sends the selected files; leaving it re-sends the preview file to the parent.
                val isSelectMode = current == 2
                adapter?.setChoiceModeWithNotify(isSelectMode)
                if (isSelectMode) {
                    parentDocFragment?.disableUserInput()
                    (parentFragment as? DocParentFragment)?.onSelectItems(getFragmentViewModel()?.getSelectedFiles())
                } else {
                    (parentFragment as? DocParentFragment)?.handleOperateEvent(
                        getFragmentViewModel()?.previewFile?.value,
                        getFragmentViewModel()?.previewFile
                    )
                }
                // In selection mode the bottom padding is computed from the bottom bar:
                // navigation_tool in DocumentActivity, otherwise the view supplied by
                // ActivityCallbacks. Outside selection mode it returns to the fixed dimension. The
                // fast scroller's track then follows the new padding.
                fragmentRecyclerView?.let { recyclerView ->
                    val emptyView = baseActivity?.let { activity ->
                        if (activity is DocumentActivity) {
                            activity.findViewById<View>(R.id.navigation_tool)
                        } else {
                            Injector.injectFactory<ActivityCallbacks>()?.getEmptyView(activity)
                        }
                    }
                    recyclerView.setPadding(
                        recyclerView.paddingLeft,
                        recyclerView.paddingTop,
                        recyclerView.paddingRight,
                        if (isSelectMode) {
                            ViewUtils.getListBottomPadding(recyclerView, emptyView)
                        } else {
                            MyApplication.appContext.resources.getDimensionPixelSize(DimenRes.ftp_text_margin_bottom)
                        })
                    fastScroller?.setTrackMarginBottom(recyclerView.paddingBottom)
                }
                (baseActivity as? NavigationInterface)?.let {
                    if (isSelectMode) {
                        it.hideNavigation()
                        viewModel.updateNavigation(it)
                    } else {
                        it.showNavigation()
                    }
                }
                toolbar?.let { toolbar ->
                    val needAnimation =
                        toolbar.getTag(ViewIdResIds.toolbar_animation_id) == true

                    // Once the toolbar change runs, selection mode reports the total and selected
                    // counts, while normal mode reports whether the list is empty and refreshes
                    // the scan-mode icon.
                    changeActionModeAnim(toolbar, {
                        if (isSelectMode) {
                            tabListener?.onScanFinished(
                                true, viewModel.getRealFileSize(), viewModel.selectionState.value?.selected?.size ?: 0,
                                viewModel.getSelectedFiles()
                            )
                        } else {
                            val hasFile = !(viewModel.selectionState.value?.fileList.isNullOrEmpty())
                            tabListener?.onDisplayStateChanged(true, !hasFile)
                            tabListener?.refreshScanModeItemIcon(true)
                        }
                    }, needAnimation)
                    toolbar.setTag(ViewIdResIds.toolbar_animation_id, true)
                }
            } else {
                toolbar?.setTag(ViewIdResIds.toolbar_animation_id, true)
            }
        }
    }

    /**
     * Returns true on the first call only and false after that.
     */
    private fun firstShow(): Boolean {
        val first = firstShow
        firstShow = false
        return first
    }

    /**
     * Gets the span count for this mode and 7 from the settings factory, then applies it to the
     * layout manager and the decoration. With an adapter, it also switches the animator to instant
     * animations and fully rebinds the rows in the new view mode.
     */
    private fun applyGridMode(spanMode: Int) {
        val currentSpan = FileBrowserSettingsFactory.getSpanCount(
            activity, spanMode, 7
        )
        (fragmentRecyclerView?.layoutManager as? GridLayoutManager)?.setSpanCount(currentSpan)
        itemDecoration.setMode(currentSpan)
        adapter?.let {
            folderTransformAnimator.setInstantAnimations(true)
            it.setViewMode(spanMode)
            it.notifyDataSetChanged()
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun observeUiState() {
        val viewModel = getFragmentViewModel() ?: return
        // Runs on every selection-state update: it refreshes the count and the empty or filled
        // views, then takes one branch for normal mode and another for list model 2.
        viewModel.selectionState.observe(this) { uiModel ->
            FileManagerLog.debugWithTag(
                TAG,
                "CategoryCompressUiModel mUiState: total=${uiModel.fileList.size},select=${uiModel.selected.size}, keyword=${uiModel.keyWord}"
            )
            val totalCount = viewModel.getRealFileSize()
            sortEntryView?.setCountText(totalCount)
            val isEmpty = viewModel.selectionState.value?.fileList.isNullOrEmpty()
            if (isEmpty) {
                showEmptyView()
                sortEntryView?.visibility = View.GONE
                fastScroller?.visibility = View.INVISIBLE
            } else {
                hasShowEmpty = false
                fileEmptyController.hideEmptyView()
                sortEntryView?.visibility = View.VISIBLE
                fastScroller?.visibility = View.VISIBLE
            }
            // In normal mode the preview file is re-sent to the parent and the tab listener gets
            // the empty flag. The list is then sorted and shown, and applyGroupList receives the
            // unsorted list.
            if (uiModel.state.getListModel().value != 2) {
                (parentFragment as? DocParentFragment)?.handleOperateEvent(
                    getFragmentViewModel()?.previewFile?.value,
                    getFragmentViewModel()?.previewFile
                )
                if (tabListener != null) {
                    tabListener?.onDisplayStateChanged(false, isEmpty)
                    tabListener?.refreshScanModeItemIcon(true)
                }
                // Only ArrayList file lists reach the adapter; any other list type leaves the
                // shown rows unchanged.
                if (uiModel.fileList is ArrayList<*>) {
                    val groupList = convertGroupList(
                        uiModel.fileList as ArrayList<ApkFileInfo>
                    ) as ArrayList<ApkFileInfo>
                    adapter?.let {
                        it.updateData(
                            groupList,
                            uiModel.selected,
                            viewModel.includeAvoidData
                        )
                        applyGroupList(uiModel.fileList as ArrayList<ApkFileInfo>)
                    }
                }
            } else {
                // In selection mode the tab listener gets the total and selected counts. The
                // adapter is refreshed with the sorted list, and the parent receives the current
                // selection.
                tabListener?.onScanFinished(
                    false,
                    totalCount,
                    uiModel.selected.size,
                    viewModel.getSelectedFiles()
                )
                if (uiModel.fileList is ArrayList<*>) {
                    val groupList = convertGroupList(
                        uiModel.fileList as ArrayList<ApkFileInfo>
                    ) as ArrayList<ApkFileInfo>
                    adapter?.updateData(
                        groupList,
                        uiModel.selected,
                        viewModel.includeAvoidData
                    )
                    (parentFragment as? DocParentFragment)?.onSelectItems(getFragmentViewModel()?.getSelectedFiles())
                }
                // Navigation items are enabled only when something is selected and no drag is
                // running. The second flag tells the host whether the selection contains a
                // compressed file.
                if (baseActivity is NavigationInterface) {
                    (baseActivity as NavigationInterface).setNavigateItemAble(
                        uiModel.selected.isNotEmpty() && !DragUtils.isDragStarted(),
                        FileUtils2.containsCompressedFile(viewModel.getSelectedFiles())
                    )
                }
            }
        }
        // Marks the current preview file in the adapter whenever it changes.
        viewModel.previewFile.observe(this) { eventFile ->
            adapter?.setCurrentFile(eventFile)
        }
    }

    val isOperateSelecting: Boolean
        get() = getFragmentViewModel()?.isSelectionMode() ?: false

    val selectedFiles: List<FileItem2>?
        get() = getFragmentViewModel()?.getSelectedFiles()

    /**
     * Guarded by hasShowEmpty. The flag is set only when both the activity and the root view
     * exist, so a call made without them is retried later. The parent is notified through
     * dispatchOperate.
     */
    private fun showEmptyView() {
        if (hasShowEmpty) {
            return
        }
        val activity = baseActivity
        val rootView = this.rootView
        if (activity != null && rootView != null) {
            fileEmptyController.showEmptyFileView(activity, rootView)
            hasShowEmpty = true
            parentDocFragment?.dispatchOperate()
        }
        FileManagerLog.debugWithTag(TAG, "showEmptyView")
    }

    private fun observeScrollPosition() {
        // Null positions are ignored; any other position is scrolled to directly, without
        // animation.
        getFragmentViewModel()?.scrollPosition?.observe(this) { pos ->
            pos?.let {
                gridLayoutManager?.scrollToPosition(it)
            }
        }
    }

    /**
     * The loading controller watches modeChanges. Its callback reports whether the real file count
     * is above 0. The folder animator receives the same controller.
     */
    private fun initLoadingController() {
        activity?.let {
            loadingController =
                LoadingController(it, this).apply {
                    observeLiveData(
                        getFragmentViewModel()?.modeChanges, rootView
                    ) { (getFragmentViewModel()?.getRealFileSize() ?: 0) > 0 }
                    folderTransformAnimator.setLoadingController(this)
                }
        }
    }

    /**
     * Built only once. It needs both the recycler and the activity's side navigation bar; if
     * either is missing, the helper stays null and the next call tries again.
     */
    private fun initSideNavigationHelper() {
        if (sideNavigationHelper != null) {
            return
        }
        val rec = fragmentRecyclerView ?: return
        val nav = baseActivity?.sideNavigationBar ?: return
        sideNavigationHelper = SideNavGridController(rec, nav)
    }

    /**
     * Reads the stored sort mode for category key 3 on every call, so a mode recorded through the
     * sort popup applies to the next state update.
     */
    fun convertGroupList(fileList: List<*>): List<*> {
        val sortType =
            SortPrefs.getRecordSortMode(
                MyApplication.appContext, SortRecordModeFactory.getCategoryKey(
                    3
                )
            )
        FileManagerLog.debugWithTag(TAG, "convertGroupFileList: sort: $sortType")
        return FileSorter(sortType).sort(fileList)
    }

    /**
     * Out-of-range positions, or a missing adapter, give null.
     */
    override fun getFileBeanAt(position: Int): FileItem2? {
        return adapter?.getFiles()?.getOrNull(position) as ApkFileInfo?
    }

    /**
     * Works only under a DocParentFragment that has a docAdHelper. The group title is fetched
     * once, while groupTitle is empty, and set as the adapter's keyword. Every call then binds the
     * helper to the adapter using the parent's activity.
     */
    private fun applyGroupList(inputList: ArrayList<*>) {
        parentFragment?.let { pFragment ->
            (pFragment as? DocParentFragment)?.let { parentFragment ->
                parentFragment.docAdHelper?.let { helper ->
                    if (groupTitle.isNullOrEmpty()) {
                        groupTitle = helper.getTitle("DocumentFragment")
                        adapter?.setKeyWord(groupTitle)
                    }
                    parentFragment.activity?.let { context ->
                        helper.bindAd(context, adapter!!, inputList)
                    }
                }
            }
        }
    }

    /**
     * Null whenever the parent isn't a DocParentFragment, which turns every call made through it
     * into a no-op.
     */
    val parentDocFragment: DocParentFragment?
        get() = parentFragment as? DocParentFragment

    /**
     * Argument keys that onAttach reads from the fragment arguments.
     */
    companion object {
        private const val TAG = "DocumentFragment"
        private const val TAB_POSITION = "TAB_POSITION"
        private const val TEMP_SORT_TYPE = "TEMP_SORT_TYPE"
        private const val SQL = "SQL"
        private const val P_EXTENSION = "P_Extension"
        private const val DOCUMENT_FORMAT_ARRAY = "document_format_array"
    }
}
