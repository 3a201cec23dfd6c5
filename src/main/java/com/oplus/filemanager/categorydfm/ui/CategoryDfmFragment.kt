/*
 * Shows one tab of a file list in a RecyclerView, either as a list (layout mode 1) or as a grid
 * (mode 2), and routes clicks, menu actions and selection results to a
 * NormalFileOperateController. The tab's DFMFragmentViewModel is the data source: its
 * selectionState drives the list contents, count text and empty view, and its list model switches
 * selection mode on and off. A DFMParentViewModel, taken from the parent fragment, supplies the
 * load state, the scan mode that picks the layout and the empty/connected flag that controls list
 * visibility. onAttach must read the arguments before createViewModel and the lazy item decoration
 * read tabPosition, because both use it as a key.
 */
package com.oplus.filemanager.categorydfm.ui

import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.FileGridLayoutManager
import app.helper.RecyclerAnimationController
import app.filelist.ListItemHolder
import app.filelist.BaseMediaFragment
import app.screen.fold.ConfigEvent
import app.filelist.SelectionViewModel
import app.callback.BackPressHandler
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.MyApplication
import com.velvatra.common.base.BaseVMActivity
import app.filelist.FileItem2
import com.velvatra.common.controller.FileEmptyController
import com.velvatra.common.controller.LoadingController
import com.velvatra.common.controller.SortPopupController
import com.velvatra.common.helper.uiconfig.UIConfigMonitor
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.HighlightUtil
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.ToastUtils
import com.velvatra.common.utils.ViewUtils
import com.velvatra.common.view.FileManagerRecyclerView
import com.velvatra.common.view.fastscrolll.RecyclerViewFastScroller
import com.velvatra.fileoperate.FileOperatorListener
import com.velvatra.fileoperate.NormalFileOperateController
import com.google.android.material.appbar.AppBarLayout
import com.oplus.dropdrag.recycleview.ItemDetailsLookup
import com.oplus.filemanager.categorydfm.R
import com.oplus.filemanager.categorydfm.view.TypeSortEntryView
import com.oplus.filemanager.dfm.DfmManager
import com.oplus.filemanager.interfaze.touchshare.TouchShareNotSupportSupplier
import com.oplus.filemanager.interfaze.touchshare.TouchShareSupplier
import decoration.FileBrowserSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import navigation.NavigationInterface
import navigationview.NavigationViewListener
import search.GlobalSearchController
import app.toolbar.ToolbarLayoutListener
import app.sidenav.animation.SideNavGridController
import sort.SortChangeListener
import sort.SortPrefs
import sort.SortRecordModeFactory
import app.filemanager.typesort.TypeSortPopupFactory
import kotlin.math.max

/**
 * Fragment for a single tab; the parent fragment and its view model coordinate the tabs, and this
 * class reports back through tabListener and CategoryDfmParentFragment calls.
 */
