/*
 * Hosts the global file search screen. Text typed in the toolbar search view goes through a
 * main-thread handler: each change resets the results at once, and a 500 ms pause asks
 * GlobalSearchViewModel to run the query. Results and filter selections arrive as LiveData and are
 * pushed into one GlobalSearchFragment per category tab, each found by its ViewPager2 tag
 * "f<index>". The activity switches the toolbar between search and selection (edit) modes and
 * relays selection, labelling and file-operation callbacks to their controllers or the current
 * fragment. It also keeps the selected tab in saved state. Inside initViews, initViewPager runs
 * before initToolbar, so the pager adapter exists when the tab mediator attaches.
 */
package com.oplus.filemanager.category.globalsearch.ui

import com.google.android.material.tabs.TabLayout
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.DragEvent
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.coui.appcompat.panel.COUIPanelMultiWindowUtils
import com.coui.appcompat.tablayout.COUITabLayout
import com.coui.appcompat.toolbar.COUIToolbar
import com.coui.appcompat.viewpager.COUIViewPager2
import com.velvatra.common.AnimResIds
import com.velvatra.common.MenuResIds
import com.velvatra.common.MyApplication
import com.velvatra.common.PluralsRes
import com.velvatra.common.StringRes
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.controller.LoadingController
import com.velvatra.common.controller.PrivacyPolicyController
import com.velvatra.common.controller.navigation.NavigationController
import com.velvatra.common.controller.navigation.NavigationType
import com.velvatra.common.dragselection.DragDropSelectionViewModel
import com.velvatra.common.dragselection.DragSelectionListener
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.IntentUtils
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.PermissionUtils
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.ToastUtils
import com.velvatra.common.utils.ToolbarUtils
import com.velvatra.common.utils.ViewUtils
import com.velvatra.common.view.ViewPagerWrapperForPC
import com.velvatra.fileoperate.FileOperatorListener
import com.velvatra.fileoperate.NormalFileOperateController
import com.google.android.material.appbar.COUIDividerAppBarLayout
import com.oplus.encrypt.EncryptActivity
import com.oplus.filemanager.category.globalsearch.bean.SearchCardItem
import com.oplus.filemanager.category.globalsearch.controller.FilterPanelListener
import com.oplus.filemanager.category.globalsearch.controller.GlobalSearchHistoryController
import com.oplus.filemanager.category.globalsearch.controller.SearchCallbacks
import com.oplus.filemanager.category.globalsearch.controller.SearchController
import com.oplus.filemanager.category.globalsearch.controller.SearchInputCallback
import com.oplus.filemanager.category.globalsearch.manager.filter.ConnectStateHelper
import com.oplus.filemanager.category.globalsearch.manager.filter.FilterItem
import com.oplus.filemanager.category.globalsearch.manager.filter.FilterManager
import com.oplus.labelmanager.AddFileLabelController
import com.oplus.selectdir.SelectPathController

import app.callback.ActivityResultCallback
import app.callback.BackPressHandler
import app.callback.FileListCallback
import app.callback.ListActionCallback
import app.callback.ScanStateListener

import app.compat.FeatureCompat

import dmpsearch.DmpSearchService
import cloud.CloudDriveNotifier

import bus.AppEventBus

import app.filelist.FileItem2
import app.filelist.ScrollableFragmentAdapter

import globalsearch.AnimRes
import globalsearch.IdRes
import globalsearch.LayoutRes
import globalsearch.MenuRes

import navigation.MenuEnable
import navigation.NavigationInterface
import navigationview.NavigationViewListener

import remotedevice.DeviceManager

import event.SearchSwitchEvent

import app.screen.fold.ScreenFoldConfig
import app.screen.fold.ConfigEvent
import app.screen.fold.OrientationEvent
import com.coui.responsiveui.config.UIConfig

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Implements many callback interfaces so that fragments, the search bar, the filter panel, the tab
 * layout, the selection dialogs and drag selection all report back to this one activity. Most of
 * these calls are forwarded to the fragment of the current tab or to a controller.
 */
