/*
 * Shows the search results of one category inside GlobalSearchMoreActivity, with a bounce footer
 * for pulling up, a filter panel, a selection mode and file operations. createViewModel reads the
 * category from the arguments, then builds the view model and the operation controller that later
 * handlers share. initView builds the views, and startObserve attaches two observers once the
 * recycler view is laid out. The selection-state observer feeds the adapter, the empty view, the
 * filter count and the bounce footer. The list-mode observer switches the selection UI on and off.
 * The host activity drives the page through applySearchFilter, onFilterSelected, resetSearchState
 * and onPathSelected.
 */
package com.oplus.filemanager.category.globalsearch.ui.more

import android.content.res.Configuration
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.ArrayMap
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.FileGridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import bounce.BounceFooterView
import bounce.DefaultBounceHandler
import gesture.touch.SwipeDetector
import app.callback.BackPressHandler
import cloud.CloudDocumentApi
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.controller.FileEmptyController
import com.velvatra.common.fileutils.FileMediaHelper
import com.velvatra.common.utils.AndroidDataHelper
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.ViewUtils
import com.velvatra.fileoperate.FileOperatorListener
import com.velvatra.fileoperate.NormalFileOperateController
import com.oplus.dropdrag.recycleview.ItemDetailsLookup
import com.oplus.filemanager.category.globalsearch.adapter.GlobalSearchAdapter
import com.oplus.filemanager.category.globalsearch.adapter.SearchSpaceItemDecoration
import com.oplus.filemanager.category.globalsearch.bean.DfmFileBean
import com.oplus.filemanager.category.globalsearch.bean.LabelFileBean
import com.oplus.filemanager.category.globalsearch.controller.FilterPanelListener
import com.oplus.filemanager.category.globalsearch.controller.GlobalSearchFilterController
import com.oplus.filemanager.category.globalsearch.manager.filter.FilterItem
import com.oplus.filemanager.category.globalsearch.ui.GlobalSearchFragmentViewModel
import com.oplus.filemanager.category.globalsearch.ui.GlobalSearchNormalViewModel
import com.oplus.filemanager.category.globalsearch.ui.GlobalSearchViewModel
import com.oplus.filemanager.category.globalsearch.view.refresh.BounceLayout
import com.oplus.filemanager.interfaze.touchshare.TouchShareFragmentSupplier
import com.oplus.filemanager.interfaze.touchshare.TouchShareSupplier
import cloud.CloudDriveNotifier
import app.filelist2.FileActionCallback
import app.filelist.FileItem2
import app.filelist.MediaStoreFileBean
import app.filelist.RecallFileBean
import app.filelist.RecyclerSelectionFragment
import app.filelist.RemoteFileBean
import app.filelist.SlideFadeItemAnimator
import globalsearch.BounceRes
import globalsearch.IdRes
import globalsearch.LayoutRes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import navigation.MenuEnable
import navigationview.NavigationViewListener
import search.menu.SearchMenuEnableImpl

/**
 * Besides showing the list, it handles back presses, closing an open filter panel first. It also
 * listens to the bottom navigation bar that setSelectMode shows while items are selected.
 */
class GlobalSearchMoreFragment : RecyclerSelectionFragment<GlobalSearchFragmentViewModel>(), BackPressHandler, NavigationViewListener.ItemSelectedListener {

    /**
     * Hosts the recycler view as its bounce target and the footer inside pullDownRefreshRoot; it
     * is set in initView and can only be read from outside.
     */
    var bounceLayout: BounceLayout? = null
        private set
    /**
     * Container for the bounce footer; adjustBounceDistance gives it a negative bottom margin so
     * the footer rests below the visible area.
     */
    var pullDownRefreshRoot: FrameLayout? = null
        private set

    var adapter: GlobalSearchAdapter? = null
        private set

    /**
     * Starts at 2055 and is replaced in createViewModel by the "CATEGORY_TYPE" argument. Until
     * then, every reader sees the default. It decides whether loading more is allowed, the
     * adapter's allSelected flag, the filter panel setup and the statistics reports.
     */
    private var categoryType = 2055