class CategoryDfmFragment : BaseMediaFragment<DFMFragmentViewModel>(), BackPressHandler,
    NavigationViewListener.ItemSelectedListener {

    companion object {
        /**
         * Builds the fragment with its arguments; the "loaddata" flag is only stored for tab 0, so
         * for newInstance(1, "/x", true) onAttach reads the default false.
         */
        fun newInstance(tabPosition: Int, currentPath: String, loadData: Boolean): CategoryDfmFragment =
            CategoryDfmFragment().apply {
                val bundle = Bundle().apply {
                    putInt("TAB_POSITION", tabPosition)
                    putString("CurrentPath", currentPath)
                    if (tabPosition == 0) {
                        putBoolean("loaddata", loadData)
                    }
                }

                arguments = bundle
            }
    }

    /**
     * Receives sort-state, scan-mode icon and type-sort-list updates; every use is null-safe, so
     * without a listener those updates are skipped.
     */
    private var tabListener: CategoryScanModeCallback? = null
    /**
     * Created in setupRecyclerView; null until the view exists, so the calls that use it do
     * nothing before then.
     */
    private var adapter: CategoryDfmAdapter? = null
    /**
     * Set through setCallback; FileOperateListener forwards reload requests and operation results
     * to it.
     */
    private var callback: SelectionCallback? = null
    private var tabPosition = 0
    private var currentPath = ""
    /**
     * Read from the arguments in onAttach; when true, initData posts 0 to modeChangesLive.
     */
    private var loadDataOnAttach = false
    /**
     * Built in createViewModel together with the view model, so it is null if that has not run
     * yet.
     */
    private var fileOperateController: NormalFileOperateController? = null
    /**
     * Created in observeLoading; stays null when the fragment has no activity at that point.
     */
    private var loadingController: LoadingController? = null
    private var recyclerHelper: RecyclerAnimationController? = null
    /**
     * Created on demand by ensureSideNavHelper and released in onDestroyView, so each new view
     * gets a fresh helper.
     */
    private var sideNavHelper: SideNavGridController? = null
    /**
     * Borrowed from the parent fragment in bindTypeSortEntry; it shows the item count and the sort
     * and type order.
     */
    private var typeSortEntry: TypeSortEntryView? = null
    /**
     * Holds the layout manager so that applyGridSpan can change its span count later without
     * building a new one.
     */
    private var gridLayoutManager: FileGridLayoutManager? = null
    /**
     * Set to true by showEmptyView and exposed through isEmptyViewShown.
     */
    private var emptyViewShown = false

    private val sortPopupController: SortPopupController by lazy {
        SortPopupController(lifecycle)
    }

    /**
     * Lazy, so tabPosition is read on first use in setupRecyclerView, after onAttach has filled it
     * in.
     */
    private val itemDecoration: ListItemHolder by lazy {
        FileBrowserSettings.getItemDecoration(4, tabPosition)
    }

    private val fileEmptyController: FileEmptyController by lazy {
        FileEmptyController(lifecycle)
    }

    /**
     * Implemented by the host; onActionDone returns true when it has fully handled an operation
     * result.
     */
    interface SelectionCallback {
        fun onActionReloadData()
        fun onActionDone(requestCode: Int, flag: Boolean, data: Any?): Boolean
    }

    /**
     * Operation listener handed to the controller in createViewModel; the host callback gets the
     * first say on each result.
     */
    inner class FileOperateListener(viewModel: SelectionViewModel) : FileOperatorListener(
        viewModel,
        false
    ) {
        override fun refreshData() {
            callback?.onActionReloadData()
        }

        /**
         * When the callback returns true the default handling in super.onResult is skipped;
         * without a callback, or when it returns false, the default runs.
         */
        override fun onResult(requestCode: Int, flag: Boolean, data: Any?) {
            callback?.let {
                if (it.onActionDone(requestCode, flag, data)) {
                    return
                }
            }
            super.onResult(requestCode, flag, data)
        }
    }

    /**
     * Sets the top padding to the app bar's total height so that the first row starts below the
     * bar, and keeps the other three paddings as they are. The isAdded check matters because this
     * runs from a posted toolbar task that may execute after the fragment has been removed.
     */
    private fun applyRecyclerTopPadding(recycler: FileManagerRecyclerView) {
        if (isAdded) {
            val left = recycler.getPaddingLeft()
            val top = ViewUtils.getAppBarTotalHeight(appBarLayout, 0)
            val right = recycler.getPaddingRight()
            val bottom = recycler.getPaddingBottom()

            FileManagerLog.debugWithTag("DfmFragment", "initRecyclerView paddingTop $top")
            recycler.setPadding(left, top, right, bottom)
        }
    }

    /**
     * Without arguments the defaults stay in place: tab 0, an empty path and no load on attach.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        val args = arguments ?: return

        tabPosition = args.getInt("TAB_POSITION")
        currentPath = args.getString("CurrentPath", "")
        loadDataOnAttach = args.getBoolean("loaddata", false)
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_category_dfm
    }

    override fun getPermissionEmptyViewStubId(): Int {
        return R.id.common_permission_empty
    }

    /**
     * The same value is passed to the touch-share supplier, the file operation controller and the
     * global search call.
     */
    override fun getDropTagId(): Int {
        return 2054
    }

    /**
     * The helper is set to null so that ensureSideNavHelper builds a new one for the next view,
     * instead of reusing one bound to the old RecyclerView.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        TypeSortPopupFactory.release()
        sideNavHelper?.destroy()
        sideNavHelper = null
    }

    override fun createPermissionEmptyView(group: ViewGroup?) {
        super.createPermissionEmptyView(group)
        super.updatePermissionEmptyMarginTop()
    }

    /**
     * rootView is stored first because showEmptyView and observeLoading later attach their views
     * to it.
     */
    override fun initView(view: View) {
        this.rootView = view.findViewById<ViewGroup>(R.id.root_view)
        bindTypeSortEntry()
        setupRecyclerView(view)
    }

    /**
     * Set back to true each time observeScanMode starts, so the first scan-mode value after a
     * (re)start applies the grid directly rather than animating.
     */
    private var firstDataPending = true

    /** Returns true only once after the scan mode observer is (re)started. */
    fun consumeFirstLoad(): Boolean {
        val result = firstDataPending
        firstDataPending = false
        return result
    }

    /**
     * Posting 0 to modeChangesLive updates the loading observers; without storage permission the
     * count text is set to 0 so no stale number is shown.
     */
    override fun initData(bundle: Bundle?) {
        if (loadDataOnAttach) {
            getFragmentViewModel()?.modeChangesLive?.postValue(0)
        }

        if (!isPermissionGranted()) {
            typeSortEntry?.setCountText(0)
        }

        // Files in this page are reported as not supported for touch share; when that happens a
        // toast tells the user.
        TouchShareSupplier.attachSupplier(this, object : TouchShareNotSupportSupplier(2054) {
            override fun showNotSupportedTip() {
                ToastUtils.showToast(com.velvatra.common.R.string.share_non_local_file_need_download_toast)
            }
        })
    }

    /**
     * startObserve runs the five observers in order; observeScanMode resets firstDataPending
     * before it subscribes.
     */
    override fun startObserve() {
        observeViewModelData()
        observeScanMode()
        observeSelection()
        observeLoading()
        observeParentState()
    }

    fun isEmptyViewShown(): Boolean = emptyViewShown

    /**
     * Loads only when forced or when the parent's loadState is 0; without a parent fragment the
     * state counts as 0. For example, loadState 1 with forceRefresh false does nothing, while
     * forceRefresh true hides the empty view and reloads the tab.
     */
    fun loadData(forceRefresh: Boolean = false) {
        val parentViewModel = getParentViewModel()
        val loadState = parentViewModel?.loadState ?: 0

        FileManagerLog.debugWithTag(
            "DfmFragment",
            "loadData loadState $loadState forceRefresh $forceRefresh"
        )
        if (forceRefresh || loadState == 0) {
            fileEmptyController.hideEmptyView()
            getFragmentViewModel()?.modeChangesLive?.postValue(0)
            getFragmentViewModel()?.loadTab(tabPosition, getParentViewModel())
        }
    }

    /**
     * Posts 2 to modeChangesLive through exitEditMode, then returns the view model's finishLoading
     * result, or false when there is no view model.
     */
    override fun pressBack(): Boolean {
        exitEditMode()
        return getFragmentViewModel()?.finishLoading() ?: false
    }

    fun enterEditMode() {
        getFragmentViewModel()?.modeChangesLive?.postValue(0)
    }

    fun exitEditMode() {
        getFragmentViewModel()?.modeChangesLive?.postValue(2)
    }

    /**
     * Null entries are removed from the paths before they reach the controller; for request codes
     * 5 and 10 the selection mode is left as it is, and for every other code it is set to 1.
     */
    fun onSelectPathResult(requestCode: Int, path: List<String?>?) {
        FileManagerLog.debugWithTag("DfmFragment", "fromSelectPathResult requestCode:$requestCode path:$path")
        activity?.let {
            fileOperateController?.onSelectionChanged(it, requestCode, path?.filterNotNull())
        }

        if (requestCode == 5 || requestCode == 10) {
            return
        }
        getFragmentViewModel()?.setSelectionMode(1)
    }

    /**
     * Clicks repeated within the guard for id 101 are ignored and return false; otherwise the
     * controller handles the item, and false is returned when there is no activity or controller.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        if (CommonUtils.isRepeatClick(101)) {
            return false
        }
        FileManagerLog.debugWithTag("DfmFragment", "onNavigationItemSelected $item")
        return activity?.let {
            fileOperateController?.onMenuItemClick(it, item)
        } ?: false
    }

    /**
     * With the permission empty view showing, the count is set to 0 and no load starts. Otherwise
     * the count shows the adapter's current size right away, and loadData then decides from the
     * parent's load state whether to fetch again.
     */
    override fun onResumeLoadData() {
        if (!isAdded) {
            FileManagerLog.errorWithTag("DfmFragment", "onResumeLoadData fragment don't add")
        } else {
            if (checkShowPermissionEmpty()) {
                typeSortEntry?.setCountText(0)
                return
            }
            val list = adapter?.getFiles()
            val fileSize = list?.size ?: 0
            typeSortEntry?.setCountText(fileSize)
            FileManagerLog.debugWithTag("DfmFragment", "onResumeLoadData fileSize = $fileSize, ${adapter?.getFiles()?.size}")
            loadData()
        }
    }

    /**
     * Only screen-size changes are handled. In grid mode applyGridSpan recalculates the columns
     * and rebinds; refreshViews rebinds only in list mode, so each mode rebinds once.
     */
    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        super.onUIConfigChanged(configList)

        if (UIConfigMonitor.isScreenSizeChanged(configList)) {
            val mode = getFragmentViewModel()?.getLayoutMode() ?: 1
            if (mode == 2) {
                applyGridSpan(mode)
            }

            loadingController?.onUiConfigChanged(configList)
            refreshViews()
        }
    }

    /**
     * The view model is stored under the tab number as its key in this fragment's store, which
     * keeps per-tab view models apart. The sort mode is read from preferences once, when the
     * controller is created.
     */
    override fun createViewModel(): DFMFragmentViewModel {
        val viewModel = ViewModelProvider(this).get(tabPosition.toString(), DFMFragmentViewModel::class.java)
        val sortModel = SortPrefs.getRecordSortMode(
            MyApplication.getAppContext(),
            SortRecordModeFactory.getDefaultCategoryKey()
        )
        fileOperateController =
            NormalFileOperateController(
                lifecycle,
                2054,
                viewModel,
                sortModel
            ).apply {
                setOperationListener(FileOperateListener(viewModel))
                setNeedsProgressDialog(true)
            }

        return viewModel
    }


    /**
     * Returns the whole fileList of the current state, or null when there is no view model or no
     * state yet.
     */
    val selectedItems
        get() = getFragmentViewModel()?.selectionState?.value?.fileList

    fun getFileOperateControllerValue(): NormalFileOperateController? = fileOperateController

    /**
     * Returns null when there is no parent fragment, or when creating the provider throws
     * IllegalStateException; that exception is logged and swallowed.
     */
    fun getParentViewModel(): DFMParentViewModel? {
        return try {
            parentFragment?.let {
                ViewModelProvider(it).get(DFMParentViewModel::class.java)
            }
        } catch (exception: IllegalStateException) {
            FileManagerLog.debugWithTag(
                "DfmFragment",
                "getParentViewModel IllegalStateException：${exception.message}"
            )
            null
        }
    }

    /**
     * Delegates to the view model's getSelectedFiles, so this property follows the current
     * selection.
     */
    val dataList
        get() = getFragmentViewModel()?.getSelectedFiles()

    fun setCallback(callback: SelectionCallback) {
        this.callback = callback
    }

    /**
     * Sets the span count for the mode on both the layout manager and the item decoration, so that
     * spacing matches the number of columns, then rebinds every item because each cell's layout
     * depends on the mode.
     */
    fun applyGridSpan(mode: Int) {
        val spanCount = FileBrowserSettings.getSpanCount(activity, mode, 4, tabPosition)
        gridLayoutManager?.spanCount = spanCount

        itemDecoration.setSpanCount(spanCount)
        adapter?.setLayoutMode(mode)
        adapter?.notifyDataSetChanged()
    }

    /**
     * Wires the RecyclerView to its fast scroller, decoration, adapter and grid manager. The item
     * animator is removed and stable ids are enabled so that full data swaps do not animate item
     * by item.
     */
    private fun setupRecyclerView(view: View) {
        val fastScroller = view.findViewById<RecyclerViewFastScroller>(R.id.fastScroller)
        this.fastScroller = fastScroller
        val recyclerView = view.findViewById<FileManagerRecyclerView>(R.id.recycler_view)
        this.fragmentRecyclerView = recyclerView
        fragmentRecyclerView?.let {
            recyclerHelper = RecyclerAnimationController(it)

            it.addItemDecoration(itemDecoration)
            it.isNestedScrollingEnabled = true
            // Turning off clipping lets rows scroll under the top padding that
            // applyRecyclerTopPadding adds for the app bar.
            it.setClipToPadding(false)
            it.itemAnimator = null

            val context = it.context
            adapter = CategoryDfmAdapter(context, tabPosition, lifecycle).apply {
                setHasStableIds(true)
            }.also { adapter ->
                it.adapter = adapter
            }

            // Without a view model, layout mode 1 is used to choose the first span count.
            val mode = getFragmentViewModel()?.getLayoutMode() ?: 1
            val spanCount = FileBrowserSettings.getSpanCount(activity, mode, 4, tabPosition)
            gridLayoutManager = FileGridLayoutManager(this@CategoryDfmFragment.context, spanCount).also { manager ->
                it.layoutManager = manager
            }

            // The padding is applied in a task posted to the toolbar so that the app bar has been
            // laid out when its height is measured; if bindToolbar has not been called yet,
            // toolbar is null and no top padding is applied.
            val toolbar = toolbar
            toolbar?.post {
                applyRecyclerTopPadding(it)
            }
        }
    }

    /**
     * The helper is only built once a RecyclerView, a base activity and its side navigation bar
     * all exist; until then it stays null and updateSideNavigation returns false.
     */
    private fun ensureSideNavHelper() {
        if (sideNavHelper == null) {
            fragmentRecyclerView?.let { recyclerView ->
                getBaseActivity()?.let { baseActivity ->
                    baseActivity.sideNavigationBar?.let { sideNav ->
                        sideNavHelper = SideNavGridController(recyclerView, sideNav)
                    }
                }
            }
        }
    }

    /**
     * Call this before the view is set up, because setupRecyclerView posts its padding work
     * through this toolbar and reads the app bar's height.
     */
    fun bindToolbar(toolbar: COUIToolbar?, layout: AppBarLayout?) {
        this.toolbar = toolbar
        this.appBarLayout = layout
    }

    fun setTabListener(listener: CategoryScanModeCallback) {
        tabListener = listener
    }

    /**
     * Each scan-mode value becomes the layout mode. The first value applies the span right away;
     * later ones disable touch, stop scrolling, then scroll to the top and apply the span inside
     * the layout animation, and touch is restored in the end callback.
     */
    private fun observeScanMode() {
        firstDataPending = true
        val parent = getParentViewModel() ?: return

        parent.getSuperScanModeData().observe(this) { mode ->
            FileManagerLog.debugWithTag("DfmFragment", "startObserve scanMode=$mode")
            getFragmentViewModel()?.setLayoutMode(mode)

            if (consumeFirstLoad()) {
                applyGridSpan(mode)
            } else {
                fragmentRecyclerView?.let {
                    it.setMTouchable(false)
                    it.stopScroll()
                }
                recyclerHelper?.startLayoutAnimation(
                    {
                        gridLayoutManager?.scrollToPosition(0)
                        applyGridSpan(mode)
                    },
                    {
                        fragmentRecyclerView?.setMTouchable(true)
                    }
                )
            }
        }
    }

    /**
     * Renders each selection state: count text, the selection-mode or normal UI, the empty view
     * and the adapter data. It also forwards current-file changes to the adapter.
     */
    private fun observeViewModelData() {
        getFragmentViewModel()?.selectionState?.observe(this) { uiState ->
            FileManagerLog.debugWithTag(
                "DfmFragment",
                "startDataObserver mUiState =${uiState.fileList.size},${uiState.selectedList.size},${uiState.getKeyText()}"
            )

            // The count is the state's totalCount clamped to at least 0, and 0 when the state is
            // not a DFMFileListState; a totalCount of -1 shows 0.
            uiState.let { state ->
                val displayedCount = max((state as? DFMFragmentViewModel.DFMFileListState)?.totalCount ?: 0, 0)
                typeSortEntry?.visibility = View.VISIBLE
                typeSortEntry?.setCountText(displayedCount)

                val actionModel = state.stateModel.getListModel().value
                // A list model of 2 is the selection mode that actionbar_edit sets; in it the
                // tab's sort list is updated only when a toolbar is bound, and the parent checks
                // whether the selection can be operated on.
                if (actionModel == 2) {
                    if (toolbar != null) {
                        tabListener?.updateTypeSortList(
                            tabPosition,
                            false,
                            displayedCount,
                            state.selectedList.size,
                            getFragmentViewModel()!!.getSelectedFiles()
                        )
                    }
                    (parentFragment as? CategoryDfmParentFragment)?.canOperate(getFragmentViewModel()?.getSelectedFiles())
                } else {
                    (parentFragment as? CategoryDfmParentFragment)?.let { parent ->
                        parent.onOperateItemSelected(
                            getFragmentViewModel()?.getCurrentFile()?.value,
                            getFragmentViewModel()?.getCurrentFile()
                        )
                    }

                    val isEmpty = state.fileList.isEmpty()
                    // The empty view appears only when the list is empty and partialData is not
                    // true. An empty list with partialData true keeps the list and fast scroller
                    // showing.
                    if (isEmpty && (state as? DFMFragmentViewModel.DFMFileListState)?.partialData != true) {
                        showEmptyView()
                        fastScroller?.visibility = View.INVISIBLE
                    } else {
                        fileEmptyController.hideEmptyView()
                        fastScroller?.visibility = View.VISIBLE
                    }
                    tabListener?.let {
                        it.updateSortState(tabPosition, false, isEmpty)
                        it.refreshScanModeItemIcon(true)
                    }

                    // The state's key text goes to the adapter in normal mode only.
                    adapter?.setViewKey(state.getKeyText())
                }

                // Only ArrayList file lists are handed to applyData; a state carrying another list
                // type leaves the adapter unchanged.
                if (state.fileList is ArrayList<*>) {
                    applyData(
                        state.fileList as ArrayList<FileItem2>,
                        state.selectedList
                    )
                }
            }
        }

        getFragmentViewModel()?.getCurrentFile()?.observe(this) { current ->
            adapter?.setCurrentFile(current)
        }
    }

    /**
     * The empty view is attached only when both the activity and rootView exist, but the text id,
     * the log and the shown flag are set either way, and the parent is told to dismiss its
     * operation UI.
     */
    private fun showEmptyView() {
        if (getBaseActivity() != null && rootView != null) {
            fileEmptyController.showEmptyFileView(
                getBaseActivity()!!,
                rootView!!
            )
        }
        fileEmptyController.setEmptyTextViewId(com.velvatra.common.R.string.empty_file)
        FileManagerLog.debugWithTag("DfmFragment", "showEmptyView")
        emptyViewShown = true

        (parentFragment as? CategoryDfmParentFragment)?.onOperateDismiss()
    }

    /**
     * Until the list state holder reports initState, each value only tags the toolbar and is
     * otherwise ignored. Mode 2 shows the navigation bar, pushes the selected keys into the
     * adapter and turns on choice mode; any other value turns off choice mode and hides the
     * navigation bar.
     */
    private fun observeSelection() {
        getFragmentViewModel()?.getListStateHolder()?.getListModel()?.observe(this) { select ->
            FileManagerLog.debugWithTag("DfmFragment", "startListSelectObserver select=$select")
            val viewModel = getFragmentViewModel()
            if (viewModel?.getListStateHolder()?.initState != true) {
                toolbar?.setTag(com.velvatra.common.R.id.toolbar_animation_id, true)
                return@observe
            }

            if (select == 2) {
                HighlightUtil.cancelAnimation()
                (getBaseActivity() as? NavigationInterface)?.showNavigation()
                // An empty list is used when there is no state, so the adapter leaves selection
                // mode with nothing checked.
                val selectedIds = viewModel.selectionState?.value?.selectedList ?: ArrayList()
                adapter?.setSelection(selectedIds)
                adapter?.setChoiceModeWithNotify(true)
                // Selection mode needs room at the bottom for the navigation tool, so the bottom
                // padding is recalculated before the toolbar animation.
                updateRecyclerPadding(true)

                (parentFragment as? CategoryDfmParentFragment)?.canOperate(getFragmentViewModel()?.getSelectedFiles())
                toolbar?.let {
                    changeActionModeAnim(it, {
                        tabListener?.updateTypeSortList(
                            tabPosition,
                            true,
                            getFragmentViewModel()!!.getRealFileSize(),
                            selectedIds.size,
                            getFragmentViewModel()!!.getSelectedFiles()
                        )
                    })
                    it.setTag(com.velvatra.common.R.id.toolbar_animation_id, true)
                }
            } else {
                adapter?.setChoiceModeWithNotify(false)
                (parentFragment as? CategoryDfmParentFragment)?.let { parent ->
                    parent.onOperateItemSelected(
                        getFragmentViewModel()?.getCurrentFile()?.value,
                        getFragmentViewModel()?.getCurrentFile()
                    )
                }

                updateRecyclerPadding(false)

                toolbar?.let {
                    changeActionModeAnim(
                        it,
                        {
                            tabListener?.let { listener ->
                                val hasFiles =
                                    getFragmentViewModel()?.selectionState?.value?.fileList?.isNotEmpty() == true
                                listener.updateSortState(tabPosition, true, !hasFiles)
                                listener.refreshScanModeItemIcon(true)
                            }
                        },
                        it.getTag(com.velvatra.common.R.id.toolbar_animation_id) == true
                    )
                    it.setTag(com.velvatra.common.R.id.toolbar_animation_id, true)
                }
                (getBaseActivity() as? NavigationInterface)?.hideNavigation()
            }
        }
    }

    /**
     * In selection mode the bottom padding is derived from the navigation_tool view; otherwise it
     * is a fixed dimension. The fast scroller's track bottom margin gets the same value, so the
     * two stay in line.
     */
    private fun updateRecyclerPadding(isSelect: Boolean) {
        fragmentRecyclerView?.let {
            val bottomPadding = if (isSelect) {
                val navOptView = getBaseActivity()?.findViewById<View>(R.id.navigation_tool)
                ViewUtils.getListBottomPadding(it, navOptView)
            } else {
                MyApplication.getAppContext().resources.getDimensionPixelSize(
                    com.velvatra.common.R.dimen.ftp_text_margin_bottom
                )
            }

            it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, bottomPadding)

            fastScroller?.setTrackMarginBottom(bottomPadding)
        }
    }

    /**
     * Each change to the parent's empty state rechecks whether the list should be visible.
     */
    private fun observeParentState() {
        getParentViewModel()?.emptyStateLiveData?.observe(this) {
            updateSelectionState()
        }
    }

    /**
     * Does nothing and returns false in list mode or when no helper can be built. It returns true
     * without starting a second animation while one is running; otherwise it starts the open or
     * close animation using the screen width and the drawer width (0 when unknown), then returns
     * true.
     */
    fun updateSideNavigation(isAdd: Boolean): Boolean {
        if (getFragmentViewModel()?.getLayoutMode() == 1) {
            return false
        }

        ensureSideNavHelper()
        val helper = sideNavHelper ?: return false
        if (helper.isDoingAnimation()) {
            return true
        }
        val containerWidth = ViewUtils.getScreenSize(activity).x
        val sideNavWidth = getBaseActivity()?.sideNavigationBar?.drawerViewWidth ?: 0
        sideNavHelper?.doOpenOrCloseAnimation(
            isAdd,
            containerWidth,
            sideNavWidth,
            4,
            tabPosition
        )
        return true
    }

    /**
     * The list is visible only when DfmManager reports a connected device and the parent's
     * emptyStateLiveData holds true; a null value counts as false and leaves the list invisible.
     */
    private fun updateSelectionState() {
        val isShowRecycler = DfmManager.isDeviceConnected()
        val isConnected = getParentViewModel()?.emptyStateLiveData?.value ?: false
        fragmentRecyclerView?.visibility =
            if (isConnected && isShowRecycler) View.VISIBLE else View.INVISIBLE
    }

    fun dismissLoading() {
        loadingController?.dismiss()
    }

    /**
     * True while the view model is in selection mode; false when there is no view model.
     */
    fun isLoadPending(): Boolean {
        return getFragmentViewModel()?.isSelectionMode() ?: false
    }

    fun reloadIfPending() {
        // Leaves selection mode (back to mode 1); outside it nothing happens.
        if (isLoadPending()) {
            getFragmentViewModel()?.setSelectionMode(1)
        }
    }

    /**
     * List mode, or no view model, rebinds all items here; grid mode is rebound by applyGridSpan.
     * The sort entry is refreshed in every case.
     */
    fun refreshViews() {
        val viewModel = getFragmentViewModel()
        if (viewModel == null || viewModel.getLayoutMode() == 1) {
            adapter?.notifyDataSetChanged()
        }

        typeSortEntry?.updateSortState()
    }

    /**
     * Chooses where the loading view appears: this fragment's root inside CategoryDfmActivity, or
     * the detail container found by resource name elsewhere, falling back to rootView when that
     * lookup finds no ViewGroup.
     */
    private fun observeLoading() {
        val currentActivity = activity ?: return
        val rootViewTarget: ViewGroup? = if (currentActivity is CategoryDfmActivity) {
            rootView
        } else {
            val id = resources.getIdentifier(
                "fragment_container_view_detail_container",
                "id",
                currentActivity.packageName
            )
            val target = rootView?.rootView?.findViewById<View>(id)
            FileManagerLog.debugWithTag("DfmFragment", "startLoadingObserver id = $id, ${target != null}")
            target as? ViewGroup ?: rootView
        }


        // A value of 1 on the parent's current tab tells the parent to hide the loading views of
        // the other tabs.
        getFragmentViewModel()?.modeChangesLive?.observe(this) { loading ->
            (parentFragment as? CategoryDfmParentFragment)?.let { parent ->
                if (loading == 1 && tabPosition == parent.getTabPosition()) {
                    parent.hideLoadingExcept(tabPosition)
                }
            }
        }

        // The loading controller watches the same modeChangesLive that loadData, initData and the
        // edit-mode methods post to.
        loadingController = LoadingController(currentActivity, this, true).apply {
            observeLiveData(
                getFragmentViewModel()?.modeChangesLive,
                rootViewTarget,
                {
                    FileManagerLog.debugWithTag("DfmFragment", "startLoadingObserver observer")
                    false
                }
            )
        }
    }

    /**
     * Replaces the adapter data immediately when the item count or selected-key count has changed.
     * With equal counts it compares the snapshots on Dispatchers.Default and calls setData on the
     * main thread only when a difference is found.
     */
    fun applyData(list: ArrayList<FileItem2>, ids: ArrayList<Int>) {
        // Only FileItem2 entries from the adapter are kept, so the size check compares the
        // filtered old list with the new one.
        val oldRecyclerList = adapter?.getFiles()?.filterIsInstance<FileItem2>() ?: arrayListOf()
        val oldCheckStates = adapter?.mCheckStates?.toList() ?: arrayListOf()

        if (oldRecyclerList.size != list.size || ids.size != oldCheckStates.size) {
            adapter?.setData(list, ids)
        } else {
            // Same sizes: compare keys and file fields in the background and refresh only on a change
            lifecycleScope.launch(Dispatchers.Default) {
                FileManagerLog.debugWithTag("DfmFragment", "updateData start")
                var dataChange = false
                // Selected keys are compared by position: old [1,2] against new [2,1] counts as a
                // change even though they hold the same keys.
                for ((index, oldRecyclerItem) in oldCheckStates.withIndex()) {
                    val item = ids.getOrNull(index)
                    if (item == null || oldRecyclerItem != item) {
                        dataChange = true
                        break
                    }
                }

                if (!dataChange) {
                    for ((index, noteFile) in oldRecyclerList.withIndex()) {
                        val recycleItem = list.getOrNull(index)
                        // Files are compared by position on size, path, modified time and media
                        // type; with 3 old and 3 new items where only the second item's
                        // modifiedTime differs, the loop stops there and setData runs.
                        if (recycleItem == null
                            || noteFile.size != recycleItem.size
                            || recycleItem.path != noteFile.path
                            || recycleItem.modifiedTime != noteFile.modifiedTime
                            || recycleItem.mediaType != noteFile.mediaType
                        ) {
                            dataChange = true
                            break
                        }
                    }
                }
                FileManagerLog.debugWithTag("DfmFragment", "updateData end, dataChange = $dataChange")

                if (dataChange) {
                    withContext(Dispatchers.Main) {
                        adapter?.setData(list, ids)
                    }
                }
            }
        }
    }

    /**
     * When the parent is not a CategoryDfmParentFragment, typeSortEntry stays null and every count
     * and sort update on it is skipped.
     */
    private fun bindTypeSortEntry() {
        val parent = parentFragment as? CategoryDfmParentFragment
        typeSortEntry = parent?.getSortEntryView()
        typeSortEntry?.setSortAndType(SortRecordModeFactory.getDefaultCategoryKey(), getString(com.velvatra.common.R.string.total))
    }

    /**
     * Choosing a type writes its title into the entry, hides the empty view and reloads the tab;
     * closing the popup resets the entry either way.
     */
    private fun showDocumentTypeSortPopup(activity: BaseVMActivity) {
        val anchor = typeSortEntry?.anchorView
        TypeSortPopupFactory.showTypeSortPopup(activity, anchor, object :
            TypeSortPopupFactory.TypeSortListener {

            override fun onTypeSelected(position: Int, title: String) {
                FileManagerLog.debugWithTag(
                    "DfmFragment",
                    "showDocumentTypeSortPopup position:$position title:$title"
                )
                typeSortEntry?.setTypeOrder(title)
                fileEmptyController.hideEmptyView()
                getFragmentViewModel()?.reload()
            }

            override fun onDismiss() {
                typeSortEntry?.resetState()
            }
        })
    }

    /**
     * Looks up the clicked item by its selection key. The parent's onOperateItemSelected is tried
     * first, and only when it does not return true does the controller open the file. Always
     * returns true, even when the key matches no item.
     */
    override fun onItemClick(itemDetails: ItemDetailsLookup.ItemDetails<Int>, e: MotionEvent): Boolean {
        FileManagerLog.debugWithTag("DfmFragment", "onItemClick position:${itemDetails.position} key:${itemDetails.selectionKey}")
        getFragmentViewModel()?.selectionState?.value?.keyMap?.get(itemDetails.selectionKey)?.let {
            FileManagerLog.debugWithTag("DfmFragment", "onItemClick baseFile=$it")
            activity?.let { activity ->
                val canClick = ((parentFragment as? CategoryDfmParentFragment)?.onOperateItemSelected(
                    it,
                    getFragmentViewModel()?.getCurrentFile()
                )) == true
                if (!canClick) {
                    fileOperateController?.onFileClick(activity, it, e)
                }
            }
        }
        return true
    }

    /**
     * Returns false for a null item, a repeated click, no base activity or an unknown id, and true
     * after any handled id.
     */
    fun onMenuItemSelected(item: MenuItem?): Boolean {
        if (item == null || CommonUtils.isRepeatClick(101)) {
            return false
        }

        val activity = getBaseActivity() ?: return false
        when (item.itemId) {
            android.R.id.home -> {
                activity.onBackPressed()
            }
            R.id.actionbar_search -> {
                Injector.injectFactory<GlobalSearchController>()
                    ?.startGlobalSearch(getBaseActivity(), 2054, null, currentPath)
                OptimizeStatisticsUtil.reportPageSearch("dfm")
                StatisticsUtils.statisticsPageExposure(activity, "", "search", "category_dfm")
            }
            R.id.actionbar_edit -> {
                // Mode 2 is the selection mode that observeSelection reacts to by turning on
                // choice mode.
                getFragmentViewModel()?.setSelectionMode(2)
            }
            R.id.action_setting -> {
                Injector.injectFactory<ToolbarLayoutListener>()?.onActivityDetached(activity)
                StatisticsUtils.statisticsPageExposure(activity, "", "setting", "category_dfm")
            }
            com.velvatra.common.R.id.action_select_cancel -> {
                // Cancel leaves selection only when the list model is in mode 2, so it has no
                // effect in normal mode.
                if (getFragmentViewModel()?.getListStateHolder()?.getListModel()?.value == 2) {
                    getFragmentViewModel()?.setSelectionMode(1)
                }
            }
            com.velvatra.common.R.id.action_select_all -> {
                getFragmentViewModel()?.updateSelectionState()
            }
            // Shows the sort entry, then has the parent view model toggle the scan mode; the new
            // mode reaches observeScanMode.
            R.id.actionbar_scan_mode -> {
                tabListener?.setSortEntryVisible(true)
                getParentViewModel()?.toggleOtherSwitch(activity)
            }
            R.id.navigation_sort -> {
                val anchor = parentFragment?.view?.findViewById<View?>(com.velvatra.common.R.id.sort_entry_anchor)
                sortPopupController.showSortPopup(
                    activity,
                    0,
                    anchor,
                    SortRecordModeFactory.getDefaultCategoryKey(),
                    object : SortChangeListener {

                        override fun onSortChanged(sortChanged: Boolean, sortType: Int, ascending: Boolean) {
                            // Reloads only when the sort actually changed; the entry shows the new
                            // order, and the empty view is hidden until fresh data decides whether
                            // it is needed.
                            if (sortChanged) {
                                typeSortEntry?.setSortOrder(sortType, ascending)
                                fileEmptyController.hideEmptyView()
                                getFragmentViewModel()?.reload()
                            }
                        }

                        override fun onDismiss() {
                            typeSortEntry?.resetState()
                        }
                    }
                )
            }
            R.id.navigation_type_sort -> showDocumentTypeSortPopup(activity)
            else -> return false
        }
        return true
    }


}
