/*
 * Shows one category's global search results as a single-column list, with a filter panel above
 * it, an empty view when nothing matches, and a select mode that drives the bottom navigation bar.
 * createViewModel builds the view model and picks a file-operation controller; initView builds the
 * list and adapter; startObserve then registers three LiveData observers. Search results come from
 * the host activity through updateSearch or restoreSelectState into viewModel.onSearchDataUpdate.
 * They reach the adapter, the empty view and the filter state through observeUiData. Select mode
 * lives in the view model's listModelRef, where 2 means selecting and 1 is the mode every exit
 * path sets. initData hands fileOperateController to the touch-share supplier, so it relies on
 * createViewModel having set it first.
 */
package com.oplus.filemanager.category.globalsearch.ui

import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.ArrayMap
import android.view.DragEvent
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.activity.ComponentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.FileGridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.callback.BackPressHandler
import app.callback.GenericMotionConsumer
import app.callback.ScanStateListener
import cloud.CloudDocumentApi
import com.velvatra.common.MyApplication
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.base.DriveFileWrapper
import com.velvatra.common.controller.FileEmptyController
import com.velvatra.common.controller.navigation.NavigationType
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.fileutils.FileMediaHelper
import com.velvatra.common.fileutils.FileUtils2
import com.velvatra.common.utils.AndroidDataHelper
import com.velvatra.common.utils.AppState
import com.velvatra.common.utils.DragScrollHelper
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.ViewUtils
import com.velvatra.common.view.FileManagerPercentWidthRecyclerView
import com.velvatra.common.view.fastscrolll.RecyclerViewFastScroller
import com.velvatra.fileoperate.FileOperatorListener
import com.velvatra.fileoperate.NormalFileOperateController
import com.google.android.material.appbar.AppBarLayout
import com.oplus.dropdrag.recycleview.ItemDetailsLookup
import com.oplus.filemanager.category.globalsearch.R
import com.oplus.filemanager.category.globalsearch.adapter.GlobalSearchAdapter
import com.oplus.filemanager.category.globalsearch.adapter.SearchSpaceItemDecoration
import com.oplus.filemanager.category.globalsearch.bean.DfmFileBean
import com.oplus.filemanager.category.globalsearch.bean.LabelFileBean
import com.oplus.filemanager.category.globalsearch.bean.SearchCardItem
import com.oplus.filemanager.category.globalsearch.controller.GlobalSearchFilterController
import com.oplus.filemanager.category.globalsearch.manager.filter.FilterItem
import com.oplus.filemanager.interfaze.touchshare.TouchShareFragmentSupplier
import com.oplus.filemanager.interfaze.touchshare.TouchShareSupplier
import fileaction.FileActionProvider
import app.filelist.FileItem2
import app.filelist.FileListState
import app.filelist.MediaStoreFileBean
import app.filelist.RecallFileBean
import app.filelist.RecyclerSelectionFragment
import app.filelist.RemoteFileBean
import app.filelist.SlideFadeItemAnimator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import search.menu.SearchMenuEnableImpl
import navigation.MenuEnable
import navigation.NavigationInterface
import navigationview.NavigationViewListener
import app.filelist2.FileActionCallback