    /** The page's view model in its own type (the base holds it as a SelectionViewModel). */
    private val dataHelper: GlobalSearchFragmentViewModel?
        get() = viewModel as? GlobalSearchFragmentViewModel

    /**
     * Last list mode accepted by onListModeChanged; it is kept only to tell a real change from a
     * repeated one.
     */
    private var listMode = 1

    /**
     * Built in createViewModel and null before that; opens clicked files, runs navigation menu
     * actions and receives path-picker results.
     */
    private var fileOperateController: FileActionCallback? = null
    private val filterController: GlobalSearchFilterController by lazy {
        GlobalSearchFilterController(lifecycle)
    }
    val fileEmptyController: FileEmptyController by lazy {
        FileEmptyController(lifecycle)
    }
    /**
     * Runs the delayed work: the 100 ms refresh stop in the bounce callback and the 30 ms
     * empty-view check.
     */
    private var mainHandler: Handler? = Handler(Looper.getMainLooper())
    /**
     * The lambda reads the selection each time the menu asks, so the enabled state follows the
     * current selection rather than a snapshot.
     */
    private var menuEnable: MenuEnable = SearchMenuEnableImpl {
        dataHelper?.getSelectedFiles()
    }

    /**
     * The same tag 1002 is given to NormalFileOperateController and to GlobalSearchAdapter.
     */
    override fun getDropTagId(): Int {
        return 1002
    }

    /**
     * Also sets categoryType, because initLoader and the adapter, bounce and filter setup need the
     * real category.
     */
    override fun createViewModel(): GlobalSearchFragmentViewModel {
        categoryType = arguments?.getInt("CATEGORY_TYPE", 2055) ?: 2055

        // The fixed key returns the same stored view model for this fragment's ViewModelStore each
        // time the fragment is recreated.
        val viewModel = ViewModelProvider(this).get(
            "GlobalSearchMoreFragment",
            GlobalSearchNormalViewModel::class.java
        )
        // The first argument asks the host activity to reload and does nothing when the host is
        // another activity.
        viewModel.initLoader(
            {
                (mActivity as? GlobalSearchMoreActivity)?.reloadData()
            },
            Int.MIN_VALUE,
            categoryType,
            true
        )
        // The listener and the controller both work on this view model, so operation results reach
        // the same state the observers watch.
        val listener = FileOperatorListener(viewModel)
        val fileOperateController = NormalFileOperateController(lifecycle, 1002, viewModel)
        fileOperateController.setOperationListener(listener)
        this.fileOperateController = fileOperateController

        return viewModel
    }

    /**
     * Null or unchanged modes are ignored. For example, going from 1 to 2 stores 2 and stops the
     * activity's search, while a second 2 does nothing.
     */
    fun onListModeChanged(mode: Int?) {
        if (mode == null || mode == listMode) {
            return
        }
        listMode = mode
        closeActivityPanel()
    }

    /**
     * Only acts when the host is GlobalSearchMoreActivity. It is called on a mode change, on each
     * touch-down in the list and when the filter panel is toggled.
     */
    private fun closeActivityPanel(){
        if (activity is GlobalSearchMoreActivity) {
            (activity as GlobalSearchMoreActivity).stopSearch()
        }
    }

    override fun getLayoutResId(): Int {
        return LayoutRes.fragment_global_search_more
    }

    /**
     * The views must be found first, because initBounceLayout binds recyclerView and
     * pullDownRefreshRoot, and adjustBounceDistance reads the latter's layout params.
     */
    override fun initView(view: View) {
        appBarLayout = mActivity?.findViewById(IdRes.appbar_layout)
        rootView = view.findViewById(IdRes.root_view)
        bounceLayout = view.findViewById(IdRes.bounce_layout)
        pullDownRefreshRoot = view.findViewById(IdRes.pull_down_refresh_root)
        recyclerView = view.findViewById(IdRes.recycler_view)

        initBounceLayout()
        initRecyclerView()
        adjustBounceDistance()

        // Without an activity it returns here, so no adapter is created and the posted filter
        // setup is skipped.
        val activity = mActivity ?: return
        // Posted so the app bar has its measured height. The top padding then pushes the content
        // below the app bar before the filter panel is added.
        bounceLayout?.post {
            rootView?.setPadding(0, appBarLayout?.height ?: 0, 0, 0)
            initFilterPanel()
        }

        // Stable ids go with the list's selection keys. allSelected is true only for category
        // 1010000, and a click on the adapter's listener restarts the search through the activity.
        adapter = GlobalSearchAdapter(activity, lifecycle, 1002).apply {
            setHasStableIds(true)
            allSelected = 1010000 == categoryType
            recyclerView?.adapter = this
            setClickListener {
                (activity as? GlobalSearchMoreActivity)?.resetSearch()
            }
        }
    }