class GlobalSearchActivity : EncryptActivity(), NavigationInterface, SearchCallbacks,
    NavigationViewListener.ItemSelectedListener, FilterPanelListener, TabLayout.OnTabSelectedListener, FileListCallback,
    SearchInputCallback, ScanStateListener, BaseVMActivity.PermissionCallback, BaseVMActivity.RefreshListener,
    DragSelectionListener, ListActionCallback {

    /**
     * Root layout. initToolbar pads its top by the status bar height, and the history panel is
     * shown inside it.
     */
    private var mCoordinatorLayout: ViewGroup? = null

    /**
     * Created on first use with the activity lifecycle. It owns the animated search view built in
     * initSearchController and is the source of the current search text read by startSearch,
     * reloadData and showLoading.
     */
    val mSearchController by lazy {
        SearchController(lifecycle)
    }

    /**
     * Shows the path-selection dialogs. Whether its dialog is showing counts toward isLoading.
     */
    private val mSelectPathController by lazy {
        SelectPathController(lifecycle)
    }

    /**
     * Keeps search history and shows it in the coordinator layout while the query is empty.
     * initViews registers this activity as its callback, so history clicks come back through
     * onHistoryClick.
     */
    val mHistoryController by lazy {
        GlobalSearchHistoryController(lifecycle)
    }

    /**
     * One pool handed to the fragments through getRecycledViewPool, so their lists can share item
     * views. It is cleared in onDestroy.
     */
    val mRecycledViewPool by lazy {
        RecyclerView.RecycledViewPool()
    }

    /**
     * Shows the add-label panel for the files passed to onFilesLoaded. Whether its panel is
     * showing counts toward isLoading.
     */
    private val addFileLabelController: AddFileLabelController by lazy {
        AddFileLabelController(lifecycle)
    }

    /**
     * Built on first use around a new DragDropSelectionViewModel, which also backs its operation
     * listener. It is used only from onItemsInserted, when no current tab fragment is found.
     */
    private val fileOperateController: NormalFileOperateController by lazy {
        val provider = DragDropSelectionViewModel()
        NormalFileOperateController(
            lifecycle,
            1002,
            provider,
            9
        ).apply {
            setOperationListener(FileOperatorListener(provider))
            setNeedsProgressDialog(true)
        }
    }

    /**
     * Category of each tab, in tab order. Int.MIN_VALUE is the all-results tab; the rest map,
     * through the title switch in initToolbar, to photos, videos, audio, documents, apk and
     * compressed files. A value's index in this list is the tab index, the pager position and the
     * number in its fragment tag "f<index>".
     */
    private val categoryTypes = arrayListOf(
        Int.MIN_VALUE,
        1,
        4,
        2,
        3,
        16,
        32
    )

    // 100: start a search for the typed text, 101: reload data once typing has paused
    private var mHandler: Handler? = object : Handler(Looper.getMainLooper()) {
        // Runs on the main looper. Message 100 carries the typed text in obj; a null obj reaches
        // startSearch as null.
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                100 -> {
                    startSearch(msg.obj?.toString())
                }

                101 -> {
                    reloadData()
                }
            }
        }
    }

    /**
     * Set at the end of initViewModel and null before that, so every use goes through a null
     * check.
     */
    private var mViewModel: GlobalSearchViewModel? = null

    /**
     * Keyword read from a deep link. When it is not empty, initSearchController writes it into the
     * search view and starts a search for it.
     */
    private var mKeyword = ""

    // 当前选中tab的index
    private var currentTabIndex: Int = 0

    private var toolbar: COUIToolbar? = null

    /**
     * Category asked for by the launching intent or a deep link. It stays Int.MIN_VALUE when none
     * is given, which selects tab 0. It also picks the navigation type in initViews.
     */
    private var categoryType = Int.MIN_VALUE

    // 各分类fragment实例列表
    private val mFragments = ArrayList<Fragment>()

    private var navigationController: NavigationController? = null

    private var appBarLayout: COUIDividerAppBarLayout? = null

    private var tabLayout: COUITabLayout? = null

    private var viewPager: COUIViewPager2? = null

    private var viewPagerWrapper: ViewPagerWrapperForPC? = null

    private var mLoadingController: LoadingController? = null

    private var mActionActivityResultListener: ActivityResultCallback? = null

    /**
     * True until the first tab is unselected. onTabUnselected uses it to reset the search bar only
     * on the first tab switch.
     */
    private var firstTabSwitch = true

    /**
     * Set in onCreate. onDestroy reports the whole seconds since then; for example, 95,400 ms is
     * reported as "95".
     */
    private var startTime = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        // Registered before super.onCreate and released in onDestroy, after the fragment list is
        // cleared.
        ConnectStateHelper.initAndRegister()
        super.onCreate(savedInstanceState)
        FileManagerLog.info("GlobalSearchActivity", "onCreate")
        startTime = System.currentTimeMillis()
        // Stored in the companion object, so readers see the width from the most recently created
        // instance.
        screenWidth = resources.displayMetrics.widthPixels
        // On large-screen builds, the injected DmpSearchService checks its state only when
        // shouldLoadDmp is true. On other builds, the service (possibly null) is handed to
        // CloudDriveNotifier. If no service is injected, the large-screen branch does nothing.
        if (FeatureCompat.isLargeScreenOs()) {
            Injector.injectFactory<DmpSearchService>()?.run {
                if (shouldLoadDmp()) {
                    this?.checkState(this@GlobalSearchActivity)
                }
            }
        } else {
            CloudDriveNotifier.notifyResult(Injector.injectFactory<DmpSearchService>())
        }
        checkNeedDfmP2p()
        initRemoteDevice() //初始化远程设备
    }

    override fun onDestroy() {
        FileManagerLog.info("GlobalSearchActivity", "onDestroy")
        // Saves the tab index in the view model's saved state, under the key restoreState reads.
        // This runs before super.onDestroy, while the view model is still reachable.
        mViewModel?.savedState?.set(
            "LAST_SELECT_TAB",
            currentTabIndex
        )
        // Elapsed time is divided by 1000 in integer math, so anything under one second reports
        // "0".
        val usedTime =
            "search_time" to ((System.currentTimeMillis() - startTime) / 1000).toString()
        StatisticsUtils.statisticsMapEvent(
            MyApplication.getAppContext(),
            "search_time",
            mapOf(usedTime)
        )
        stopEventObserver()
        mRecycledViewPool.clear()
        // Removing every pending message and then nulling the handler keeps a queued search (100)
        // or reload (101) from running after destroy. Later mHandler?. calls then do nothing.
        mHandler?.removeCallbacksAndMessages(null)
        mHandler = null
        unregisterVmChangedReceiver()
        mFragments.clear()
        ConnectStateHelper.release()
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // The storage permission state goes to the path controller only when there are no merged
        // results yet, including before the view model is set.
        val resultList = mViewModel?.searchResultLiveData?.value?.mergedList
        if (resultList.isNullOrEmpty()) {
            mSelectPathController.onStoragePermissionChange(PermissionUtils.hasAllFilesPermission(), supportFragmentManager)
        }
    }

    override fun getLayoutId(): Int {
        return LayoutRes.search_activity
    }

    override fun initViews() {
        initViewPager()
        initToolbar()
        // Chooses the bottom navigation layout from the category. The three listed codes get their
        // own types; any other value uses the controller's default type.
        navigationController = when (categoryType) {
            1001 -> {
                NavigationController(
                    lifecycle,
                    NavigationType.RECYCLE_EDIT,
                    IdRes.navigation_tool
                )
            }

            2054 -> {
                NavigationController(lifecycle, NavigationType.DFM, IdRes.navigation_tool)
            }

            1010000 -> {
                NavigationController(lifecycle, NavigationType.REMOTE_MAC, IdRes.navigation_tool)
            }

            else -> {
                NavigationController(lifecycle, navViewId = IdRes.navigation_tool)
            }
        }
        mHistoryController.setSearchCallback(this)
    }

    override fun initData() {
        try {
            // Reads the category extra, which handleDeepLink may then replace. Any exception here
            // is logged, and the views below are still looked up.
            categoryType = IntentUtils.getIntExtra(intent, "CATEGORY_TYPE", Int.MIN_VALUE)
            // DeepLink
            handleDeepLink(intent)
        } catch (e: Exception) {
            FileManagerLog.errorWithTag("GlobalSearchActivity", "initData failed: ${e.message}")
        }
        registerVmChangedReceiver(null)
        appBarLayout = findViewById(IdRes.appbar_layout)
        toolbar = findViewById(IdRes.toolbar)
        tabLayout = findViewById(IdRes.tab_layout)
        viewPager = findViewById(IdRes.viewPager)
        viewPagerWrapper = findViewById(IdRes.view_pager_wrapper)
        mCoordinatorLayout = findViewById(IdRes.coordinator_layout)
    }

    override fun initViewModel() {
        // SavedStateViewModelFactory gives the view model a saved-state handle. onDestroy and
        // restoreState use that handle for the last tab and keyword.
        val vm: GlobalSearchViewModel = ViewModelProvider(
            this,
            SavedStateViewModelFactory(application, this)
        )[GlobalSearchViewModel::class.java]
        // Passes the current categoryType together with the intent. categoryType is Int.MIN_VALUE
        // if initData has not read it yet.
        vm.setCategory(categoryType, intent)
        // Each new result goes to every attached tab fragment, followed by an empty-state refresh.
        // Then the loading view is dismissed.
        vm.searchResultLiveData.observe(this) {
            FileManagerLog.debugWithTag(
                "GlobalSearchActivity",
                "mSearchDataModel observe: size=${it?.mergedList?.size}"
            )
            getAllFragmentList().forEach { fragment ->
                fragment.updateSearch(it)
                fragment.updateEmptyState()
            }
            hideLoading()
            // Moves the pager back to the remembered tab if the two differ. Any exception from the
            // page change is only logged, so result delivery still finishes.
            if (currentTabIndex != viewPager?.currentItem) {
                try {
                    viewPager?.setCurrentItem(currentTabIndex, false)
                } catch (e: Exception) {
                    FileManagerLog.errorWithTag("GlobalSearchActivity", "ViewPager setCurrentItem failed in observe: tab=$currentTabIndex, ${e.message}")
                }
            }
        }
        // Every attached fragment gets the new filter selection. For statistics, one selected
        // filter reports its parent group's index from getFilterTypeIndex (time 0, source 1,
        // format 2, otherwise -1). Two or more selected filters report 3; none reports nothing.
        vm.filterLiveData.observe(this) {
            FileManagerLog.debugWithTag(
                "GlobalSearchActivity",
                "mFilterSelectedDataModel observer, selected size =${it.size}"
            )
            getAllFragmentList().forEach { fragment ->
                fragment.applySelectMap(it)
            }
            if (it.size == 1) {
                it.keys.forEach { key ->
                    OptimizeStatisticsUtil.reportSearchConditionType(getFilterTypeIndex(it[key]?.parent?.desc))
                }
            } else if (it.size > 1) {
                OptimizeStatisticsUtil.reportSearchConditionType(3)
            }
        }
        mViewModel = vm
        // The event-bus observers start only after mViewModel is assigned, because their callbacks
        // use it.
        startEventObserver()
    }

    override fun onGranted() {

    }

    override fun onResume() {
        // Search input is closed whenever the policy is accepted or all-files permission
        // is missing.
        if (PrivacyPolicyController.isPolicyAgreed() || !PermissionUtils.hasAllFilesPermission()) {
            resetSearch()
        }
        FileManagerLog.info("GlobalSearchActivity", "onResume")
        super.onResume()
    }

    /**
     * Called when the list returns to normal display. With needInit the search menu is inflated
     * fresh. In both cases the search header shows again, menu clicks are rebound, and swiping and
     * tab clicks are unlocked.
     */
    override fun onDisplayStateChanged(needInit: Boolean, empty: Boolean) {
        FileManagerLog.info(
            "GlobalSearchActivity",
            "initToolbarNormalMode needInit $needInit, empty $empty"
        )
        toolbar?.let {
            if (needInit) {
                it.menu.clear()
                it.inflateMenu(MenuRes.global_search_menu)
            }
            FileManagerLog.info(
                "GlobalSearchActivity",
                "initToolbarNormalMode INFLATE SERACH MENU"
            )
            mSearchController.setSearchHeaderVisible(true)
            ToolbarUtils.bindMenuItemListener(it, this)
        }
        exitEditMode()
    }

    override fun getCurrentPath(): String? {
        return null
    }

    override fun backToTop() {
        super.backToTop()
        // Only a resumed current fragment is scrolled to the top.
        getCurrentFragment()?.takeIf { it.isResumed }?.getRecyclerViewInternal()?.fastSmoothScrollToTop()
    }

    override fun onScanFinished(
        needInit: Boolean,
        realFileSize: Int,
        selectedFileSize: Int,
        selectItems: ArrayList<*>?
    ) {
        // Enters selection mode. On first entry (needInit while the tab layout is not already in
        // edit mode), the edit menu replaces the search menu. Then swiping and tabs are locked and
        // the title shows the selection count.
        toolbar?.let {
            if (needInit && tabLayout?.isInEditMode != true) {
                it.menu.clear()
                it.setIsTitleCenterStyle(true)
                it.inflateMenu(MenuResIds.menu_edit_mode)
                FileManagerLog.info("GlobalSearchActivity", "initToolbarSelectedMode INFLATE SELECT MENU")
            }
            enterEditMode()
            // For example, 10 listed and 3 selected gives false; 10 and 10 gives true. 0 and 0
            // also gives true, but select-all is then disabled below.
            val allSelected = realFileSize == selectedFileSize
            FileManagerLog.info(
                "GlobalSearchActivity",
                "initToolbarSelectedMode needInit $needInit, " +
                        "mTabView?.isInEditMode ${tabLayout?.isInEditMode}" +
                        " realFileSize $realFileSize, selectedFileSize $selectedFileSize, isSelectAll $allSelected," +
                        " selectItems size ${selectItems?.size}"
            )
            ToolbarUtils.updateSelectTitle(it, selectedFileSize, allSelected)

            ToolbarUtils.bindMenuItemListener(it, this)
            val menuItem = it.menu?.findItem(ViewIdResIds.action_select_all)
            // Enabled only when at least one file is listed.
            menuItem?.isEnabled = realFileSize > 0
        }

        // The back arrow is hidden while items are selected.
        supportActionBar?.setDisplayHomeAsUpEnabled(false)

    }

    /**
     * Only one callback is kept; a later call replaces the earlier one, and onActivityResult
     * forwards to it.
     */
    override fun setActionResultListener(activityResultCallback: ActivityResultCallback) {
        mActionActivityResultListener = activityResultCallback
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mActionActivityResultListener?.onActivityResult(requestCode, resultCode, data)
    }

    override fun getSelectedPaths(): ArrayList<View>? {
        // Views of the selected items in the current tab, used for dragging. Null when that tab's
        // fragment is not attached.
        val currentFragment = getFragmentAt(currentTabIndex)
        return currentFragment?.getDragItemViews()
    }

    fun hideSearchPanel() {
        resetSearch()
        val fragment = getCurrentFragment()
        fragment?.hideFilterPanel()
    }

    override fun setNavigateItemAble(
        isEnable: Boolean,
        hasDrm: Boolean,
        hasExternal: Boolean
    ) {
        navigationController?.let {
            // The first flag is off for external files, send is off for DRM files, and compress is
            // off for external files. All four are off when isEnable is false.
            it.setItemsEnabled(isEnable && !hasExternal, isEnable, send = isEnable && !hasDrm, compress = isEnable && !hasExternal)
        }
    }

    fun setMenuEnable(cb: MenuEnable) {
        navigationController?.setMenuEnable(cb)
    }

    override fun showNavigation() {
        navigationController?.let {
            it.showNavigation(this)
        }
        // Bottom padding is recomputed after the bar is shown, so it matches the bar's current
        // state.
        refreshNavigation()
    }

    override fun refreshNavigation() {
        navigationController?.updateBottomPadding(getBottomPadding())
    }

    override fun refreshCurrentPage(path: String?, source: String?) {
        getCurrentFragment()?.onResumeLoadData()
    }

    override fun hideNavigation() {
        navigationController?.hideNavigation(this)
    }

    private fun initViewPager() {
        // Selects the tab whose category equals categoryType. If nothing matches, currentTabIndex
        // keeps its value, which starts at 0.
        categoryTypes.forEachIndexed { index, type ->
            if (categoryType == type) {
                currentTabIndex = index
            }
        }
        for (i in categoryTypes.indices) {
            // ViewPager2's fragment adapter tags each fragment as "f" plus its item id, and
            // getItemId returns the position. So after recreation the fragment already in the
            // manager is reused instead of a new one being built.
            var fragment = supportFragmentManager.findFragmentByTag("f${i}")
            if (fragment == null) {
                fragment = GlobalSearchFragment()
                val bundle = Bundle()
                bundle.putInt("CATEGORY_TYPE", categoryTypes[i])
                bundle.putInt("CATEGORY_TYPE", categoryTypes[i])
                fragment.arguments = bundle
            }
            // Only GlobalSearchFragment instances are listed. mFragments must follow categoryTypes
            // order, because createFragment indexes it by position.
            if (fragment is GlobalSearchFragment) {
                fragment.setTabListener(this)
                mFragments.add(fragment)
            }
        }
        viewPager?.apply {
            // The limit equals the tab count, so every tab fragment stays attached and
            // getAllFragmentList can reach all of them with new results.
            setOffscreenPageLimit(categoryTypes.size)
            overScrollMode = View.OVER_SCROLL_NEVER
            adapter = CategoryPagerAdapter(this@GlobalSearchActivity, categoryTypes)
            // Posted so the jump happens after the pager has an adapter and a layout. The tab
            // listener is added only afterwards, so this first jump does not go through
            // onTabSelected.
            post {
                try {
                    setCurrentItem(currentTabIndex, false)
                    tabLayout?.addOnTabSelectedListener(this@GlobalSearchActivity)
                } catch (e: Exception) {
                    FileManagerLog.errorWithTag("GlobalSearchActivity", "ViewPager setCurrentItem failed in init: tab=$currentTabIndex, ${e.message}")
                }
            }
        }
    }

    private fun initToolbar() {
        toolbar?.let { toolbar ->
            toolbar.menu.clear()
            toolbar.setIsTitleCenterStyle(false)
            toolbar.title = ""
        }
        tabLayout?.visibility = View.GONE
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(couiappcompat.R.drawable.coui_back_arrow)
        }
        // Top padding is set to the status bar height; the other three paddings keep their current
        // values, or 0 if the layout is null.
        mCoordinatorLayout?.setPadding(
            mCoordinatorLayout?.paddingLeft ?: 0,
            COUIPanelMultiWindowUtils.getStatusBarHeight(this),
            mCoordinatorLayout?.paddingRight ?: 0,
            mCoordinatorLayout?.paddingBottom ?: 0
        )
        // Posted so the search view is set up after the toolbar is laid out. restoreState must run
        // after initSearchController because it writes into the search view.
        // setSupportActionBar has the toolbar clear its menu in a task posted on the toolbar, so
        // the search menu goes in after that task (on the same queue), as GlobalSearchMoreActivity
        // inflates it after setSupportActionBar.
        toolbar?.post {
            toolbar?.inflateMenu(MenuRes.global_search_menu)
            FileManagerLog.info("GlobalSearchActivity", "initToolbar INFLATE SERACH MENU")
            FileManagerLog.info("GlobalSearchActivity", "notifySelectModel FROM initToolbar")
            initSearchController()
            showOrHideSearchController(false)
            restoreState()
        }
        // The mediator ties tabs to pager pages and names each tab from categoryTypes. Any unknown
        // code falls back to the all-results title, the same as Int.MIN_VALUE.
        tabLayout?.apply {
            if (viewPager != null) {
                com.coui.appcompat.tablayout.COUITabLayoutMediator(
                    this, viewPager!!
                ) { tab: TabLayout.Tab, position: Int ->
                    val title = when (categoryTypes[position]) {
                        1 -> {
                            StringRes.string_photos
                        }

                        4 -> {
                            StringRes.string_videos
                        }

                        2 -> {
                            StringRes.string_audio
                        }

                        3 -> {
                            StringRes.string_documents
                        }

                        16 -> {
                            StringRes.string_apk
                        }

                        Int.MIN_VALUE -> {
                            StringRes.total
                        }

                        32 -> {
                            StringRes.string_compress
                        }

                        else -> {
                            StringRes.total
                        }
                    }
                    // The resolved title is trimmed of surrounding whitespace before it is shown.
                    tab.setText(getString(title).trim())
                }.attach()
                setUpdateindicatorposition(true)
                requestLayout()
            }
        }
    }

    override fun onRefreshingChanged(isRefreshing: Boolean) {
    }

    override fun onHeaderChanged(
        srcType: Int,
        destPath: String?
    ) {
        // Ignored until initViewModel has run. Otherwise it opens the path dialog for the source
        // type and destination.
        if (mViewModel == null) {
            return
        }
        mSelectPathController.showDialog(
            supportFragmentManager,
            srcType,
            destPath
        )
    }

    override fun onItemsInserted(code: Int, insertedPaths: List<*>?) {
        // Non-string entries are dropped, and a null list stays null. The search bar is reset
        // first. With no current fragment the result goes to the file operation controller;
        // otherwise the fragment handles it.
        val paths = insertedPaths?.filterIsInstance<String>()
        resetSearch()
        if (getCurrentFragment() == null) {
            fileOperateController.onSelectionChanged(this, code, paths)
        } else {
            getCurrentFragment()?.fromSelectPathResult(code, paths)
        }
    }

    override fun onPathNavigated(path: String?) {
        mSelectPathController.showDialogWithTitle(supportFragmentManager, path)
    }

    override fun onDrag(event: DragEvent?): Boolean? {
        // A null event returns false, while a missing current fragment returns null.
        return if (event != null) getFragmentAt(currentTabIndex)?.handleDragScroll(event) else false
    }

    override fun onItemCountChanged(itemCount: Int) {
        if (mViewModel == null) {
            return
        }
        mSelectPathController.showDialog(supportFragmentManager, itemCount)
    }

    override fun onFilesLoaded(fileList: ArrayList<*>?) {
        // Non-FileItem2 entries are dropped, and a null list opens the panel with an empty list.
        addFileLabelController.showPanel(supportFragmentManager, fileList.orEmpty().filterIsInstanceTo(ArrayList<FileItem2>()))

    }

    override fun onPermissionSuccess(refreshDataFlag: Boolean?) {
        super.onPermissionSuccess(refreshDataFlag)
        val text = mSearchController.getSearchText()
        // With an empty query after permission is granted, history is shown and the keyboard opens
        // 500 ms later. After onDestroy the handler is null, so no keyboard call is queued.
        if (text.isNullOrEmpty()) {
            mHistoryController.show(this, mCoordinatorLayout)
            mHandler?.postDelayed({
                mSearchController.showSoftInput()
            }, 500L)
        }
    }

    override fun onPermissionFailed(refreshDataFlag: Boolean) {
        super.onPermissionFailed(refreshDataFlag)
        // Without permission the search is reset, navigation is hidden and the screen closes.
        resetSearch()
        navigationController?.hideNavigation(this)
        finish()

    }

    override fun onDataRefresh() {
        FileManagerLog.debugWithTag("GlobalSearchActivity", "handleNoStoragePermission")
        checkPermission()
    }

    override fun onHistoryClick(query: String?) {
        // Empty or null history entries are ignored.
        if (query.isNullOrEmpty()) {
            return
        }
        mSearchController.setQueryText(query, true)
    }

    /**
     * Each keystroke sends an immediate search (100) and restarts a 500 ms reload timer (101). For
     * example, typing "a", "ab" and "abc" 200 ms apart makes three startSearch calls but only one
     * reloadData, 500 ms after "abc".
     */
    override fun onSearchInput(input: String) {
        mHandler?.let {
            val message = it.obtainMessage(100, input)
            it.sendMessage(message)
            it.removeMessages(101)
            it.sendEmptyMessageDelayed(101, 500)
        }
    }

    /**
     * Clears the pending flag that onTabSelected sets. The text is passed on only while the view
     * model is not loading, but it is always added to history.
     */
    override fun onSearchTextChanged(text: String) {
        mViewModel?.setSearchPending(false)

        if (mViewModel?.isLoading() != true) {
            onSearchInput(text)
        }

        updateSearchHistory(text)
    }

    override fun onSearchCancel() {
        resetSearch()
        finish()
    }

    override fun onFilterClick(filterItem: FilterItem) {
        FileManagerLog.debugWithTag("GlobalSearchActivity", "onFilterClick: ${filterItem.desc}")
        mViewModel?.clickFilterItem(filterItem)
    }

    override fun onFilterItemRemoved(itemList: List<FilterItem>) {
        FileManagerLog.debugWithTag("GlobalSearchActivity", "onFileterItemRemoved: $itemList")
        mViewModel?.removeFilterItems(itemList)
    }

    /**
     * Both observers are bound to this activity's lifecycle. An ignored third-app search card is
     * forwarded to the view model. A third-app search switch change refreshes the history
     * permission row, the shared filter list and every tab's filter panel.
     */
    fun startEventObserver() {
        FileManagerLog.info("GlobalSearchActivity", "startEventObserver")
        AppEventBus.getInstance()
            .getLiveData("third_app_search_ignore", "observer_third_app_search_ignore")
            ?.observe(this, Observer { searchCardWrapper ->
                FileManagerLog.debugWithTag(
                    "GlobalSearchActivity",
                    "eventChange EVENT_THIRD_APP_SEARCH_CARD_IGNORE searchCardWrapper $searchCardWrapper"
                )
                if (searchCardWrapper is SearchCardItem) {
                    mViewModel?.onThirdAppCardIgnore()
                }
            })
        AppEventBus.getInstance()
            .getLiveData(
                "third_app_search_switch_change",
                "observer_third_app_search_switch_change"
            )?.observe(this, Observer { searchCardEvent ->
                FileManagerLog.debugWithTag(
                    "GlobalSearchActivity",
                    "eventChange EVENT_THIRD_APP_SERRCH_SWITCH_CHANGE searchCardEvent $searchCardEvent"
                )
                if (searchCardEvent is SearchSwitchEvent) {
                    mHistoryController.updatePermissionVisibility()
                    // mFragments[0] is the all-results tab, because categoryTypes starts with
                    // Int.MIN_VALUE. Only event type 1 refreshes its third-app results.
                    if (mFragments.size > 0 && searchCardEvent.type == 1) {
                        (mFragments[0] as GlobalSearchFragment).refreshThirdAppSearch()
                    }
                    FileManagerLog.debugWithTag("GlobalSearchActivity", "eventChange EVENT_THIRD_APP_SERRCH_SWITCH_CHANGE filter change")
                    FilterManager.notifyFilterChanged()
                    getAllFragmentList().forEach {
                        it.refreshFilterPanel()
                    }
                }
            })
    }

    fun stopEventObserver() {
        FileManagerLog.info("GlobalSearchActivity", "releaseEventObserver")
        // Removes both observers by the same observer names used in startEventObserver.
        AppEventBus.getInstance()
            .removeObserver("observer_third_app_search_ignore", this)
        AppEventBus.getInstance()
            .removeObserver("observer_third_app_search_switch_change", this)
    }

    fun updateSearchHistory(text: String) {
        mHistoryController.addHistory(text)
    }

    fun changeNavigationType(type: NavigationType, forceReset: Boolean) {
        // Changes the menu type, then shows the navigation bar and recomputes its padding.
        navigationController?.let {
            it.modifyMenuType(type, this)
        }
        showNavigation()
    }

    override fun finish() {
        super.finish()
        // The exit animation is set after super.finish, replacing the default transition.
        this.overridePendingTransition(0, couiappcompat.R.anim.coui_push_down_exit)
    }

    override fun onBackPressed() {
        // The current fragment gets the back press first; the activity handles it only if the
        // fragment does not consume it.
        if ((getCurrentFragment() as? BackPressHandler)?.pressBack() == true) {
            return
        }
        super.onBackPressed()
    }

    fun showLoading(ignoreSearchText: Boolean = false) {
        // Does nothing before the view model exists. Loading is shown when there is no result yet,
        // when forced, or when the result's displayName differs from the typed text, for example a
        // result for "ab" while the bar shows "abc". The controller is created once and reused.
        mViewModel?.let {
            val currentLivedataValue = it.searchResultLiveData.value
            if (currentLivedataValue == null || ignoreSearchText || currentLivedataValue.displayName != mSearchController.getSearchText().toString()) {
                if (mLoadingController == null) {
                    mLoadingController = LoadingController(this, this)
                }
                mLoadingController?.showDefault()
            }
        }
    }

    /**
     * Page adapter over the prebuilt fragments. Its count and pages come from the activity's
     * categoryTypes and mFragments.
     */
    inner class CategoryPagerAdapter(
        val activity: GlobalSearchActivity,
        var categoryList: ArrayList<Int>
    ) : ScrollableFragmentAdapter(activity) {

        override fun getItemCount(): Int {
            return categoryTypes.size
        }

        override fun getItemId(position: Int): Long {
            // Ids equal positions, which produces the fragment tags "f0" to "f6" that
            // getFragmentAt looks up.
            return position.toLong()
        }

        override fun createFragment(position: Int): Fragment {
            return mFragments[position]
        }
    }

    fun getFragmentAt(index: Int): GlobalSearchFragment? {
        // Found by tag, so this returns null for a page not yet added to the fragment manager.
        return supportFragmentManager.findFragmentByTag("f$index") as? GlobalSearchFragment
    }

    fun getAllFragmentList(): ArrayList<GlobalSearchFragment> {
        val fragments = ArrayList<GlobalSearchFragment>()
        for (index in categoryTypes.indices) {
            val fragment: GlobalSearchFragment? = getFragmentAt(index)
            fragment?.let {
                fragments.add(it)
            }
        }
        return fragments
    }

    fun getCurrentFragment(): GlobalSearchFragment? {
        return getFragmentAt(currentTabIndex)
    }

    fun getSearchController(): SearchController {
        return mSearchController
    }

    fun getCategoryType(): Int {
        return categoryType
    }

    fun getRecycledViewPool(): RecyclerView.RecycledViewPool {
        return mRecycledViewPool
    }

    fun handleDeepLink(intent: Intent) {
        // Only ACTION_VIEW intents with data are read. A missing CATEGORY_TYPE keeps the current
        // category. A non-numeric value such as "abc" throws before the assignment, so it also
        // keeps the current category, and the launch statistic is skipped.
        if (Intent.ACTION_VIEW == intent.action) {
            intent.data?.let { data ->
                mKeyword = data.getQueryParameter("CATEGORY_KEY_WORD") ?: ""
                var gotCategory = data.getQueryParameter("CATEGORY_TYPE") ?: "$categoryType"
                FileManagerLog.debugWithTag(
                    "GlobalSearchActivity",
                    "getDataFromDeepLink category:$gotCategory keyword:$mKeyword"
                )
                try {
                    categoryType = Integer.parseInt(gotCategory)
                    StatisticsUtils.statisticsEntryLaunch(
                        this@GlobalSearchActivity,
                        "com.heytap.speechassist",
                        "",
                        "search"
                    )
                } catch (e: NumberFormatException) {
                    FileManagerLog.errorWithTagAndThrowable("GlobalSearchActivity", "getDataFromDeepLink error", e)
                }
            }
        }
    }

    fun restoreState() {
        // Runs from the posted toolbar task, after the search view exists. A saved keyword resets
        // the search state, is written back into the search view, and the bar is then unfocused
        // with the keyboard closed. With no saved keyword the keyboard opens. A saved tab is
        // reselected without animation.
        mViewModel?.let {
            var keyword: String? = null
            var selectedTab: Int? = null
            try {
                keyword = it.savedState.get<String>("LAST_SEARCH_KEY") as String?
                selectedTab = it.savedState.get<Int>("LAST_SELECT_TAB") as Int?
            } catch (e: Exception) {
                FileManagerLog.debugWithTag("GlobalSearchActivity", "restoreState failed: ${e.message}")
            }
            if (!keyword.isNullOrEmpty()) {
                it.resetSearchState()
                mSearchController.setQueryText(keyword, false)
            }
            if (selectedTab != null) {
                viewPager?.setCurrentItem(selectedTab, false)
            }
            if (!keyword.isNullOrEmpty()) {
                resetSearch()
            } else {
                mSearchController.showSoftInput()
            }
        }
    }

    fun reloadData() {
        // Runs 500 ms after the last keystroke. Non-empty text shows loading, empty text shows
        // history, and null text stops here. Both non-null cases pass the query to the view model.
        val text = mSearchController.getSearchText()
        FileManagerLog.debugWithTag("GlobalSearchActivity", "reloadData: start=$text")
        if (!text.isNullOrEmpty()) {
            showLoading()
        } else if (text == null) {
            return
        } else {
            mHistoryController.show(this, mCoordinatorLayout)
        }
        mViewModel?.onQueryTextChange(text.toString())
        FileManagerLog.info(
            "GlobalSearchActivity",
            "notifySelectModel FROM reloadData"
        )
    }

    fun startSearch(start: String?) {
        FileManagerLog.debugWithTag("GlobalSearchActivity", "readySearch: start=$start")
        // Runs on every keystroke. It clears the view model's search state and the current result,
        // blanks every fragment and leaves selection mode.
        mViewModel?.let { model ->
            if (mSearchController.getSearchText() != null) {
                model.resetSearchState()
            }
            model.searchResultLiveData.value?.resetResult()
        }
        getAllFragmentList().forEach {
            it.updateSearch(null, start)
            it.switchToNormalMode()
        }
        // Tabs and pager are shown only for non-empty text. The pager's visibility is posted, so
        // it changes in a later main-thread task than the tabs.
        val visibility = if (start.isNullOrEmpty()) View.GONE else View.VISIBLE
        tabLayout?.setVisibility(visibility)
        viewPager?.let { pager ->
            pager.post {
                pager.setVisibility(visibility)
            }
        }
        // A non-empty query takes the history panel off screen and shows loading. An empty one
        // brings history back and dismisses loading.
        if (!start.isNullOrEmpty()) {
            mHistoryController.removeFromParent()
            showLoading()
        } else {
            mHistoryController.show(this, mCoordinatorLayout)
            hideLoading()
        }
    }

    fun setNavigationType(type: NavigationType) {
        navigationController?.run {
            // Returns early when the type is already set, which skips the menu rebuild.
            if (menuType == type) {
                return
            }
            modifyMenuType(type, this@GlobalSearchActivity)
            refreshMenuItems()
        }
    }

    fun resetSearch() {
        // Clears focus, closes the keyboard and marks delayed focus. Callers use it whenever the
        // search bar should stop taking input.
        getSearchController().let {
            it.clearSearchBarFocus()
            it.closeSoftInput()
            it.markDelayedFocus()
        }
    }

    fun hideLoading() {
        mLoadingController?.dismiss(true)
    }

    fun initSearchController() {
        FileManagerLog.info("GlobalSearchActivity", "initSearchController")
        // Must run after the toolbar has its search menu, because the search view is built on the
        // menu item IdRes.actionbar_search_view. Nothing happens while toolbar is null.
        toolbar?.let {
            getSearchController().apply {
                showAnimateSearchView(this@GlobalSearchActivity, it, IdRes.actionbar_search_view, this@GlobalSearchActivity)
                if (mKeyword.isNotEmpty()) {
                    setQueryText(mKeyword, true)
                    startSearch(mKeyword)
                }
            }
        }
    }

    fun showOrHideSearchController(selectModel: Boolean) {
        FileManagerLog.info("GlobalSearchActivity", "showOrHideSearchController selectModel $selectModel")
        mSearchController.setSearchHeaderVisible(!selectModel)
    }

    fun getFilterTypeIndex(desc: String?): Int {
        // Matching is by localized string, so a desc yields 0, 1 or 2 only if it equals one of
        // these texts in the current locale; otherwise it yields -1.
        return when (desc) {
            this.getString(StringRes.search_filtrate_time) -> {
                0
            }

            this.getString(StringRes.search_filtrate_source) -> {
                1
            }

            this.getString(StringRes.search_filtrate_format) -> {
                2
            }

            else -> -1
        }
    }

    private fun exitEditMode() {
        // Unlocks swiping and tab clicks and takes the wrapper out of edit mode, undoing all three
        // steps of enterEditMode.
        viewPager?.setUserInputEnabled(true)
        tabLayout?.isEnabled = true
        viewPagerWrapper?.setEditMode(false)
    }

    fun enterEditMode() {
        viewPager?.setUserInputEnabled(false)
        tabLayout?.isEnabled = false
        viewPagerWrapper?.setEditMode(true)
    }

    fun resetSearchResult() {
        // Ignored on fast repeated clicks. Every tab is cleared, and loading is forced even if the
        // text matches the result. deepSearch then reports a count: 0 shows the no-file toast, and
        // 5 shows the plural message built with 5.
        if (CommonUtils.isFastClick()) {
            return
        }
        mViewModel?.resetSearchState()
        getAllFragmentList().forEach {
            it.updateSearch(null, null)
            it.switchToNormalMode()
        }
        showLoading(true)
        mViewModel?.deepSearch { count ->
            if (count == 0) {
                ToastUtils.show(
                    MyApplication.getAppContext().resources.getString(StringRes.deep_search_done_no_file_toast)
                )
            } else {
                ToastUtils.show(
                    MyApplication.getAppContext().resources.getQuantityString(
                        PluralsRes.deep_search_done_toast, count, count
                    )
                )
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        FileManagerLog.info("GlobalSearchActivity", "onConfigurationChanged")
        super.onConfigurationChanged(newConfig)
        getAllFragmentList().forEach {
            it.refreshLayout()
        }
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        // The listener is added only after the first posted jump in initViewPager. The search is
        // marked pending. A selected tab moves the pager; otherwise the current page is refreshed.
        // The statistics id comes from the tab's category, and the all tab and unknown codes share
        // one id.
        tab?.let {
            currentTabIndex = it.position
            FileManagerLog.debugWithTag("GlobalSearchActivity", "onTabSelected mTabIndex $currentTabIndex,selectedByClick ${it.isSelected}")
            mViewModel?.setSearchPending(true)
            if (it.isSelected) {
                viewPager?.setCurrentItem(currentTabIndex, false)
            } else {
                refreshCurrentPage()
            }
            val eventId = when (categoryTypes[currentTabIndex]) {
                1 -> "search_type_tab_picture_click"
                4 -> "search_type_tab_video_click"
                2 -> "search_type_tab_audio_click"
                3 -> "search_type_tab_doc_click"
                16 -> "search_type_tab_apk_click"
                32 -> "search_type_tab_archives_click"
                else -> "search_type_tab_all_click"
            }
            StatisticsUtils.statisticsCommonEvent(MyApplication.getAppContext(), eventId)
        }
    }

    override fun onTabUnselected(p0: TabLayout.Tab?) {
        // Only the first unselected tab resets the search bar; later switches leave it alone.
        if (firstTabSwitch) {
            resetSearch()
            firstTabSwitch = false
        }
    }

    override fun onTabReselected(p0: TabLayout.Tab?) {

    }

    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        super.onUIConfigChanged(configList)
        // After a fold or rotation event, the adapter scrolls back to the current tab. This
        // happens once per call, even if several such events arrive together.
        mViewModel?.onUpdateDone()
        mSelectPathController.updateDialogHeight(supportFragmentManager)
        for (config in configList) {
            if (config is ScreenFoldConfig || config is OrientationEvent) {
                val adapter = viewPager?.adapter
                (adapter as? ScrollableFragmentAdapter)?.scrollToPage(currentTabIndex)
                break
            }
        }
    }

    fun onChildFragmentRefresh() {
        // Re-lays out only the current tab's fragment.
        getFragmentAt(currentTabIndex)?.refreshLayout()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Falls back to super only when there is no current fragment or the fragment's result is
        // null.
        return getCurrentFragment()?.onMenuItemSelected(item) ?: super.onOptionsItemSelected(item)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Returns false when no current fragment is attached.
        return getCurrentFragment()?.onNavigationItemSelected(item) ?: false
    }

    override fun isLoading(): Boolean {
        // Reports loading while the path dialog or the label panel is showing.
        return mSelectPathController.isDialogShowing() || addFileLabelController.isPanelShowing(
            supportFragmentManager
        )
    }

    override fun exitSelectionMode() {
        getCurrentFragment()?.switchToNormalMode()
    }

    override fun onRefreshed() {
        // Reloads the current tab, but only once the view model exists.
        mViewModel?.let {
            getCurrentFragment()?.onResumeLoadData()
        }
    }

    override fun onRefreshData() {
        mViewModel?.let {
            getCurrentFragment()?.onResumeLoadData()
        }
    }

    override fun onRefreshDataAfterFileOperation(
        operationType: Int,
        operationFiles: List<Any>
    ) {
        FileManagerLog.info(
            "GlobalSearchActivity",
            "onRefreshDataAfterFileOperation operationType $operationType, operationFiles $operationFiles"
        )
        mViewModel?.let {
            // For operation type 1, the given items are removed by equality from the current
            // merged list in place; no new LiveData value is posted. In every case the current tab
            // then reloads.
            if (operationType == 1) {
                val currentData = it.searchResultLiveData.value
                operationFiles.forEach { deleteItem ->
                    val subList = currentData?.mergedList
                    val removeResult = currentData?.run {
                        subList?.removeIf { item ->
                            item == deleteItem
                        }
                    }
                    FileManagerLog.info(
                        "GlobalSearchActivity",
                        "onRefreshDataAfterFileOperation removeResult $removeResult, deleteItem $deleteItem"
                    )
                }
            }
            mViewModel?.let {
                getCurrentFragment()?.onResumeLoadData()
            }
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        getCurrentFragment()?.let {
            // While the filter panel is open, a touch at or above the tab layout's bottom edge
            // closes the panel and is consumed. With no tab layout the limit is 0, so only touches
            // at y ≤ 0 count.
            if (it.isShowingFilterPanel() && (ev?.y ?: 0f) <= (tabLayout?.bottom ?: 0)) {
                hideSearchPanel()
                return true
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Read-only access to mViewModel; null until initViewModel runs.
     */
    val globalSearchViewModel: GlobalSearchViewModel?
        get() = mViewModel

    override fun refreshScanModeItemIcon(enable: Boolean) {

    }

    companion object {
        var screenWidth = 0
            private set

        /**
         * Tied to all-files permission. When it is missing, launch asks for permission instead of
         * opening the screen.
         */
        val isFeatureEnabled: Boolean
            get() = PermissionUtils.hasAllFilesPermission()

        fun launch(
            activity: Activity?,
            type: Int,
            p_pkg: String?,
            currentDir: String?
        ) {
            // A null activity does nothing. Without permission only a BaseVMActivity gets a
            // permission check; any other activity just returns.
            if (activity == null) {
                return
            }
            if (!isFeatureEnabled) {
                (activity as? BaseVMActivity)?.checkPermission()
                return
            }
            val intent = Intent(activity, GlobalSearchActivity::class.java)
            intent.putExtra("CATEGORY_TYPE", type)
            intent.putExtra("P_PACKAGE", p_pkg)
            intent.putExtra("CurrentDir", currentDir)
            activity.startActivity(intent)
            // The enter and exit animations apply to the transition into the search screen.
            activity.overridePendingTransition(
                AnimRes.search_push_up_enter,
                AnimResIds.app_zoom_fade_exit
            )
        }
    }

    fun initRemoteDevice() {
        FileManagerLog.debugWithTag("GlobalSearchActivity", "initRemoteDevice")
        // Initializes the injected DeviceManager only if one is available.
        Injector.injectFactory<DeviceManager>()?.initialize(this)

    }

    fun checkNeedDfmP2p() {
        // Launched in GlobalScope, so it runs independently of this activity's lifecycle.
        GlobalScope.launch {
            FileManagerLog.debugWithTag("GlobalSearchActivity", "checkNeedDfmP2P start")
            CommonUtil.openP2pForDfm(2)
            FileManagerLog.debugWithTag("GlobalSearchActivity", "checkNeedDfmP2P end")
        }
    }
}