class GlobalSearchFragment :
    RecyclerSelectionFragment<GlobalSearchFragmentViewModel>(),
    BackPressHandler,
    NavigationViewListener.ItemSelectedListener,
    View.OnTouchListener {
    /**
     * Created on first use and bound to the fragment lifecycle; it shows the empty-result view
     * inside rootView and is hidden again whenever results are present or resetEmpty runs.
     */
    val mFileEmptyController: FileEmptyController by lazy {
        FileEmptyController(lifecycle)
    }
    /**
     * Stays null until initView finds a GlobalSearchActivity host; every use goes through a safe
     * call, so calls made before then do nothing.
     */
    private var adapter: GlobalSearchAdapter? = null

    /**
     * Set once in createViewModel. It receives file clicks, navigation menu items and
     * path-selection results.
     */
    private var fileOperateController: FileActionCallback? = null
    private val mFilterController by lazy {
        GlobalSearchFilterController(lifecycle)
    }

    /**
     * Set by setTabListener and told about select-mode totals and display changes, but only while
     * this fragment is the activity's current page.
     */
    private var tabListener: ScanStateListener? = null

    /**
     * Last list mode passed to updateListSelectMode. Starting at 1 means a first report of mode 1
     * is ignored and does not close the soft keyboard.
     */
    private var currentMode = 1
    /**
     * Read from the CATEGORY_TYPE argument in createViewModel. It stays Int.MIN_VALUE only when
     * there are no arguments; a bundle without the key yields 0 from getInt.
     */
    private var category = Int.MIN_VALUE

    /** The host activity, as the base fragment holds it. */
    private val vmActivity: BaseVMActivity?
        get() = mActivity
    /**
     * Used only for the delayed empty view; onDestroy removes everything queued on it.
     */
    private var mainHandler: Handler? = Handler(Looper.getMainLooper())

    /**
     * firstResume skips the reload on the first onResume. lastResumeTime, stamped by
     * onResumeLoadData, suppresses a second reload within 1000 ms.
     */
    private var firstResume = true
    private var lastResumeTime = 0L
    private var dragHelper: DragScrollHelper? = null
    /**
     * Kept so the listener can be removed when applyListLayout runs again and in onDestroy,
     * because the app bar belongs to the activity and outlives this fragment.
     */
    private var appBarLayoutListener: View.OnLayoutChangeListener? = null

    /**
     * The lambda reads the selection each time the menu asks, so the navigation menu always sees
     * the current selected files rather than a snapshot.
     */
    private var navigationHost: MenuEnable = SearchMenuEnableImpl {
        viewModel?.getSelectedFiles()
    }

    /**
     * The view model is keyed by the category string, for example "3" for category 3, so each
     * category's fragment under this fragment's store gets its own instance and keeps it across
     * recreation.
     */
    override fun createViewModel(): GlobalSearchFragmentViewModel {
        category = arguments?.getInt("CATEGORY_TYPE") ?: Int.MIN_VALUE
        var serachVm: GlobalSearchFragmentViewModel
        val globalSearchActivity = activity as? GlobalSearchActivity
        val vmType = globalSearchActivity?.getCategoryType()
        if (vmType == 1001) {
            serachVm =
                ViewModelProvider(this).get(
                    category.toString(),
                    GlobalSearchNormalViewModel::class.java
                )
        } else {
            serachVm =
                ViewModelProvider(this).get(
                    category.toString(),
                    GlobalSearchNormalViewModel::class.java
                )
        }
        // The loader's callback asks the host activity to reload the whole search when the view
        // model needs fresh data.
        serachVm.initLoader(
            {
                (vmActivity as? GlobalSearchActivity)?.reloadData()
            },
            category
        )
        // One listener wraps the view model and is attached to whichever controller is chosen
        // below.
        var globalSearchVmListener = FileOperatorListener(serachVm)

        // Type 1001 takes its controller from the injected FileActionProvider, which leaves it
        // null if no provider is found. Type 2054 gets a NormalFileOperateController built with
        // 2054. Every other type, including a null one from a non-search host, gets 1002.
        when (vmType) {
            1001 -> {
                val fileOperateProvider = Injector.injectFactory<FileActionProvider>()
                fileOperateController =
                    fileOperateProvider?.bindLifecycle(lifecycle, serachVm)?.apply {
                        setOperationListener(globalSearchVmListener)
                    }
            }

            2054 -> {
                fileOperateController = NormalFileOperateController(lifecycle, 2054, serachVm).apply {
                    setOperationListener(globalSearchVmListener)
                }
            }

            else -> {
                fileOperateController = NormalFileOperateController(lifecycle, 1002, serachVm).apply {
                    setOperationListener(globalSearchVmListener)
                }
            }
        }
        return serachVm
    }

    override fun getDropTagId(): Int {
        return 1002
    }

    override fun getLayoutResId(): Int {
        return R.layout.search_fragment
    }

    override fun initData(data: Bundle?) {
        // A host that is not a GlobalSearchActivity counts as 1002. The fragment's own category is
        // used for dragging only when the activity reports Int.MIN_VALUE.
        val vmCategory = (activity as? GlobalSearchActivity)?.getCategoryType() ?: 1002
        FileManagerLog.debugWithTag(
            TAG,
            "initData " + "category:$vmCategory fragment:$category"
        )
        val dragModel = if (vmCategory == Int.MIN_VALUE) {
            category
        } else {
            vmCategory
        }
        TouchShareSupplier.attachSupplier(
            this, TouchShareFragmentSupplier(
                dragModel, vmActivity, viewModel, fileOperateController
            )
        )
    }

    override fun initView(rootView: View) {
        val activity = vmActivity
        // The app bar is looked up in the activity's layout, not the fragment's, which is why it
        // outlives this view.
        appBarLayout = activity?.findViewById(R.id.appbar_layout)
        this.rootView = rootView.findViewById<ViewGroup?>(R.id.root_view)
        mRecyclerViewFastScroller =
            rootView.findViewById<RecyclerViewFastScroller?>(R.id.fastScroller)

        val listView =
            rootView.findViewById<FileManagerPercentWidthRecyclerView>(R.id.recycler_view)
        listView.setNestedScrollingEnabled(true)

        listView.setClipToPadding(false)
        // A grid layout manager with a span count of 1 gives a single-column list.
        listView.layoutManager = FileGridLayoutManager(listView.context, 1)

        val listItemAnimator = SlideFadeItemAnimator()
        listView.itemAnimator = listItemAnimator
        // Turning change animations off makes the full rebinds from refreshAdapter redraw rows in
        // place.
        listItemAnimator.supportsChangeAnimations = false
        listView.setHasFixedSize(true)
        val paddingLeft = listView.paddingLeft
        val paddingRight = listView.paddingRight
        val itemAnimatorPaddingBottom =
            listView.resources.getDimensionPixelSize(com.velvatra.common.R.dimen.ftp_text_margin_bottom)
        // Top padding is zeroed because applyListLayout pads rootView by the app bar's height
        // instead. The bottom value is the same one updatePadding restores when select mode ends.
        listView.setPadding(paddingLeft, 0, paddingRight, itemAnimatorPaddingBottom)

        // onTouch only closes the soft keyboard on ACTION_DOWN and never consumes the event, so
        // scrolling and selection still work.
        listView.setOnTouchListener(this)
        listView.setOnGenericMotionListener(GenericMotionConsumer())
        listView.setForceDarkAllowed(false)
        // The list is stored before the host checks below, so recyclerView exists even when no
        // adapter gets attached.
        recyclerView = listView

        val act = vmActivity
        if (act == null) {
            return
        }
        // Posted so the app bar has been measured before its height is read for the top padding.
        mRecyclerViewFastScroller?.post {
            applyListLayout(act)
        }

        // Only a GlobalSearchActivity host gets an adapter, filter listener and decorations; under
        // any other host the list stays empty.
        if (act !is GlobalSearchActivity) {
            return
        }
        mFilterController.setFilterPanelListener(act)

        val adapter = GlobalSearchAdapter(act, lifecycle, act.getCategoryType())
        adapter.setHasStableIds(true)
        recyclerView?.adapter = adapter
        this.adapter = adapter
        adapter.setClickListener { clickItem ->
            onAdapterFooterClick(act, clickItem)
        }
        recyclerView?.run {
            // The recycled view pool comes from the activity, so row views can be reused between
            // the category fragments it hosts.
            setRecycledViewPool(act.getRecycledViewPool())
            addItemDecoration(SearchSpaceItemDecoration(context = act))
            dragHelper = DragScrollHelper(this)
        }
    }

    /**
     * Pads rootView by the app bar's current height and keeps it in step through a layout
     * listener. It then inflates the filter view and places the fast scroller, which holds the
     * list, below it.
     */
    private fun applyListLayout(act: BaseVMActivity) {
        rootView?.setPadding(0, appBarLayout?.height ?: 0, 0, 0)
        // The tabs show once a search runs: the list stays below the app bar as its height changes.
        appBarLayoutListener?.let { appBarLayout?.removeOnLayoutChangeListener(it) }
        val layoutListener = View.OnLayoutChangeListener { bar, _, _, _, _, _, _, _, _ ->
            if (rootView?.paddingTop != bar.height) rootView?.setPadding(0, bar.height, 0, 0)
        }
        appBarLayoutListener = layoutListener
        appBarLayout?.addOnLayoutChangeListener(layoutListener)
        // When inflateFilterView returns null, the scroller's layout rules and the list's binding
        // to the filter controller are left unchanged.
        val inflate = mFilterController.inflateFilterView(act, rootView, category)
        inflate?.run {
            val lp = mRecyclerViewFastScroller?.layoutParams as? RelativeLayout.LayoutParams
            // The BELOW rule uses the inflated filter view's id, so the list starts under the
            // filter row.
            lp?.addRule(RelativeLayout.BELOW, this.id)
            rootView?.findViewById<RecyclerView>(R.id.recycler_view)
                ?.let { recyclerView ->
                    mFilterController.bindRecyclerView(recyclerView)
                }
        }
    }

    /**
     * Any footer click resets the activity's search result; the clicked view is not inspected.
     */
    private fun onAdapterFooterClick(act: BaseVMActivity, clickItem: View) {
        (act as? GlobalSearchActivity)?.resetSearchResult()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        FileManagerLog.info(TAG, "onConfigurationChanged")
        super.onConfigurationChanged(newConfig)
        // The filter panel is told about the change only while it is showing.
        if (activity != null && mFilterController.isFilterPanelShowing) {
            mFilterController.onConfigurationChanged()
        }
        // The rebind is posted 100 ms later on the list's queue, so it runs after this callback
        // returns; nothing is posted when recyclerView is null.
        recyclerView?.postDelayed({
            refreshAdapter()
        }, 100)

        var tempControl = fileOperateController
        // Only a NormalFileOperateController is forwarded the new configuration; the
        // provider-built controller for type 1001 is not.
        if(tempControl is NormalFileOperateController){
            tempControl.onConfigurationChanged(newConfig)
        }
    }

    private fun refreshAdapter() {
        // A full rebind, used after configuration and layout changes where every row may need new
        // sizes.
        adapter?.notifyDataSetChanged()
    }

    /** The activity's configuration changed: the filter panel and the rows are laid out again. */
    fun refreshLayout() {
        if (mFilterController.isFilterPanelShowing) {
            mFilterController.updatePanelLayout()
        }
        refreshAdapter()
    }

    /** The filters on offer changed: the panel's chips are built again. */
    fun refreshFilterPanel() {
        mFilterController.refresh()
    }

    /** The third-party app search was switched: the current keyword is searched again. */
    fun refreshThirdAppSearch() {
        (vmActivity as? GlobalSearchActivity)?.reloadData()
    }

    override fun onDestroy() {
        FileManagerLog.info(TAG, "onDestroy this $this")
        // Passing null removes every queued callback, so a showEmptyView posted by
        // updateEmptyState cannot run after destruction.
        mainHandler?.removeCallbacksAndMessages(null)
        appBarLayoutListener?.let { appBarLayout?.removeOnLayoutChangeListener(it) }
        appBarLayoutListener = null
        super.onDestroy()
    }

    override fun startObserve() {
        // Registration waits for the list's next frame. isAdded skips it if the fragment was
        // removed in the meantime, and nothing is observed if recyclerView is still null.
        recyclerView?.post {
            if (isAdded()) {
                observeSelectMode()
                observeSelectedItems()
                observeUiData()
            }
        }
    }

    override fun onItemClick(item: ItemDetailsLookup.ItemDetails<Int>, e: MotionEvent): Boolean {
        // A missing view model reports the click as handled.
        val serachVm = viewModel ?: return true
        serachVm.uiState?.value?.also { fileListState ->
            if(checkClickCard(item)){
                return false
            }
            // Files open only in mode 1 and only when the click is not a repeat within the shared
            // 101 guard, so taps in select mode fall through to selection handling.
            if (fileListState.stateModel.listModelRef.value == 1 && !AppState.isRepeatClick(101)) {
                // The bean comes from the state's keyMap by selection key; a key with no entry
                // returns false.
                val bean = fileListState.keyMap.get(item.selectionKey) ?: return false
                val intentUri: Uri? = bean.uri
                FileManagerLog.debugWithTag(
                    TAG,
                    "onItemClick 1 baseFile=$bean, uri $intentUri"
                )
                activity?.let { act ->
                    val mediaIds = ArrayList<String>()
                    // Media ids are gathered off the main thread, and the file is opened back on
                    // Main because the controller starts UI.
                    lifecycleScope.launch(Dispatchers.IO) {
                        if (FileMediaHelper.hasMediaId(bean)) {
                            // The whole result list is scanned, so the opened media can be paged
                            // against its matching siblings; limitMediaIds then trims that list
                            // with respect to the clicked bean.
                            viewModel?.uiState?.value?.fileList?.forEach { file ->
                                // only local media files with content are collected
                                if (!file.isDir && file.localType == 4 && file.fileSize > 0L &&
                                    file !is DfmFileBean && file !is RecallFileBean &&
                                    file is MediaStoreFileBean
                                ) {
                                    mediaIds.add(file.id.toString())
                                }
                            }
                            FileMediaHelper.limitMediaIds(bean, mediaIds)
                        }
                        withContext(Dispatchers.Main) {
                            fileOperateController?.onFileClick(act, bean, e, mediaIds)
                            // The statistics report skips localType 2 and label beans.
                            if (bean.localType != 2 && bean !is LabelFileBean) {
                                OptimizeStatisticsUtil.reportSearchResultFileType(bean, category)
                            }
                        }
                    }
                }
            }
        }
        // Clicks in select mode and repeat clicks also end here and count as handled.
        return true
    }

    private fun showEmptyView(
        serachVm: GlobalSearchFragmentViewModel,
        searchViewModel: GlobalSearchViewModel?
    ) {
        // The list is checked again because this runs 30 ms after updateEmptyState; results that
        // arrived in between keep the view hidden.
        val hasData = !serachVm.uiState.value?.fileList.isNullOrEmpty()
        if (hasData) {
            return
        }
        // Deep search counts as unfinished when it is enabled but ran for a different keyword than
        // the current one. The message then offers a clickable deep-search link that resets the
        // search result.
        val hasError =
            searchViewModel != null &&
                searchViewModel.isDeepSearchEnabled &&
                serachVm.getSearchKey() != searchViewModel.deepSearchKeyword
        val message: CharSequence = if (hasError) {
            AndroidDataHelper.buildClickableText(
                vmActivity!!,
                com.velvatra.common.R.string.search_empty_deep_search_tips_1,
                com.velvatra.common.R.string.deep_search
            ) {
                (vmActivity as? GlobalSearchActivity)?.resetSearchResult()
            }
        } else {
            MyApplication.appContext.resources.getString(com.velvatra.common.R.string.no_search_results)
        }
        rootView?.let { container ->
            var index = -1
            if (container.childCount > 0) {
                val lastChildIndex = container.childCount - 1
                if (container.getChildAt(lastChildIndex).id == R.id.search_filter_root_layout) {
                    index = lastChildIndex
                }
            }

            vmActivity?.let { act ->
                mFileEmptyController.showEmptyViewWithTitle(
                    act,
                    container,
                    "empty_search.json",
                    message,
                    index
                )
            }
        }
    }

    /**
     * Returns early without an activity, a target path or a selection, and also when the selection
     * is local files.
     */
    fun realDownloadCloudFile(targetPath: String?) {
        if (activity == null) {
            return
        }
        if (targetPath == null) {
            FileManagerLog.warnWithTag(TAG, "realDownloadCloudFile targetPath is null")
            return
        }
        val selectedFiles = viewModel?.getSelectedFiles() ?: run {
            return
        }
        val localFile = viewModel?.isLocalFiles(selectedFiles) ?: false
        FileManagerLog.debugWithTag(
            TAG,
            "realDownloadCloudFile select localFile: $localFile"
        )
        if (localFile) {
            FileManagerLog.warnWithTag(TAG, "realDownloadCloudFile local file don't need download")
            return
        }
        val cloudDocumentApi = Injector.injectFactory<CloudDocumentApi>()
        val list = selectedFiles.map {
            it as DriveFileWrapper
        }
    }

    /**
     * True when the adapter item at the clicked position is a SearchCardItem.
     */
    fun checkClickCard(item: ItemDetailsLookup.ItemDetails<Int>) : Boolean{
        val clickBean = getClickItemBean(item);
        var clickCard = clickBean is SearchCardItem
        FileManagerLog.info(TAG,"checkClickCard result $clickCard")
        return clickCard
    }


    /**
     * Each emission first syncs the tab listener and the filter's enabled state with the mode, but
     * only on the current page. It then updates the empty state and filter category and rebinds
     * the adapter, whatever the page.
     */
    fun observeUiData() {
        val fragmentVm = viewModel ?: return
        fragmentVm.uiState.observe(
            this,
            Observer<FileListState> { fileList ->
                FileManagerLog.debugWithTag(
                    TAG,
                    "category $category \$ startUIDataStateObserver: total=${fileList.fileList.size},select=${fileList.selectedList.size}, keyword=${fileList.keyWord}"
                )
                val currentMode = fileList.stateModel.listModelRef.value
                val selecting = currentMode == 2
                if (isCurrentPage()) {
                    FileManagerLog.info(
                        TAG,
                        "startUIDataStateObserver category $category selectModel $selecting"
                    )
                    if (selecting) {
                        showNavigation(true)
                        tabListener?.onScanFinished(
                            false,
                            fragmentVm.getRealFileSize(),
                            fragmentVm.uiState.value?.selectedList?.size ?: 0,
                            fragmentVm.getSelectedFiles()
                        )
                    } else {
                        tabListener?.onDisplayStateChanged(false, false)
                    }
                    mFilterController.setFilterEnabled(!selecting)
                    // An empty list cannot stay selectable, so select mode drops back to 1.
                    if (fileList.fileList.isEmpty()) {
                        if (selecting) {
                            fragmentVm.setSelectionMode(1)
                        }
                    }
                }
                updateEmptyState()
                setFilterCategory(viewModel?.filterCategory ?: 0)
                // Only an ArrayList is passed on; any other list type leaves the adapter with its
                // previous rows.
                if (fileList.fileList is ArrayList<*> && adapter != null) {
                    adapter?.let { adapter ->
                        adapter.setKeyword(fileList.keyWord)
                        val uiList = fileList.fileList as ArrayList<FileItem2>
                        val selectSet = fileList.selectedList
                        adapter.setData(uiList, selectSet)
                    }
                }
            }
        )
    }

    /**
     * Every emission reruns the search for the current text. The emitted value is not used, and
     * blank text starts nothing.
     */
    fun observeSelectedItems() {
        val selectedViewModel = viewModel ?: return
        selectedViewModel.getSelectionLiveData().observe(
            this,
            Observer { bean ->
                val act = vmActivity as? GlobalSearchActivity ?: return@Observer
                val searchText = act.getSearchController().getSearchText()
                if (!searchText.isNullOrBlank()) {
                    act.startSearch(searchText.toString())
                }
            }
        )
    }

    /**
     * Mode changes are acted on only once the load state reports initState and only for the
     * current page. The order matters: row choice mode and padding, then bars, then filter, then
     * the keyboard.
     */
    fun observeSelectMode() {
        viewModel?.run {
            // Only a change of mode: each search sets normal mode again, and a repeated normal mode
            // re-inflated the toolbar's menu, which dropped the search field the user types in.
            getLoadState().listModelRef.distinctUntilChanged().observe(
                this@GlobalSearchFragment,
                Observer { mode ->
                    val vmValue = this@GlobalSearchFragment.viewModel!!
                    if (vmValue.getLoadState().initState) {
                        if (isCurrentPage()) {
                            FileManagerLog.debugWithTag(
                                TAG,
                                "startListSelectModeObserver: mListModel=$mode"
                            )
                            val isSelecting = mode == 2
                            updatePadding(isSelecting)
                            setBarSelectMode(isSelecting)
                            mFilterController.setFilterEnabled(!isSelecting)

                            updateListSelectMode(mode)
                        }
                    }
                }
            )
        }
    }

    /**
     * Hides the empty view and the filter view and forces mode 1 if the list was in any other
     * mode.
     */
    fun resetEmpty() {
        mFileEmptyController.hideEmptyView()
        mFilterController.hideFilterView(false)
        viewModel?.let {
            val mode = it.getLoadState().listModelRef.value
            if (mode != 1) {
                it.setSelectionMode(1)
            }
        }
    }

    /**
     * False whenever the host is not a GlobalSearchActivity, so background tabs never touch the
     * shared bars.
     */
    private fun isCurrentPage(): Boolean {
        val act = vmActivity as? GlobalSearchActivity
        return act?.getCurrentFragment() == this
    }

    private fun hideNavigation() {
        (mActivity as? GlobalSearchActivity)?.hideNavigation()
    }

    /**
     * In select mode the bottom padding is measured against the navigation_tool view, so the last
     * rows can scroll above the bar. The fast scroller's track margin follows either value. The
     * fading edge length is set only when entering select mode.
     */
    private fun updatePadding(isSelecting: Boolean) {
        adapter?.run {
            setChoiceModeWithNotify(isSelecting)
            markChoiceAnimator(isSelecting)
        }
        recyclerView?.apply {
            val dimen = MyApplication.appContext.resources
            val paddingBottom: Int = if (isSelecting) {
                ViewUtils.getListBottomPadding(this, vmActivity?.findViewById(R.id.navigation_tool))
            } else {
                dimen.getDimensionPixelSize(com.velvatra.common.R.dimen.ftp_text_margin_bottom)
            }
            setPadding(this.paddingLeft, paddingTop, paddingRight, paddingBottom)

            mRecyclerViewFastScroller?.setTrackMarginBottom(paddingBottom)
            if (isSelecting) {
                setFadingEdgeLength(dimen.getDimensionPixelSize(com.velvatra.common.R.dimen.list_fading_edge_height))
            }
        }
    }

    private fun setBarSelectMode(selecting: Boolean) {
        if (selecting) {
            // Entering select mode calls showNavigation with false, which switches the type
            // through changeNavigationType rather than setNavigationType.
            showNavigation(false)
        } else {
            hideNavigation()
        }
        FileManagerLog.info(TAG, "notifySelectModel FROM setBarSelectModel")
        if (selecting) {
            // The first argument is true here but false in observeUiData's call, so the listener
            // can tell a mode change from a data update.
            tabListener?.onScanFinished(
                true,
                viewModel!!.getRealFileSize(),
                viewModel!!.uiState.value?.selectedList?.size ?: 0,
                viewModel!!.getSelectedFiles()
            )
        } else {
            tabListener?.onDisplayStateChanged(true, false)
        }
        val activity = vmActivity as? GlobalSearchActivity
        // The search controller's visibility follows the selecting flag.
        activity?.showOrHideSearchController(selecting)
    }

    private fun showNavigation(visible: Boolean) {
        val act = (mActivity as? GlobalSearchActivity)
        val activity = activity as? GlobalSearchActivity
        // This category is the activity's type, which shadows the fragment's own category field
        // here.
        val category = activity?.getCategoryType() ?: Int.MIN_VALUE
        var navigationType = viewModel?.getNavigationType(category) ?: NavigationType.DEFAULT
        FileManagerLog.debugWithTag(TAG, "showNavigation category:$category -> navType:$navigationType")
        if (visible) {
            act?.setNavigationType(navigationType)
        } else {
            act?.changeNavigationType(navigationType, true)
        }
        act?.setMenuEnable(navigationHost)
    }

    /**
     * The panel is hidden unless deep search is running. With no activity view model the
     * comparison null == false fails, so the panel stays.
     */
    private fun setFilterCategory(category: Int) {
        mFilterController.setCategory(category)
        val activity = vmActivity as? GlobalSearchActivity ?: return
        if (activity.globalSearchViewModel?.isDeepSearching == false) {
            hideFilterPanel()
        }
    }

    fun getClickItemBean(item: ItemDetailsLookup.ItemDetails<Int>) : FileItem2?{
        // The position is an adapter position, and the result is null when no adapter is attached.
        var clickPosition = item.position

        var fileItem = adapter?.getItem(clickPosition)

        FileManagerLog.info(TAG,"getClickItemBean positin $clickPosition, bean $fileItem")

        return fileItem

    }

    fun updateListSelectMode(mode: Int?) {
        // Null and repeated modes are ignored. For example, a change from 1 to 2 closes the
        // keyboard, and a second report of 2 does nothing.
        if (mode == null || mode == currentMode) {
            return
        }
        currentMode = mode
        updateActivityState()
    }

    override fun onResume() {
        super.onResume()
        // The keyboard is closed on resume only when some rows are shown.
        if ((adapter?.itemCount ?: 0) > 0) { // 有项目显示时才刷新状态
            updateActivityState()
        }
        if (firstResume) {
            firstResume = false
        } else {
            // From the second resume on, the search reloads and the filter refreshes only when
            // more than 1000 ms have passed since onResumeLoadData. If that never ran,
            // lastResumeTime is 0 and every later resume reloads.
            if (SystemClock.elapsedRealtime() - lastResumeTime > 1000) {
                FileManagerLog.info(TAG, "onResume reloadData")
                (vmActivity as? GlobalSearchActivity)?.reloadData()
                mFilterController.refresh()
            }
        }
    }

    override fun onResumeLoadData() {
        FileManagerLog.info(TAG, "onResumeLoadData")
        // Stamps the time so an onResume right after this load does not reload again.
        lastResumeTime = SystemClock.elapsedRealtime()
        (vmActivity as? GlobalSearchActivity)?.reloadData()
    }

    /**
     * The keyword defaults to the result's display name, or null without a result. The touch
     * listener is installed again so that the keyboard still closes on touch.
     */
    fun updateSearch(
        condition: GlobalSearchViewModel.GlobalSearchResult?,
        keyword: String? = condition?.displayName
    ) {
        viewModel?.onSearchDataUpdate(condition, keyword)
        recyclerView?.run {
            setOnTouchListener(this@GlobalSearchFragment)
        }
    }

    override fun pressBack(): Boolean {
        // An open filter panel takes the back press first; otherwise the view model decides, and
        // without one back is not consumed.
        if (mFilterController.isFilterPanelShowing) {
            mFilterController.dismissFilterPanel()
            return true
        }
        return viewModel?.cancelLoadingState() ?: false
    }

    fun onMenuItemSelected(item: MenuItem?): Boolean {
        // Repeat clicks share the 101 guard with item clicks; any other id, even an unknown one,
        // returns true.
        if (item == null || AppState.isRepeatClick(101)) {
            return false
        }
        when (item.itemId) {
            android.R.id.home -> vmActivity?.finish()
            R.id.action_select_all -> viewModel?.selectAll()
            com.velvatra.common.R.id.action_select_cancel -> {
                // Cancel only leaves mode 2; in any other mode it is a no-op.
                if (viewModel?.getLoadState()?.listModelRef?.value == 2) {
                    viewModel?.setSelectionMode(1)
                }
            }
        }
        return true
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        if (AppState.isRepeatClick(101)) {
            return false
        }
        val activity = activity ?: return false
        val resultFileList = viewModel?.getSelectedFiles()
        // Drive and remote handlers get the first chance, and the controller handles the item only
        // if both decline.
        if (handleSelectDriveFile(activity, item, resultFileList)) {
            FileManagerLog.debugWithTag(TAG, "onNavigationItemSelected select drive file")
            return true
        }
        if (handleSelectRemoteFile(activity, item, resultFileList)) {
            FileManagerLog.debugWithTag(TAG, "onNavigationItemSelected select remote file")
            return true
        }

        return fileOperateController?.onMenuItemClick(activity, item) ?: false
    }


    fun updateEmptyState() {
        val serachVm = viewModel ?: return
        val searchViewModel = (vmActivity as? GlobalSearchActivity)?.globalSearchViewModel
        val isDeepSearch = searchViewModel?.isDeepSearching ?: false
        val searchResults = serachVm.uiState.value?.fileList

        // An empty list shows the empty view 30 ms later, unless deep search is still running, and
        // hides the fast scroller; any results hide both at once.
        if (searchResults.isNullOrEmpty() && !isDeepSearch) {
            mainHandler?.postDelayed({ ->
                showEmptyView(serachVm, searchViewModel)
            }, 30L)
            mRecyclerViewFastScroller?.visibility = View.INVISIBLE
        } else {
            mFileEmptyController.hideEmptyView()
            mRecyclerViewFastScroller?.visibility = View.VISIBLE
        }
    }

    fun handleSelectRemoteFile(
        activity: ComponentActivity,
        item: MenuItem,
        resultFileList: ArrayList<FileItem2>?
    ): Boolean {
        FileManagerLog.debugWithTag(
            TAG,
            "handleSelectRemoteFile select : ${resultFileList?.size?.toString() ?: "null"}"
        )
        if (resultFileList == null) {
            return false
        }
        if (resultFileList.size == 0) {
            return false
        }
        // Every selected file must be a RemoteFileBean. The size check above is needed because
        // none is true for an empty list. Three files with one local one return false.
        val isRemoteFile = resultFileList.none { file -> file !is RemoteFileBean }
        if (!isRemoteFile) {
            return false
        }
        if (item.itemId == com.velvatra.common.R.id.navigation_download) {
            viewModel?.downloadRemoteFile(activity, false, resultFileList)
            return true
        }

        return false
    }

    fun handleSelectDriveFile(
        activity: ComponentActivity,
        item: MenuItem,
        resultFileList: ArrayList<FileItem2>?
    ): Boolean {
        if (resultFileList == null) {
            return false
        }
        if (resultFileList.size != 1) {
            return false
        }

        val selectFile = resultFileList.get(0)
        FileManagerLog.debugWithTag(TAG, "handleSelectDriveFile select : $selectFile")

        return false
    }


    /**
     * The event is never consumed, so the list still scrolls and selects.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event?.actionMasked == MotionEvent.ACTION_DOWN) {
            updateActivityState()
        }
        return false
    }

    private fun updateActivityState() {
        (activity as? GlobalSearchActivity)?.getSearchController()?.closeSoftInput()
    }

    fun isShowingFilterPanel(): Boolean {
        return mFilterController.isFilterPanelShowing
    }

    /**
     * Returns whether the helper's offset changed; it is false before initView creates the helper.
     */
    fun handleDragScroll(event: DragEvent): Boolean {
        dragHelper?.handleDragScroll(event)
        return dragHelper?.hasOffsetChanged() ?: false
    }

    fun hideFilterPanel() {
        mFilterController.hideFilterView()
    }

    fun clearFilter() {
        mFilterController.clearFilter()
    }

    fun setTabListener(tabListener: ScanStateListener) {
        this.tabListener = tabListener
    }

    fun showOrHidePanel() {
        // Despite its name, this only dismisses the panel, and only in mode 1.
        val listMode = viewModel?.getLoadState()?.listModelRef?.value
        FileManagerLog.debugWithTag(TAG, "showOrHidePanel: listMode=$listMode")
        viewModel?.let {
            if (it.getLoadState().listModelRef.value == 1) {
                mFilterController.dismissFilterPanel()
            }
        }
    }

    fun switchToNormalMode() {
        FileManagerLog.info(TAG, "switchToNormalMode")
        viewModel?.setSelectionMode(1)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        FileManagerLog.info(TAG, "onViewCreated this $this")
        super.onViewCreated(view, savedInstanceState)
        // Posted so the restore runs after the base class has finished view setup.
        view.post {
            restoreSelectState()
        }
    }

    /**
     * Reapplies the activity's filter selection without switching the UI, then feeds in its last
     * search result, so a recreated fragment shows the same state.
     */
    private fun restoreSelectState() {
        val act = (activity as? GlobalSearchActivity) ?: return
        val viewModel = act.globalSearchViewModel ?: return
        viewModel.filterLiveData.value?.also {
            applySelectMap(it, false)
        }
        viewModel.searchResultLiveData.value?.also {
            this.viewModel?.onSearchDataUpdate(it)
        }
    }

    fun applySelectMap(
        select: ArrayMap<Int, FilterItem>,
        needSwitchUi: Boolean = true
    ) {
        // The controller is updated before the view model, so the chips match before the filtered
        // list is produced.
        mFilterController.updateSelectedFilter(select)
        viewModel?.onFilterSelectUpdate(select, needSwitchUi)
    }

    /**
     * Null when there is no result list. Dragged beans missing from the list (index -1) are
     * skipped, as are rows with no bound view holder, such as off-screen ones.
     */
    fun getDragItemViews(): ArrayList<View>? {
        val items = DragUtils.getFileBeans()
        val views = arrayListOf<View>()
        val itemCount = viewModel?.uiState?.value?.fileList?.size ?: return null
        if (items != null) {
            for (item in items) {
                val index = viewModel?.uiState?.value?.fileList?.indexOf(item) ?: return null
                if (index in 0 until itemCount) {
                    val holder = recyclerView?.findViewHolderForAdapterPosition(index)
                    holder?.itemView?.let { views.add(it) }
                }
            }
        }
        return views
    }

    fun fromSelectPathResult(
        requestCode: Int,
        result: List<String>?
    ) {
        FileManagerLog.debugWithTag(TAG, "fromSelectPathResult requestCode:$requestCode path: $result")
        // Code 14 downloads to the first returned path; any other code goes to the file
        // controller.
        activity?.let { act ->
            if (requestCode == 14) {
                realDownloadCloudFile(result?.getOrNull(0))
            } else {
                fileOperateController?.onSelectionChanged(act, requestCode, result)
            }
        }
        // Codes 5 and 10 keep the current selection; every other code, even without an activity,
        // returns to mode 1.
        if (requestCode == 5 || requestCode == 10) {
            return
        }
        viewModel?.setSelectionMode(1)
    }

    fun updateNavigationState() {
        val act = activity ?: return
        // Runs on the activity's lifecycle scope, so the update is dropped if the activity is
        // destroyed first.
        act.lifecycle.coroutineScope.launch(Dispatchers.Main) {
            val dataSet = viewModel?.getSelectedFiles()
            val size = dataSet?.size ?: 0
            val nav = vmActivity as? NavigationInterface
            // Navigation items are enabled only with at least one selected file and no drag in
            // progress.
            val needShow = size > 0 && !DragUtils.isDragStarted()
            nav?.setNavigateItemAble(
                needShow,
                FileUtils2.containsCompressedFile(dataSet),
                AndroidDataHelper.containsAndroidDataPath(dataSet)
            )
        }
    }

    companion object {
        private const val TAG = "GlobalSearchFragment"
        private val DOWNLOAD_PATH = lazy { Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath }
    }
}