    /**
     * pullDownRefreshRoot must carry RelativeLayout.LayoutParams, or the cast throws. Example:
     * with footer 60, top 10 and bottom 20, the bottom margin becomes -70 and the drag threshold
     * 90, while the maximum drag comes from its own dimension.
     */
    fun adjustBounceDistance() {
        val marginParams = pullDownRefreshRoot?.layoutParams as RelativeLayout.LayoutParams
        val footHeight = resources.getDimensionPixelSize(BounceRes.default_footer_loading_height)
        val topOffset = resources.getDimensionPixelOffset(BounceRes.pull_refresh_head_top_padding)
        val bottomOffset =
            resources.getDimensionPixelOffset(BounceRes.pull_refresh_head_bottom_padding)
        val maxTopOffset =
            resources.getDimensionPixelOffset(BounceRes.pull_refresh_down_fragment_max_drag_distance)
        marginParams.bottomMargin = -(footHeight + topOffset)
        bounceLayout?.dragDistanceThreshold = footHeight + bottomOffset + topOffset
        bounceLayout?.maxDragDistance = maxTopOffset
        LogUtils.d(
            "GlobalSearchMoreFragment",
            "adjustDistance height:$footHeight top:$topOffset bottom:$bottomOffset maxTop:$maxTopOffset"
        )
    }

