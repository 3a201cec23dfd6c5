/*
 * Hosts the APK category screen as two ApkFragment tabs in a view pager and forwards menu,
 * navigation, selection, drag and loading calls to whichever tab is current. The first tab is
 * always in the page list; the second is added only when PermissionUtils reports installed apps
 * can be read. onAttach reads the arguments, initView finds the views and posts refreshView, and
 * initData creates both tab fragments, builds the pager and toolbar, then starts observing the
 * view mode and side navigation state. The fields fragments, currentTabIndex, childDisplay and
 * editMode are shared by most methods, and they decide which tab gets calls and which toolbar
 * items are visible. The toolbar switches between the category menu and the edit-mode menu as
 * select mode starts and ends.
 */
package com.oplus.filemanager.category.apk.ui

import com.google.android.material.tabs.TabLayout
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.DragEvent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.menu.ActionMenuItem
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import app.activity.ActivityCallbacks
import advert.AdSwitch
import filemanager.card.AlbumSetAd
import app.callback.BackPressHandler
import app.callback.RecyclerViewHost
import app.callback.ScanStateListener
import app.compat.FeatureCompat
import app.filelist.BaseFragmentPagerAdapter
import app.filelist.BaseVMFragment
import app.filelist.FileItem2
import app.filelist2.FileActionCallback
import api.AppStoreApi
import navigation.NavigationInterface
import navigationview.NavigationViewListener
import app.screen.fold.ConfigEvent
import app.screen.fold.OrientationEvent
import app.screen.fold.ScreenFoldConfig
import com.coui.appcompat.tablayout.COUITabLayout
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.DrawableResIds
import com.velvatra.common.MenuResIds
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.fileutils.FileUtils2
import com.velvatra.common.filepreview.FilePreviewCallbacks
import com.velvatra.common.filepreview.FilePreviewView
import com.velvatra.common.sort.SortEntryView
import com.velvatra.common.utils.AnimationHelper
import com.velvatra.common.utils.DragScrollHelper
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.IntentUtils
import com.velvatra.common.utils.NetworkUtils
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.PermissionUtils
import com.velvatra.common.utils.PreferenceUtils
import com.velvatra.common.utils.ToolbarUtils
import com.velvatra.common.view.ViewPagerWrapperForPC
import com.velvatra.common.view.viewpager.RTLViewPager
import com.oplus.filemanager.category.apk.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Implements several host interfaces so the activity and the tabs can reach it. getViewModel
 * returns null; the view model it uses comes from the activity scope and is held in apkViewModel.
 */