    /**
     * A one-column grid with change animations turned off, so content updates do not cross-fade.
     * The bottom padding set here is replaced by updateSelectionLayout while selection mode is on.
     */
    fun initRecyclerView() {
        val recyclerView: RecyclerView = recyclerView ?: return
        recyclerView.isNestedScrollingEnabled = true
        recyclerView.clipToPadding = false
        val layoutManager = FileGridLayoutManager(recyclerView.context, 1)
        recyclerView.layoutManager = layoutManager
        val itemAnimator = SlideFadeItemAnimator()
        recyclerView.itemAnimator = itemAnimator
        itemAnimator.supportsChangeAnimations = false
        recyclerView.addItemDecoration(SearchSpaceItemDecoration(context = recyclerView.context))
        recyclerView.setHasFixedSize(true)
        recyclerView.setPadding(
            recyclerView.paddingLeft,
            0,
            recyclerView.paddingRight,
            recyclerView.resources.getDimensionPixelSize(DimenRes.ftp_text_margin_bottom),
        )
        recyclerView.isForceDarkAllowed = false
        // The listener returns false, so scrolling and selection still get every event; only
        // ACTION_DOWN is used, to close the activity panel.
        recyclerView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                event ?: return false
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    closeActivityPanel()
                }
                return false
            }
        })
    }

    /**
     * The swipe detector accepts every position, so a gesture anywhere in the layout can drive the
     * bounce. Loading more stays on only for categories 2056 and 1010000.
     */
    fun initBounceLayout() {
        bounceLayout?.apply {
            bindTarget(DefaultBounceHandler(), recyclerView)
            attachFooter(BounceFooterView(context), pullDownRefreshRoot)
            setEventForwardingHelper(object : SwipeDetector {
                override fun isWithinBounds(startX: Float, startY: Float, x: Float, y: Float) = true
            })
            if (categoryType != 2056 && categoryType != 1010000) {
                disableLoadMore = true
            }
            // While the search still runs, a pull disables further loading and ends the footer
            // animation 100 ms later. Otherwise the refresh stays until the data observer calls
            // stopBounceRefresh.
            setBounceCallBack {
                LogUtils.d("GlobalSearchMoreFragment", "startRefresh")
                // searchFinished is null when the host is not GlobalSearchMoreActivity. Only an
                // explicit false (search still running) stops the refresh.
                val searchFinished = (mActivity as? GlobalSearchMoreActivity)?.isSearchFinished()
                LogUtils.d("GlobalSearchMoreFragment", "startRefresh load $searchFinished")
                if (searchFinished == false) {
                    disableLoadMore = true
                    mainHandler?.postDelayed({
                        stopBounceRefresh()
                    }, 100)
                }
            }
        }
    }

    /**
     * Runs from the post in initView. When the controller builds a filter view, the bounce layout
     * is placed below it. The panel always starts hidden. Removal and click events go to the host
     * activity. A panel toggle first closes the activity panel, then switches only in list mode 1.
     */
    fun initFilterPanel() {
        val activity = mActivity ?: return
        val filterView =
            filterController.initFilterView(activity, rootView, categoryType)
        if (filterView != null) {
            val layoutParams = bounceLayout?.layoutParams as? RelativeLayout.LayoutParams
            layoutParams?.addRule(RelativeLayout.BELOW, filterView.id)
            filterView.rootView?.findViewById<RecyclerView>(IdRes.recycler_view)?.let {
                filterController.bindRecyclerView(it)
            }
        }
        filterController.hidePanel()
        filterController.setListener(object : FilterPanelListener {
            override fun onFilterItemRemoved(itemList: List<FilterItem>) {
                LogUtils.d(
                    "GlobalSearchMoreFragment", "onFileterItemRemoved: $itemList"
                )
                (activity as? GlobalSearchMoreActivity)?.updateSelectedItems(itemList)
            }

            override fun onChangeFilterPanel() {
                LogUtils.d(
                    "GlobalSearchMoreFragment", "onChangeFilterPanel"
                )
                closeActivityPanel()
                showOrHidePanel()
            }

            override fun onFilterClick(filterItem: FilterItem) {
                LogUtils.d(
                    "GlobalSearchMoreFragment", "onFilterClick: ${filterItem.desc}"
                )
                (activity as? GlobalSearchMoreActivity)?.setFilter(filterItem)
            }
        })
    }

    /**
     * Registers a touch-share supplier carrying the category, host activity, view model and
     * operation controller present at this point.
     */
    override fun initData(savedInstanceState: Bundle?) {
        TouchShareSupplier.attachSupplier(
            this,
            TouchShareFragmentSupplier(
                categoryType,
                baseActivity,
                dataHelper,
                fileOperateController
            )
        )
    }

    /**
     * Posted to the recycler view so observers attach after layout. The isAdded check skips them
     * if the fragment was removed meanwhile, and both observers use this fragment as lifecycle
     * owner.
     */
    override fun startObserve() {
        recyclerView?.post {
            if (isAdded) {
                observeListSelectMode()
                observeUIDataState()
            }
        }
    }

    override fun onResumeLoadData() {
        (mActivity as? GlobalSearchMoreActivity)?.reloadData()
    }

    /**
     * Opens a file only in list mode 1 and when the click is not a repeat. It returns false only
     * when the key has no bean, so every other path consumes the click. On IO it gathers the media
     * ids of files that are not directories, have localType 4, have a positive size and are
     * MediaStore beans but not Dfm or Recall beans. Example: three such images plus a folder give
     * three ids, then limitMediaIds trims them. The file opens on the main thread, and files with
     * localType 2 or label beans are not reported.
     */
    override fun onItemClick(item: ItemDetailsLookup.ItemDetails<Int>, e: MotionEvent): Boolean {
        val data = dataHelper?.selectionState?.value
        if (data != null && data.stateModel.listModelRef.value == 1 && !CommonUtils.isRepeatClick(101)) { //仅浏览模式
            val baseFile = data.keyMap[item.selectionKey]
            LogUtils.d("GlobalSearchMoreFragment", "onItemClick baseFile=$baseFile")

            baseFile ?: return false
            val activity = activity
            if (activity != null) {
                val mediaIds = ArrayList<String>()
                lifecycleScope.launch(Dispatchers.IO) {
                    if (FileMediaHelper.hasMediaId(baseFile)) {
                        //创建图片 最大限制
                        dataHelper?.selectionStateLive?.value?.fileList?.forEach {
                            if (it.isDirectory) {
                                return@forEach
                            }
                            if (it.localType != 4) {
                                return@forEach
                            }
                            if (it.size <= 0) {
                                return@forEach
                            }

                            if (it is DfmFileBean || it is RecallFileBean) {
                                return@forEach
                            }
                            if (it is MediaStoreFileBean) {
                                mediaIds.add(it.id.toString())
                            }
                        }
                        FileMediaHelper.limitMediaIds(baseFile, mediaIds)
                    }
                    withContext(Dispatchers.Main) {
                        fileOperateController?.onFileClick(activity, baseFile, e, mediaIds)

                        if (baseFile.localType != 2) {
                            if (baseFile !is LabelFileBean) {
                                OptimizeStatisticsUtil.reportSearchResultFileType(baseFile, categoryType)
                            }
                        }
                    }
                }
            }
        }

        return true
    }

    /**
     * A null item or a repeat click returns false. Home finishes the activity, select-all selects
     * every item, and cancel leaves selection only from mode 2. Any other id still returns true.
     */
    fun onMenuItemSelected(item: MenuItem?): Boolean {
        if (item == null || CommonUtils.isRepeatClick(101)) {
            return false
        }
        val itemId = item.itemId
        if (itemId == android.R.id.home) {
            mActivity?.finish()
        } else if (itemId == ViewIdResIds.action_select_all) {
            dataHelper?.selectAll()
        } else if (itemId == ViewIdResIds.action_select_cancel) {
            if (dataHelper?.getLoadState()?.listModelRef?.value == 2) {
                dataHelper?.setSelectionMode(1)
            }
        }
        return true
    }

    /**
     * The drive and remote handlers get the first chance, and if neither claims the item the
     * operation controller handles it. Without an activity, or on a repeat click, it returns
     * false.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        if (CommonUtils.isRepeatClick(101)) {
            return false
        }
        val activity = activity ?: return false
        val dataHelper = dataHelper
        val selectList = dataHelper?.getSelectedFiles()
        if (handleSelectDriveFile(activity, item, selectList)) {
            LogUtils.d(
                "GlobalSearchMoreFragment",
                "onNavigationItemSelected select drive file"
            )
            return true
        }
        if (handleSelectRemoteFile(activity, item, selectList)) {
            LogUtils.d(
                "GlobalSearchMoreFragment",
                "onNavigationItemSelected select remote file"
            )
            return true
        }
        return fileOperateController?.onMenuItemClick(activity, item) ?: false
    }

    /**
     * The first back press closes an open filter panel. Otherwise the view model's
     * cancelLoadingState decides, and false lets the host handle the press.
     */
    override fun pressBack(): Boolean {
        if (filterController.isPanelShown()) {
            filterController.switchPanel()
            return true
        }

        return dataHelper?.cancelLoadingState() ?: false
    }

    /**
     * Claims the item only when every selected item is a RemoteFileBean and the item is the
     * download action. Example: two remote files and one local file give one "other", so it
     * returns false and later handlers run.
     */
    private fun handleSelectRemoteFile(
        activity: ComponentActivity?,
        item: MenuItem,
        selectList: ArrayList<FileItem2>?
    ): Boolean {
        LogUtils.d(
            "GlobalSearchMoreFragment",
            "handleSelectRemoteFile select : ${selectList?.size}"
        )
        selectList ?: return false
        if (selectList.size == 0) {
            return false
        }
        // 存在非remote文件时跳过
        val others = selectList.filter {
            it !is RemoteFileBean
        }
        if (others.isNotEmpty()) {
            return false
        }
        if (item.itemId == ViewIdResIds.navigation_download) {
            dataHelper?.downloadRemoteFile(activity ?: return false, false, selectList)
            return true
        }

        return false
    }

    private fun handleSelectDriveFile(
        activity: ComponentActivity?,
        item: MenuItem,
        selectList: ArrayList<FileItem2>?
    ): Boolean {
        selectList ?: return false
        if (selectList.size != 1) {
            return false
        }
        val file = selectList[0]
        LogUtils.d("GlobalSearchMoreFragment", "handleSelectDriveFile select : $file")
        return false
    }

    /**
     * In selection mode the bottom padding comes from the navigation tool's height so the last
     * rows stay reachable; otherwise the default dimension is used. The fading edge length is set
     * only when showing and is left as is when hiding.
     */
    private fun updateSelectionLayout(show: Boolean) {
        adapter?.apply {
            setChoiceModeWithNotify(show)
            markChoiceAnimator(show)
        }
        recyclerView?.let {
            val resource = MyApplication.appContext.resources
            val paddingBottom: Int = if (show) {
                ViewUtils.getListBottomPadding(it, mActivity?.findViewById(IdRes.navigation_tool))
            } else {
                resource.getDimensionPixelSize(DimenRes.ftp_text_margin_bottom)
            }
            it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, paddingBottom)
            if (show) {
                val marginBottom =
                    resource.getDimensionPixelSize(DimenRes.list_fading_edge_height)
                it.setFadingEdgeLength(marginBottom)
            }
        }
    }

    /**
     * Showing needs a non-null view model when the host is GlobalSearchMoreActivity. It shows the
     * navigation bar with menuEnable and reports the real total, the selected count and the
     * selected files. Hiding reports a display-state change instead.
     */
    private fun setSelectMode(show: Boolean) {
        val activity = mActivity as? GlobalSearchMoreActivity
        if (show) {
            activity?.showNavigation()
            activity?.setNavigationMenuEnable(menuEnable)
        } else {
            activity?.hideNavigation()
        }
        activity?.notifySelectModel(show)
        if (show) {
            if (activity != null) {
                val dataHelper = dataHelper!!
                activity.onScanFinished(true,
                    dataHelper.getRealFileSize(),
                    dataHelper.selectionState.value?.selectedList?.size ?: 0,
                    dataHelper.getSelectedFiles()
                )
            }
        } else {
            activity?.onDisplayStateChanged(true, false)
        }
    }

    /**
     * Changes are ignored until the load state reports initState. Mode 2 means selection: the
     * layout, the activity's navigation and the filter switch are updated before onListModeChanged
     * stores the mode and stops the activity's search.
     */
    private fun observeListSelectMode() {
        dataHelper?.getLoadState()?.listModelRef?.observe(this) { listModel ->
            if (!dataHelper!!.getLoadState().initState) {
                return@observe
            }
            LogUtils.d("GlobalSearchMoreFragment", "startListSelectModeObserver: mListModel=$listModel")
            val show = listModel == 2
            updateSelectionLayout(show)
            setSelectMode(show)
            filterController.setFilterEnabled(!show)
            onListModeChanged(listModel)
        }
    }

    /**
     * Runs on every new selection state. In selection mode it refreshes the counts and menu state,
     * otherwise the display state. An empty list while selecting forces mode 1, which triggers
     * observeListSelectMode. It then ends the bounce refresh, checks the empty view and passes the
     * selected count to the filter controller. The adapter is updated only when fileList is an
     * ArrayList.
     */
    private fun observeUIDataState() {
        dataHelper?.selectionState?.observe(this) { state ->
            val totalSize = state.fileList.size
            val selectSize = state.selectedList.size
            val keyword = state.keyWord
            LogUtils.d("GlobalSearchMoreFragment", "startUIDataStateObserver: total=$totalSize, real:${dataHelper?.getRealFileSize()} select=$selectSize, keyword=$keyword")
            val listMode = state.stateModel.listModelRef.value
            val selectMode = listMode == 2
            val activity = mActivity as? GlobalSearchMoreActivity

            if (selectMode) {
                activity?.onScanFinished(false,
                    dataHelper!!.getRealFileSize(),
                    dataHelper!!.selectionState.value?.selectedList?.size ?: 0,
                    dataHelper!!.getSelectedFiles()
                )
                activity?.setNavigationMenuEnable(menuEnable)
            } else {
                activity?.onDisplayStateChanged(false, false)
            }

            filterController.setFilterEnabled(!selectMode)
            if (state.fileList.isEmpty() && selectMode) {
                dataHelper!!.getLoadState().listModelRef.value = 1
            }
            stopBounceRefresh()
            checkNeedShowEmptyView()

            applyFilterType(dataHelper?.getSelectedCount() ?: 0)

            if (state.fileList is ArrayList<*>) {
                adapter?.apply {
                    setKeyword(state.keyWord)
                    setData(state.fileList as ArrayList<FileItem2>, state.selectedList)
                }
            }
        }
    }

    /**
     * Hides the empty view when there is data or the host view model is loading. Otherwise it
     * checks again after 30 ms, so results that arrive meanwhile show no empty view. With Android
     * data access on and a search key that differs from the host's deepSearchKeyword, the text
     * offers a clickable deep search that restarts the search. In every other case it shows plain
     * "no results". When the last child of rootView is the filter root, its index is passed; for
     * example, three children give index 2. Otherwise the index is -1.
     */
    fun checkNeedShowEmptyView() {
        val dataHelper = dataHelper ?: return
        val activity = mActivity as? GlobalSearchMoreActivity
        val viewModel = activity?.getViewModel()
        val loading = viewModel?.isLoading() ?: false
        LogUtils.d("GlobalSearchMoreFragment", "checkNeedShowEmptyView loading: $loading")
        if (dataHelper.selectionState.value?.fileList?.isNotEmpty() == true || loading) {
            fileEmptyController.hideEmptyView()
        } else {
            mainHandler?.postDelayed({
                if (dataHelper.selectionState.value?.fileList.isNullOrEmpty()) {
                    val builder: CharSequence
                    if (AndroidDataHelper.isAndroidDataAccessEnabled() == true) {
                        builder = if (dataHelper.getSearchKey() != viewModel?.deepSearchKeyword) {
                            AndroidDataHelper.buildClickableText(
                                mActivity!!,
                                StringRes.search_empty_deep_search_tips_1,
                                StringRes.deep_search
                            ) {
                                (mActivity as? GlobalSearchMoreActivity)?.resetSearch()
                            }
                        } else {
                            MyApplication.getAppContext().resources.getString(StringRes.no_search_results)
                        }
                    } else {
                        builder =
                            MyApplication.getAppContext().resources.getString(StringRes.no_search_results)
                    }
                    rootView ?: return@postDelayed
                    // 在空界面的时候点击筛选，进行筛选的时候，空界面覆盖筛选panel的问题
                    var filterIndex: Int = -1
                    if (rootView!!.childCount > 0) {
                        val lastChild = rootView!!.getChildAt(rootView!!.childCount - 1)
                        if (lastChild.id == IdRes.search_filter_root_layout) {
                            filterIndex = rootView!!.childCount - 1
                        }
                    }
                    val baseActivity = baseActivity ?: return@postDelayed
                    fileEmptyController.showEmptyViewWithTitle(
                        baseActivity,
                        rootView!!,
                        "empty_search.json",
                        builder,
                        filterIndex
                    )
                }
            }, 30)
        }
    }

    /**
     * The panel layout is refreshed only while the panel is shown. All items rebind 100 ms later,
     * and the controller gets the new configuration only when it is a NormalFileOperateController.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (activity != null && filterController.isPanelShown()) {
            filterController.updatePanelLayout()
        }
        recyclerView?.postDelayed({
            adapter?.notifyDataSetChanged()
        }, 100)
        (fileOperateController as? NormalFileOperateController)?.onConfigurationChanged(newConfig)
    }

    /**
     * Called by the data observer after each update and by the bounce callback's delayed stop.
     */
    fun stopBounceRefresh() {
        bounceLayout?.setRefreshCompleted()
    }

    /**
     * Updates the panel's count. The panel hides only when the host is GlobalSearchMoreActivity
     * and reports that it is not loading; with any other host, null is not equal to false, so the
     * panel stays.
     */
    private fun applyFilterType(size: Int) {
        filterController.updateResultCount(size)

        val mActivity = mActivity as? GlobalSearchMoreActivity
        if (mActivity?.isSearchLoading() == false) {
            hideFilterPanel()
        }
    }

    fun hideFilterPanel() {
        filterController.hidePanel()
    }

    /**
     * Toggles the panel only in list mode 1, so it does nothing in selection mode or before a mode
     * is set. The local variable is used only for the log.
     */
    fun showOrHidePanel() {
        val listMode = dataHelper?.getLoadState()?.listModelRef?.value
        LogUtils.d("GlobalSearchMoreFragment", "showOrHidePanel: listMode=$listMode")

        if (dataHelper?.getLoadState()?.listModelRef?.value == 1) {
            filterController.switchPanel()
        }
    }

    /**
     * Hides the empty view and the filter panel and returns to mode 1 when another mode is active,
     * ready for a new search.
     */
    fun resetSearchState() {
        fileEmptyController.hideEmptyView()
        filterController.hidePanel(false)
        dataHelper?.let {
            if (it.getLoadState().listModelRef.value != 1) {
                it.setSelectionMode(1)
            }
        }
    }

    /**
     * displayName defaults to the result's own name, so a null result passes null for both.
     */
    fun applySearchFilter(
        result: GlobalSearchViewModel.GlobalSearchResult?,
        displayName: String? = result?.displayName
    ) {
        dataHelper?.onSearchDataUpdate(result, displayName)
    }

    /**
     * The filter controller is updated before the view model, so the panel shows the choice before
     * any refresh that the refresh flag triggers.
     */
    fun onFilterSelected(select: ArrayMap<Int, FilterItem>, refresh: Boolean = true) {
        filterController.updateSelectedFilter(select)
        dataHelper?.onFilterSelectUpdate(select, refresh)
    }

    /**
     * Request 14 sends the first path to the cloud download. Other codes go to the operation
     * controller with null paths removed. Every code except 5 and 10 then leaves selection mode,
     * even without an activity.
     */
    fun onPathSelected(requestCode: Int, pathList: List<String?>?) {
        LogUtils.d(
            "GlobalSearchMoreFragment", "fromSelectPathResult requestCode:$requestCode path: $pathList"
        )
        val activity = activity
        if (activity != null) {
            if (requestCode == 14) {
                val filePath = pathList?.getOrNull(0)
                realDownloadCloudFile(filePath)
            } else {
                fileOperateController?.onSelectionChanged(activity, requestCode, pathList?.filterNotNull())
            }
        }

        if (requestCode != 5 && requestCode != 10) {
            dataHelper?.setSelectionMode(1)
        }
    }

    /**
     * Returns early without an activity, with a null path, with no selection, or when
     * hasFilterOrWrapper reports local files. Otherwise each selected item and the injected
     * CloudDocumentApi are passed to CloudDriveNotifier.check.
     */
    private fun realDownloadCloudFile(targetPath: String?) {
        //仅处理云文件下载
        activity ?: return
        if (targetPath == null) {
            LogUtils.w("GlobalSearchMoreFragment", "realDownloadCloudFile targetPath is null")
            return
        }
        val selectList = dataHelper?.getSelectedFiles() ?: return
        val isLocalFile = dataHelper?.hasFilterOrWrapper(selectList) ?: false
        LogUtils.d("GlobalSearchMoreFragment", "realDownloadCloudFile select localFile: ${isLocalFile}")
        if (isLocalFile) {
            LogUtils.w("GlobalSearchMoreFragment", "realDownloadCloudFile local file don't need download")
            return
        }
        selectList.map {
            CloudDriveNotifier.check(it)
        }

        CloudDriveNotifier.check(Injector.injectFactory<CloudDocumentApi>())
    }

    companion object {
        /**
         * Absolute path of the public Downloads directory, computed once on first access and
         * shared by every instance.
         */
        val downloadDirPath by lazy {
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath
        }

        /**
         * createViewModel reads the "CATEGORY_TYPE" value stored here; the search word is stored
         * beside it under "search_word".
         */
        fun newInstance(categoryType: Int, searchWord: String): GlobalSearchMoreFragment {
            val fragment = GlobalSearchMoreFragment()
            val bundle = Bundle()
            bundle.putInt("CATEGORY_TYPE", categoryType)
            bundle.putString("search_word", searchWord)
            fragment.arguments = bundle
            return fragment
        }
    }
}