class ApkParentFragment : BaseVMFragment<ApkSwitchViewModel>(), BackPressHandler,
    NavigationViewListener.ItemSelectedListener, TabLayout.OnTabSelectedListener, ScanStateListener, FilePreviewView,
    RecyclerViewHost {

    companion object

    /**
     * Filled by createTabFragment for position 0. initViewPager and setupTabs dereference it with
     * !!, so createTabFragment must have run for position 0 first.
     */
    private var noInstallFragment: ApkFragment? = null

    /**
     * Filled by createTabFragment for any position other than 0. It must be set before the list is
     * built with the second tab.
     */
    private var hasInstallFragment: ApkFragment? = null

    /**
     * Changed only by onTabSelected, and reset to 0 by setupTabs when the second tab is removed.
     * getCurrentFragment reads it to pick the tab that receives forwarded calls.
     */
    var currentTabIndex: Int = 0
        private set

    /**
     * Set through setPreviewCallbacks. While it is null, item clicks and file selection report
     * false and the edit-mode state reads as false.
     */
    private var operateCallback: FilePreviewCallbacks? = null

    /**
     * Set from isEnterSelectMode in onDisplayStateChanged. While it is true, the edit and
     * scan-mode items lose their action-bar icon layout.
     */
    private var editMode = false

    /**
     * Created lazily in handleDrag for the recycler view of the tab that is current at that
     * moment. onTabSelected stops it and drops it, so the next drag builds a new one for the new
     * tab's list.
     */
    private var dragSelectionHelper: DragScrollHelper? = null

    /**
     * A one-shot flag: onRefreshingChanged sets it, and isSkipRefresh reads it and then clears it.
     */
    private var skipRefreshFlag: Boolean = false

    var apkAdHelper: AlbumSetAd? = null
        private set

    var apkViewModel: ApkSwitchViewModel? = null
        private set

    private var toolbar10: COUIToolbar? = null
    private var coordinatorLayout: ViewGroup? = null
    private var tabLayout: COUITabLayout? = null
    private var viewPager: RTLViewPager? = null
    private var viewPagerWrapper: ViewPagerWrapperForPC? = null
    var sortEntryView: SortEntryView? = null
        private set
    private var uri: Uri? = null
    private var sql: String? = null
    private var title: String? = null
    private var childDisplay = false
    private var loadData = false
    /**
     * Both default to -1 when the arguments lack them. They are copied into every tab fragment
     * created by createTabFragment.
     */
    private var tempSortType = -1
    private var tempSortDesc = -1

    /**
     * Its size (two) sets how many tab fragments initData and setupTabs create, and also sets the
     * pager's offscreen page limit.
     */
    private var tabTitles: Array<String> = arrayOf(
        MyApplication.getAppContext().resources.getString(StringRes.no_install_text),
        MyApplication.getAppContext().resources.getString(StringRes.has_install_text)
    )

    /**
     * The same list object is handed to ApkPagerAdapter. Clearing and refilling it, then calling
     * notifyDataSetChanged in refreshAdapter, changes the pages without building a new adapter.
     */
    private var fragments: ArrayList<ApkFragment> = ArrayList()

    /**
     * Reads pages from the shared fragments list, so the page count follows that list after each
     * refill.
     */
    inner class ApkPagerAdapter(private val mFragments: ArrayList<ApkFragment>) :
        BaseFragmentPagerAdapter(this@ApkParentFragment) {

        override fun getPageTitle(position: Int): CharSequence = tabTitles[position]

        // Reports each tab fragment's current index in the shared list. This lets
        // notifyDataSetChanged place pages again after setupTabs reorders or shrinks the list.
        override fun getItemPosition(`object`: Any): Int =
            if (`object` is ApkFragment) mFragments.indexOf(`object`) else super.getItemPosition(`object`)

        override fun getItem(position: Int): Fragment = mFragments[position]

        override fun getCount(): Int = mFragments.size
    }

    /**
     * Toolbar item clicks take the same path as options-menu clicks, so the current tab handles
     * both.
     */
    override fun onMenuItemSelected(item: MenuItem): Boolean {
        return onOptionsItemSelected(item)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        return getCurrentFragment()?.onNavigationItemSelected(item) ?: false
    }

    /**
     * The parent's default handling runs only when there is no current tab. Otherwise the tab's
     * result is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return getCurrentFragment()?.onMenuItemSelected(item) ?: super.onOptionsItemSelected(item)
    }

    override fun onResumeLoadData() {
        getCurrentFragment()?.onResumeLoadData()
        val args = arguments ?: return
        // reset_toolbar is a one-shot request kept in the arguments. The toolbar is set as the
        // action bar again, and the flag is then cleared so later resumes skip this step.
        if (args.getBoolean("reset_toolbar", false)) {
            val activity = getBaseActivity()
            activity?.setSupportActionBar(toolbar10)
            getBaseActivity()?.supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(!childDisplay)
                setHomeAsUpIndicator(couiappcompat.R.drawable.coui_back_arrow)
            }
            args.putBoolean("reset_toolbar", false)
        }
    }

    /**
     * The first call installs an adapter on the shared list. Later calls only notify, because the
     * adapter already holds a reference to that list.
     */
    fun refreshAdapter() {
        val vp = viewPager ?: return
        if (vp.adapter == null) {
            vp.adapter = ApkPagerAdapter(fragments)
        } else {
            vp.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * On any other OS this returns false without looking up AppStoreApi. It also returns false
     * when the lookup yields nothing.
     */
    fun hasFoundMoreApp(): Boolean {
        if (FeatureCompat.isLargeScreenOs()) {
            val moreAppApi = Injector.injectFactory<AppStoreApi>()
            return moreAppApi?.isApkEntryOpen() == true
        }
        return false
    }

    /**
     * Reuses a child fragment already held at that index by childFragmentManager, and only
     * otherwise builds a new ApkFragment from the parsed arguments. Either way the tab gets the
     * toolbar, title and this fragment as its preview callbacks, and it is stored in the slot
     * field for its position.
     */
    fun createTabFragment(position: Int): Fragment {
        val fragments = childFragmentManager.fragments
        val hasFoundMoreApp = hasFoundMoreApp()
        // An index past the end of the child list, or an empty list, means no reuse. For example,
        // with one existing child, position 1 creates a new fragment.
        val fragment = if (fragments.isEmpty() || fragments.size <= position) null else fragments[position]
        val temp = fragment ?: ApkFragment().apply {
            arguments = Bundle().apply {
                putInt("TAB_POSITION", position)
                putString("URI", uri.toString())
                putString("SQL", sql)
                putBoolean("HAS_FOUND_MORE_APP", hasFoundMoreApp)
                putInt("TEMP_SORT_TYPE", tempSortType)
                putInt("TEMP_SORT_DESC", tempSortDesc)
            }
        }
        (temp as? ApkFragment)?.let {
            it.setToolbarAndTitle(toolbar10, title ?: "")
            it.setPreviewCallbacks(this)
            if (position == 0) {
                noInstallFragment = it
            } else {
                hasInstallFragment = it
            }
        }
        return temp
    }

    /**
     * Needs both slot fields set when installed apps can be read. initData guarantees this by
     * calling createTabFragment for every title first.
     */
    private fun initViewPager() {
        viewPager?.let { vp ->
            fragments.clear()
            if (PermissionUtils.canGetInstalledApps()) {
                fragments.add(noInstallFragment!!)
                fragments.add(hasInstallFragment!!)
            } else {
                fragments.add(noInstallFragment!!)
            }
            vp.currentItem = 0
            // With a limit equal to the title count, both tabs stay alive while the user switches
            // pages.
            vp.offscreenPageLimit = tabTitles.size
            vp.overScrollMode = View.OVER_SCROLL_NEVER
        }
        refreshAdapter()
        bindTabLayout()
    }

    /**
     * Links the tab strip to the pager without auto-refreshing titles, and registers this fragment
     * so tab changes reach onTabSelected.
     */
    fun bindTabLayout() {
        tabLayout?.let { tab ->
            viewPager?.let { vp ->
                tab.setupWithViewPager(vp, false)
                tab.addOnTabSelectedListener(this)
                tab.setUpdateindicatorposition(true)
            }
        }
    }

    fun loadCurrentData() {
        getCurrentFragment()?.onResumeLoadData()
    }

    /**
     * Runs from a posted task, so isAdded is checked before touching child fragments. The current
     * tab is reloaded 100 ms after the tab list is rebuilt.
     */
    fun refreshTabs(installedAppsVisible: Boolean) {
        if (!isAdded) {
            return
        }
        setupTabs(installedAppsVisible)
        coordinatorLayout?.postDelayed({ loadCurrentData() }, 100)
        bindTabLayout()
    }

    fun setupTabs(installedAppsVisible: Boolean) {
        // A list shorter than two means the second slot may be missing, so both slots are created
        // or reattached again before use. For example, after a run with only the first tab (size
        // 1), both are refreshed here.
        if (fragments.size < 2) {
            tabTitles.indices.forEach { createTabFragment(it) }
        }
        fragments.clear()
        if (installedAppsVisible) {
            fragments.add(noInstallFragment!!)
            fragments.add(hasInstallFragment!!)
            tabLayout?.setVisibility(View.VISIBLE)
        } else {
            fragments.add(noInstallFragment!!)
            tabLayout?.setVisibility(View.GONE)
            viewPager?.currentItem = 0
            currentTabIndex = 0
        }
        refreshAdapter()
    }

    /**
     * Returns null when currentTabIndex is not below the list size, and callers then fall back to
     * their defaults.
     */
    fun getCurrentFragment(): ApkFragment? = getFragmentAt(currentTabIndex)

    fun getFragmentAt(position: Int): ApkFragment? =
        if (position < fragments.size) fragments[currentTabIndex] else null

    /**
     * The action-mode listener comes from the current tab's file operation controller; with no tab
     * it is null.
     */
    override fun createActionModeCallback(recentOperateBridge: FileActionCallback.SelectionProvider): FileActionCallback.FileOperationListener? {
        return getCurrentFragment()?.getFileOperateController()?.getCurrentListener()
    }

    /**
     * Stores the preview callbacks that onFileItemClick, onFilesSelected, isEditModeState and
     * dismissEditMode forward to.
     */
    override fun setPreviewCallbacks(operate: FilePreviewCallbacks) {
        operateCallback = operate
    }

    /** Back to top: the current tab's list scrolls to its first row. */
    override fun initData() {
        // Any drag auto-scroll is stopped first, so it does not keep moving the list after the
        // jump to the top.
        dragSelectionHelper?.stopDragScroll()
        getCurrentFragment()?.getRecyclerView()?.scrollToTop()
    }

    /**
     * Reads the flag and then clears it. After onRefreshingChanged(true), the next view-mode
     * change refreshes the icon with false, and the change after that uses true again.
     */
    private fun isSkipRefresh(): Boolean {
        val temp = skipRefreshFlag
        skipRefreshFlag = false
        return temp
    }

    override fun getDropTagId(): Int = 16

    override fun getLayoutResId(): Int = R.layout.apk_parent_fragment

    override fun getViewModel(): ViewModel? = null

    /**
     * Order matters here: the tab slots must exist before initViewPager, and apkViewModel must be
     * assigned before observeViewMode, or no observer is registered. The view model is taken from
     * the activity, so the activity's other fragments share it.
     */
    override fun initData(bundle: Bundle?) {
        tabTitles.indices.forEach { createTabFragment(it) }
        initViewPager()
        initToolbar()
        getBaseActivity()?.let {
            apkViewModel = ViewModelProvider(it).get(ApkSwitchViewModel::class.java)
        }
        // The ad helper is created only when ads are switched on, APK ads are supported and the
        // network is available at this moment; otherwise it stays null.
        if (AdSwitch.isEnabled() && AlbumSetAd.isSupportApkAd() && NetworkUtils.isNetworkAvailable(MyApplication.getAppContext())) {
            apkAdHelper = AlbumSetAd(lifecycle)
        }
        observeViewMode()
        observeSideNavigation()
    }

    override fun initView(view: View) {
        coordinatorLayout = view.findViewById(R.id.coordinator_layout)
        appBarLayout = view.findViewById(ViewIdResIds.appbar_layout)
        // In select mode the toolbar given through setupToolbar is kept instead of being replaced
        // by the layout's toolbar.
        if (operateCallback == null || !operateCallback!!.isSelectMode()) {
            toolbar10 = view.findViewById(ViewIdResIds.toolbar)
        }
        toolbar = toolbar10
        tabLayout = view.findViewById(ViewIdResIds.tab_layout)
        viewPager = view.findViewById(R.id.viewPager)
        viewPagerWrapper = view.findViewById(R.id.view_pager_wrapper)
        sortEntryView = view.findViewById(ViewIdResIds.sort_entry_view)
        // A sort-entry tap builds an ActionMenuItem with the navigation_sort id, so sorting goes
        // through onOptionsItemSelected to the current tab, just like the toolbar item.
        sortEntryView?.setClickSortListener {
            onOptionsItemSelected(ActionMenuItem(view.context, 0, R.id.navigation_sort, 0, 0, ""))
        }
        // The wrapper's loading state is passed to the activity through the injected
        // ActivityCallbacks service. Nothing happens when either one is missing.
        viewPagerWrapper?.setNotifyMainViewPager { loading ->
            getBaseActivity()?.let {
                val service = Injector.injectFactory<ActivityCallbacks>()
                service?.setLoading(it, loading)
            }
        }
        // The tab strip stays hidden until refreshView's posted task decides from the permission
        // state.
        tabLayout?.setVisibility(View.GONE)
        refreshView()
    }

    override fun startObserve() {
    }

    /**
     * Later reads of arguments, such as reset_toolbar and childdisplay, see the restored bundle.
     */
    override fun restoreState(bundle: Bundle?) {
        arguments = bundle
    }

    fun disableViewPagerInput() {
        viewPager?.setUserInputEnabled(false)
    }

    override fun initViews() {
        getCurrentFragment()?.reloadData()
    }

    /**
     * Returns the view model's mode value, or 1 when the view model or its value is missing.
     */
    override fun getSelectedCount(): Int = apkViewModel?.modeLiveData?.value ?: 1

    override fun refreshScanModeItemIcon(withAnimation: Boolean) {
        FileManagerLog.debugWithTag("ApkParentFragment", "refreshScanModeItemIcon withAnimation=$withAnimation")
        toolbar10?.let { tb ->
            tb.menu?.let { menu ->
                val item = menu.findItem(R.id.actionbar_scan_mode) ?: return@let
                val res = MyApplication.getAppContext().resources
                var descText: String
                var iconRes: Int
                // A mode value of 1 selects the grid icon with the palace_view text; any other
                // value, including null, selects the list icon and text.
                if (apkViewModel?.modeLiveData?.value == 1) {
                    descText = res.getString(StringRes.palace_view)
                    iconRes = DrawableResIds.color_tool_menu_ic_mode_grid
                } else {
                    descText = res.getString(StringRes.list_view)
                    iconRes = DrawableResIds.color_tool_menu_ic_mode_list
                }
                item.contentDescription = descText
                updateScanModeMenuItem(item, descText, withAnimation, iconRes)
            }
        }
    }

    /**
     * Updates the toolbar for a finished scan. In select mode it switches to the edit-mode menu,
     * then shows the selection count and enables or disables the navigation items.
     */
    override fun onScanFinished(
        isInSelectMode: Boolean,
        totalCount: Int,
        selectedCount: Int,
        selectItems: ArrayList<*>
    ) {
        toolbar10?.let { tb ->
            if (isInSelectMode) {
                // enterEditModeUi disables the tab strip right after this. So only the first call
                // in a select session inflates the edit menu, and later calls keep the existing
                // one.
                if (tabLayout == null || tabLayout!!.isEnabled) {
                    tb.menu.clear()
                    tb.setIsTitleCenterStyle(true)
                    tb.inflateMenu(MenuResIds.menu_edit_mode)
                }
            }
            enterEditModeUi()
            ToolbarUtils.updateSelectedTitle(tb, selectedCount, totalCount == selectedCount)
            (getBaseActivity() as? NavigationInterface)?.setNavigateItemAble(
                selectedCount > 0 && !DragUtils.isDragStarted(),
                FileUtils2.containsCompressedFile(selectItems.filterIsInstance<FileItem2>())
            )
            getBaseActivity()?.let { activity ->
                ToolbarUtils.updateToolbarMenu(toolbar, activity)
            }
        }
        getBaseActivity()?.supportActionBar?.apply { setDisplayHomeAsUpEnabled(false) }
    }

    /**
     * Returns the pager and tabs to normal input. When isInSelectMode is true, it rebuilds the
     * category menu with the centred title style turned off.
     */
    override fun onDisplayStateChanged(isInSelectMode: Boolean, isEnterSelectMode: Boolean) {
        enterNormalUi()
        toolbar10?.let { tb ->
            if (isInSelectMode) {
                tb.menu.clear()
                tb.setIsTitleCenterStyle(false)
                tb.setTitle(title)
                tb.inflateMenu(R.menu.category_apk_menu)
            }
            editMode = isEnterSelectMode
            updateSettingMenuItem(tb, !childDisplay)
            updateEditMenuItem(tb, childDisplay)
            // While select mode is being entered, sort is disabled and the edit item is hidden.
            tb.menu.findItem(R.id.navigation_sort)?.let { it.setEnabled(!isEnterSelectMode) }
            tb.menu.findItem(R.id.actionbar_edit)?.let { it.setVisible(!isEnterSelectMode) }
            updateSettingMenu(tb.menu)
            operateCallback?.updateMenu(tb.menu)
            getBaseActivity()?.let { activity ->
                ToolbarUtils.updateToolbarMenu(toolbar, activity)
            }
        }
        getBaseActivity()?.supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(!childDisplay)
            setHomeAsUpIndicator(couiappcompat.R.drawable.coui_back_arrow)
        }
    }

    /**
     * The helper is bound to the recycler view current at first use. The result is whether the
     * drag changed the scroll offset, or false when no helper exists.
     */
    override fun handleDrag(event: DragEvent): Boolean {
        if (dragSelectionHelper == null) {
            dragSelectionHelper = DragScrollHelper(getRecyclerView())
        }
        dragSelectionHelper?.handleDragScroll(event)
        return dragSelectionHelper?.hasOffsetChanged() ?: false
    }

    override fun refreshView() {
        // Show the installed tab only when installed apps can be read; remember the last permission state
        coordinatorLayout?.post {
            val permissionGranted = PermissionUtils.canGetInstalledApps()
            val lastPermission = PreferenceUtils.getBoolean(key = "last_installed_apps_PERMISSION", defaultValue = false)
            // When the permission differs from the stored value, only the new value is saved and
            // visibility is left to refreshTabs via setupTabs. When it matches, visibility is set
            // here: 8 is View.GONE and 0 is View.VISIBLE. For example, a first run without
            // permission matches the false default, so the tab strip is hidden.
            if (permissionGranted != lastPermission) {
                PreferenceUtils.putValue(key = "last_installed_apps_PERMISSION", value = permissionGranted)
            } else {
                tabLayout?.let { tab ->
                    tab.setVisibility(if (!permissionGranted) 8 else 0)
                }
            }
            refreshTabs(permissionGranted)
        }
    }

    /**
     * Loading start and end are forwarded to the current tab: it refreshes its view, or it stops
     * any ongoing scroll of its list.
     */
    override fun showLoading() {
        getCurrentFragment()?.refreshView()
    }

    override fun hideLoading() {
        getCurrentFragment()?.getRecyclerView()?.stopScroll()
    }

    /**
     * Arms the one-shot flag read by isSkipRefresh.
     */
    override fun onRefreshingChanged(skipRefresh: Boolean) {
        skipRefreshFlag = skipRefresh
    }

    override fun isEmpty2(): Boolean = getCurrentFragment()?.isTempEmpty() ?: false

    /**
     * Switching tabs updates the index, drops the drag helper bound to the old list, reloads the
     * new tab and reports the tab to statistics.
     */
    override fun onTabSelected(tab: TabLayout.Tab?) {
        tab?.let {
            currentTabIndex = it.position
            dragSelectionHelper?.stopDragScroll()
            dragSelectionHelper = null
            loadCurrentData()
            // Index 0 reports "uninstall", index 1 reports "install", and any other index reports
            // an empty string.
            val type = when (currentTabIndex) {
                0 -> "uninstall"
                1 -> "install"
                else -> ""
            }
            OptimizeStatisticsUtil.reportPageTab("apk", type)
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
    }

    /**
     * Runs on the main dispatcher in the activity's lifecycle scope. A null selection counts as
     * zero items, which disables the navigation items.
     */
    override fun onReturn() {
        activity?.lifecycle?.coroutineScope?.launch(Dispatchers.Main) {
            val selected = getCurrentFragment()?.getSelectedList()
            val count = selected?.size ?: 0
            val callback = getBaseActivity() as? NavigationInterface
            callback?.setNavigateItemAble(
                count > 0 && !DragUtils.isDragStarted(),
                FileUtils2.containsCompressedFile(selected)
            )
        }
    }

    override fun setEditable(editable: Boolean): Boolean {
        return getCurrentFragment()?.updateDrawer(editable) ?: false
    }

    /**
     * childDisplay is also written into the arguments, so readArguments restores it when the
     * fragment attaches again.
     */
    override fun setMenuVisible(menuVisible: Boolean) {
        childDisplay = menuVisible
        arguments?.putBoolean("childdisplay", childDisplay)
        toolbar10?.let { tb ->
            updateSettingMenuItem(tb, !childDisplay)
            updateEditMenuItem(tb, childDisplay)
            refreshScanModeItemIcon(true)
        }
        getBaseActivity()?.supportActionBar?.apply {
            val isSelecting = getCurrentFragment()?.isTempEmpty() ?: false
            // When the current tab reports isTempEmpty, the home button becomes a cancel icon;
            // otherwise its visibility follows childDisplay.
            if (isSelecting) {
                setDisplayHomeAsUpEnabled(true)
                setHomeAsUpIndicator(couiappcompat.R.drawable.coui_menu_ic_cancel)
            } else {
                setDisplayHomeAsUpEnabled(!childDisplay)
            }
        }
    }

    /**
     * The menu resource depends on the current tab's isTempEmpty state. The setting item is then
     * shown or hidden on the menu passed in, not only on the toolbar.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val isSelecting = getCurrentFragment()?.isTempEmpty() ?: false
        if (isSelecting) {
            inflater.inflate(MenuResIds.menu_edit_mode, menu)
        } else {
            inflater.inflate(R.menu.category_apk_menu, menu)
        }
        toolbar10?.let { tb ->
            refreshScanModeItemIcon(true)
            updateSettingMenuItem(tb, !childDisplay)
            updateEditMenuItem(tb, childDisplay)
        }
        updateSettingMenu(menu)
    }

    override fun isSelectionMode(): Boolean = getCurrentFragment()?.isTempEmpty() ?: false

    override fun navigateTo(currentPath: String) {
    }

    /**
     * Returns false when there is no current tab or the tab does not handle back presses.
     */
    override fun pressBack(): Boolean {
        return (getCurrentFragment() as? BackPressHandler)?.pressBack() == true
    }

    fun onFileItemClick(file: FileItem2?, owner: MutableLiveData<FileItem2>?): Boolean {
        return operateCallback?.handleItemClick(file, owner) ?: false
    }

    /**
     * The current tab's controller is given the current edit-mode state before the selection is
     * forwarded. Entries that are not FileItem2 are dropped.
     */
    fun onFilesSelected(files: List<*>?): Boolean {
        getCurrentFragment()?.getFileOperateController()?.setEditMode(isEditModeState())
        return operateCallback?.onFilesSelected(files?.filterIsInstance<FileItem2>()) ?: false
    }

    /**
     * File operations are applied only to the current tab.
     */
    override fun onFilesChanged(actionType: Int, files: List<*>?) {
        getCurrentFragment()?.handleFileOperation(actionType, files)
    }

    override fun getRecyclerView(): RecyclerView? {
        return getCurrentFragment()?.getRecyclerView()
    }

    override fun getFragment(): Fragment = this

    /**
     * Gathers the item views for dragged files: each dragged file found in the current selection
     * uses its selection index as the adapter position. For example, with selection [a, b, c] and
     * dragged [c], it looks up the view holder at position 2 and adds it only if that view is
     * bound. Returns null when the current tab has no selection.
     */
    override fun getFileList(): ArrayList<View>? {
        val dropFiles = DragUtils.getFileBeans()
        val result = ArrayList<View>()
        val files = getCurrentFragment()?.getSelectedFiles()
        return if (files != null) {
            val size = files.size
            dropFiles?.forEach { file ->
                val index = files.indexOf(file)
                if (index in 0..<size) {
                    getRecyclerView()?.findViewHolderForAdapterPosition(index)?.itemView?.let { result.add(it) }
                }
            }
            result
        } else {
            null
        }
    }

    fun isEditModeState(): Boolean = operateCallback?.isEditing() ?: false

    /**
     * Each mode change refreshes the scan-mode icon inside delay, and each refresh uses up the
     * one-shot skip flag.
     */
    private fun observeViewMode() {
        apkViewModel?.modeLiveData?.observe(this) {
            delay {
                refreshScanModeItemIcon(!isSkipRefresh())
            }
        }
    }

    /**
     * The scan-mode and edit items both depend on the activity state value, so both are refreshed
     * when it changes.
     */
    private fun observeSideNavigation() {
        getBaseActivity()?.state?.observe(this) {
            FileManagerLog.debugWithTag("ApkParentFragment", "sideNavigationStatus observe: $it")
            toolbar?.let { tb ->
                refreshScanModeItemIcon(true)
                updateEditMenuItem(tb, childDisplay)
            }
        }
    }

    private fun initToolbar() {
        toolbar10?.let { tb ->
            tb.menu.clear()
            tb.setIsTitleCenterStyle(false)
            tb.setTitle(title)
            tb.inflateMenu(R.menu.category_apk_menu)
            updateSettingMenuItem(tb, !childDisplay)
            updateEditMenuItem(tb, childDisplay)
        }
        getBaseActivity()?.let { activity ->
            activity.setSupportActionBar(toolbar10)
            activity.supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(!childDisplay)
                setHomeAsUpIndicator(couiappcompat.R.drawable.coui_back_arrow)
            }
        }
        // The status bar height is applied as top padding only outside select mode. The other
        // padding sides are kept as they are.
        if (operateCallback == null || !operateCallback!!.isSelectMode()) {
            coordinatorLayout?.let { layout ->
                layout.setPadding(
                    layout.paddingLeft,
                    com.coui.appcompat.panel.COUIPanelMultiWindowUtils.getStatusBarHeight(MyApplication.getAppContext()),
                    layout.paddingRight,
                    layout.paddingBottom
                )
            }
        }
    }

    private fun updateScanModeMenuItem(item: MenuItem, title: String, withAnimation: Boolean, resId: Int) {
        // When the activity state is 2, edit mode is off and childDisplay is true, the item shows
        // text with no icon. Otherwise it shows the icon with no title.
        if (getBaseActivity()?.state?.value == 2 && !editMode && childDisplay) {
            item.icon = null
            item.setTitle(title)
            item.setShowAsAction(0)
        } else {
            item.setTitle(null)
            if (withAnimation) {
                item.setIcon(resId)
            } else {
                AnimationHelper.animateIconChange(item, resId, getBaseActivity())
            }
            item.setShowAsAction(10)
        }
    }

    /**
     * Works on any Menu, so it can be used for both the inflated options menu and the toolbar
     * menu. The setting item is hidden while childDisplay is true.
     */
    fun updateSettingMenu(menu: Menu) {
        menu.findItem(R.id.action_setting)?.let { item -> item.setVisible(!childDisplay) }
    }

    private fun updateSettingMenuItem(tb: COUIToolbar, visible: Boolean) {
        tb.menu.findItem(R.id.action_setting)?.let { item -> item.setVisible(visible) }
    }

    /**
     * The edit item gets its icon and action-bar placement only when the activity state is 1, edit
     * mode is off and visible is true. Otherwise its icon is removed.
     */
    private fun updateEditMenuItem(tb: COUIToolbar, visible: Boolean) {
        tb.menu.findItem(R.id.actionbar_edit)?.apply {
            if (getBaseActivity()?.state?.value == 1 && !editMode && visible) {
                setIcon(DrawableResIds.color_tool_menu_ic_edit)
                setShowAsAction(10)
            } else {
                setIcon(null)
                setShowAsAction(0)
            }
        }
    }

    /**
     * Disables paging and the tab strip. onScanFinished checks the disabled tab strip to avoid
     * inflating the edit menu again.
     */
    private fun enterEditModeUi() {
        disableViewPagerInput()
        tabLayout?.setEnabled(false)
        viewPagerWrapper?.setEditMode(true)
    }

    /**
     * Undoes enterEditModeUi by turning paging, the tab strip and the wrapper's normal mode back
     * on.
     */
    private fun enterNormalUi() {
        viewPager?.setUserInputEnabled(true)
        tabLayout?.setEnabled(true)
        viewPagerWrapper?.setEditMode(false)
    }

    /**
     * Runs in onAttach, before initView and initData, so uri, sql, title, sort values and
     * childDisplay are ready for createTabFragment and initToolbar.
     */
    private fun readArguments() {
        arguments?.let {
            uri = Uri.parse(it.getString("URI"))
            sql = it.getString("SQL")
            title = IntentUtils.getTitle(MyApplication.getAppContext(), it)
            childDisplay = it.getBoolean("childdisplay", false)
            loadData = it.getBoolean("loaddata", false)
            tempSortType = it.getInt("TEMP_SORT_TYPE", -1)
            tempSortDesc = it.getInt("TEMP_SORT_DESC", -1)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        readArguments()
    }

    /**
     * Forwards the config change only to tabs that are added. The first fold or orientation event
     * re-selects the current page without animation and skips the rest of the list.
     */
    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        super.onUIConfigChanged(configList)
        fragments.forEach {
            if (it.isAdded) {
                it.onUIConfigChanged(configList)
            }
        }
        configList.forEach {
            if (it is ScreenFoldConfig || it is OrientationEvent) {
                viewPager?.setCurrentItem(currentTabIndex, false)
                return
            }
        }
    }

    /**
     * Empties the shared page list that the adapter reads from.
     */
    override fun onDestroy() {
        super.onDestroy()
        fragments.clear()
    }

    fun dismissEditMode() {
        operateCallback?.refresh()
    }

    /**
     * Closing dialogs reloads the current tab.
     */
    override fun dismissDialogs() {
        getCurrentFragment()?.onResumeLoadData()
    }

    override fun getTitle(): String = ""

    override fun getFileAdapter(): FileActionCallback? = FilePreviewView.FilePreviewViewHelper.getDefaultFileAdapter(this)

    /**
     * Replaces the toolbar used for all menu updates. initView keeps this one in select mode.
     */
    override fun setupToolbar(toolbar: COUIToolbar?) {
        toolbar10 = toolbar
    }

    /**
     * Applies the visibility to every tab that is currently in the page list.
     */
    override fun setPermissionEmptyVisible(visible: Int) {
        fragments.forEach { it.setPermissionEmptyVisible(visible) }
    }
}
