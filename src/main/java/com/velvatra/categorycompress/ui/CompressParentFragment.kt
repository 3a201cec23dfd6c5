/*
 * Hosts a tabbed pager of archive lists, one CategoryCompressFragment per filter in tabTitles, and
 * forwards most host, toolbar, selection and drag callbacks to the child of the selected tab.
 * onAttach reads the launch arguments. initData reuses or creates the children, attaches the pager
 * adapter, builds the toolbar menu, then creates the view model and starts the observers; every
 * setup step is null-guarded, so it quietly does nothing if initView has not found the views.
 * tabPosition is the shared index that picks the current child. childDisplay, editMode and
 * categoryCount decide which toolbar items show and how.
 */
package com.velvatra.categorycompress.ui

import android.content.Context
import android.os.Bundle
import android.view.DragEvent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.menu.ActionMenuItem
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import app.activity.ActivityCallbacks
import app.callback.BackPressHandler
import app.callback.RecyclerViewHost
import app.callback.ScanStateListener
import com.coui.appcompat.tablayout.COUITabLayout
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.categorycompress.R
import com.velvatra.common.MyApplication
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.filepreview.FilePreviewCallbacks
import com.velvatra.common.filepreview.FilePreviewView
import com.velvatra.common.fileutils.FileUtils2
import com.velvatra.common.sort.SortEntryView
import com.velvatra.common.utils.AnimationHelper
import com.velvatra.common.utils.DragScrollHelper
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.ToolbarUtils
import com.velvatra.common.view.ViewPagerWrapperForPC
import com.velvatra.common.view.viewpager.RTLViewPager
import com.google.android.material.appbar.COUIDividerAppBarLayout
import app.filelist2.FileActionCallback
import app.filelist.BaseFragmentPagerAdapter
import app.filelist.BaseVMFragment
import com.google.android.material.tabs.TabLayout
import navigationview.NavigationViewListener
import app.filelist.FileItem2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import navigation.NavigationInterface
import app.screen.fold.ConfigEvent
import app.screen.fold.OrientationEvent
import app.screen.fold.ScreenFoldConfig
import java.util.Locale

class CompressParentFragment : BaseVMFragment<ArchivesSwitchViewModel>(),
    BackPressHandler,
    NavigationViewListener.ItemSelectedListener,
    TabLayout.OnTabSelectedListener,
    ScanStateListener,
    FilePreviewView,
    RecyclerViewHost {
    /**
     * Taken from the layout in initView only outside select mode; otherwise it holds whatever
     * setupToolbar supplied, possibly null.
     */
    private var actionToolbar: COUIToolbar? = null
    private var contentContainer: ViewGroup? = null
    private var tabLayout: COUITabLayout? = null
    private var viewPager: RTLViewPager? = null
    private var viewPagerWrapper: ViewPagerWrapperForPC? = null
    private var sortEntryView: SortEntryView? = null
    /**
     * Index into both fragments and tabTitles. It is changed only by onTabSelected and starts at 0
     * to match the pager's initial currentItem.
     */
    private var tabPosition = 0
    /**
     * When true, the setting item is hidden and the up arrow is dropped; setMenuVisible writes it
     * back into arguments so a later readArguments keeps the value.
     */
    private var childDisplay = false
    /**
     * Forwarded only to the first tab's child; the other tabs load when selected, through
     * loadCurrentData.
     */
    private var loadData = false
    /**
     * The edit item is visible only when this is above zero; it defaults to 0 when the argument is
     * absent.
     */
    private var categoryCount: Long = 0

    /**
     * Each entry is handed to a child as TAB_POSITION, and the array size fixes the page count and
     * offscreen limit. Its order must match the names reported in onTabSelected and the title
     * array, which is read one index lower.
     */
    private val tabTitles = arrayOf("all", ".zip", ".rar", ".7z", ".jar")

    // 预缓存 Fragment 列表
    private val fragments = ArrayList<Fragment>()

    /**
     * -1 means no temporary sort was passed; the value is copied unchanged into every newly
     * created child's arguments, as is tempSortDesc.
     */
    private var tempSortType: Int = -1

    private var tempSortDesc: Int = -1

    /**
     * Set through setPreviewCallbacks; methods that delegate to it return false when it is still
     * null.
     */
    private var operate: FilePreviewCallbacks? = null

    /**
     * Written by onDisplayStateChanged and read by applyMenuItem and updateEditItem to keep icons
     * off the bar while editing.
     */
    private var editMode: Boolean = false

    /**
     * Created lazily on the first drag event.
     */
    private var dragScroller: DragScrollHelper? = null
    /**
     * Raised by onRefreshingChanged and cleared by consumeRefreshing after a single use.
     */
    private var refreshing = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Reading here, before the view is built, makes childDisplay, loadData and the sort values
        // ready when initData creates the children.
        readArguments()
    }

    private fun readArguments() {
        val args = arguments ?: return
        childDisplay = args.getBoolean("childdisplay", false)
        loadData = args.getBoolean("loaddata", false)
        categoryCount = args.getLong("p_category_count", 0)
        tempSortType = args.getInt("TEMP_SORT_TYPE", -1)
        tempSortDesc = args.getInt("TEMP_SORT_DESC", -1)
    }

    override fun setPreviewCallbacks(operate: FilePreviewCallbacks) {
        this.operate = operate
    }

    override fun initData() {
        // Cancels any drag-driven auto scroll before jumping the current list back to its first
        // item.
        dragScroller?.stopDragScroll()
        getCurrentFragment()?.getRecyclerView()?.scrollToTop()
    }

    override fun initData(savedInstanceState: Bundle?) {
        // After recreation the child manager still holds the old pages, so initFragment reuses
        // them instead of stacking new instances.
        val childFragments = childFragmentManager.fragments
        tabTitles.forEachIndexed { index, _ ->
            initFragment(index, childFragments)
        }

        // Order matters: the adapter reads the fragments list, and initToolbar links the tab
        // layout to the pager, which needs the adapter already set.
        initViewPager()

        initToolbar()

        // Assigned before the observers below, because observeScanMode reads it to subscribe.
        scanViewModel =
            ViewModelProvider(this)[ArchivesSwitchViewModel::class.java]

        observeScanMode()
        observeSideNavigation()
    }

    private fun initToolbar() {
        actionToolbar?.apply {
            // Clearing first keeps repeated calls from adding the menu items twice.
            menu.clear()
            setIsTitleCenterStyle(false)
            title = getString(com.velvatra.common.R.string.string_compress)
            inflateMenu(R.menu.category_compress_menu)
            updateSettingItem(this, !childDisplay)
            updateEditItem(this, childDisplay)
            // This decides the visibility of the edit item, while updateEditItem only sets its
            // icon and show-as-action mode.
            actionToolbar?.menu?.findItem(R.id.actionbar_edit)?.isVisible = categoryCount > 0L
        }
        getBaseActivity()?.apply {
            setSupportActionBar(actionToolbar)
            supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(!childDisplay)
                setHomeAsUpIndicator(couiappcompat.R.drawable.coui_back_arrow)
            }
        }
        // The status bar top padding is applied only outside select mode, the same condition under
        // which initView takes the toolbar from the layout.
        if (operate?.isSelectMode() != true) {
            contentContainer?.apply {
                val statusBarHeight: Int = com.coui.appcompat.panel.COUIPanelMultiWindowUtils.getStatusBarHeight(MyApplication.getAppContext())
                setPadding(paddingLeft, statusBarHeight, paddingRight, paddingBottom)
            }
        }

        tabLayout?.let { tab ->
            viewPager?.let { pager ->
                tab.setupWithViewPager(pager, false)
                // Registering this fragment as the listener lets onTabSelected move tabPosition
                // and load the chosen tab.
                tab.addOnTabSelectedListener(this)
                tab.setUpdateindicatorposition(true)
            }
        }
    }

    private fun initViewPager() {
        viewPager?.apply {
            // A limit equal to the tab count keeps every page alive, so calls that loop over all
            // children reach live fragments.
            offscreenPageLimit = tabTitles.size
            adapter = TabPagerAdapter()
            currentItem = 0
            overScrollMode = View.OVER_SCROLL_NEVER
        }
    }

    /**
     * Serves pages from the prebuilt fragments list and never creates fragments itself.
     */
    private inner class TabPagerAdapter : BaseFragmentPagerAdapter(this@CompressParentFragment) {

        override fun getPageTitle(position: Int): CharSequence {
            val resources = MyApplication.getAppContext().resources

            // Position 0 uses the total label; any other position reads the type array at position
            // - 1, so position 2 shows element 1 uppercased. Locale.ROOT keeps the casing
            // independent of the device language.
            val titleType = if (position == 0) {
                resources.getString(com.velvatra.common.R.string.total)
            } else {
                resources.getStringArray(com.velvatra.common.R.array.category_compress_type)[position - 1]
                    .uppercase(Locale.ROOT)
            }
            return titleType
        }

        override fun getItemPosition(`object`: Any): Int {
            // Reports a child's position as its index in the fragments list.
            return if (`object` is CategoryCompressFragment) {
                (fragments as MutableList<CategoryCompressFragment>)
                    .indexOf(`object` as CategoryCompressFragment)
            } else {
                super.getItemPosition(`object`)
            }
        }

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return tabTitles.size
        }
    }

    fun getCategoryViewModel(): ArchivesSwitchViewModel? {
        return scanViewModel
    }

    fun getFragmentAt(position: Int): CategoryCompressFragment? {
        // Returns null when position is at or beyond the list size, for example before initData
        // has filled the list.
        return if (position < fragments.size) fragments[position] as CategoryCompressFragment
        else null
    }

    private var scanViewModel: ArchivesSwitchViewModel? = null

    fun sortEntry(): SortEntryView? = sortEntryView

    /**
     * If the child manager already holds fragments, the one at the same index is reused with its
     * saved arguments; otherwise a new child is built from this fragment's launch values. Only
     * CategoryCompressFragment instances get the toolbar and listener and are added to the list.
     */
    private fun initFragment(index: Int, childFragments: MutableList<Fragment>) {
        var fragment = if (childFragments.isEmpty()) null else childFragments[index]
        if (fragment == null) {
            // 创建新 Fragment
            fragment = CategoryCompressFragment()
            val args = Bundle().apply {
                putString("TAB_POSITION", tabTitles[index])
                //首次加载由主动触发
                if (index == 0) {
                    putBoolean("loaddata", loadData)
                }
                putInt("TEMP_SORT_TYPE", tempSortType)
                putInt("TEMP_SORT_DESC", tempSortDesc)
            }
            fragment.arguments = args
        }
        if (fragment is CategoryCompressFragment) {
            // Children get actionToolbar as it is now, so initView must have set it before
            // initData runs for them to receive one.
            fragment.attachToolbar(actionToolbar)
            fragment.setTabListener(this)
            fragments.add(fragment)
        }
    }

    override fun createActionModeCallback(
        recentOperateBridge: FileActionCallback.SelectionProvider
    ): FileActionCallback.FileOperationListener? {
        return getCurrentFragment()?.getFileOperateController()?.getCurrentListener()
    }

    /**
     * When the activity state value is 2, edit mode is off and childDisplay is true, the item
     * becomes a text-only overflow entry. Otherwise it is an icon with no title, pinned to the
     * bar.
     */
    private fun applyMenuItem(item: MenuItem, title: String, animate: Boolean, iconRes: Int) {
        val state = getBaseActivity()?.state
        val sideNavStatus = state?.value as? Int
        if (sideNavStatus == 2 && !editMode && childDisplay) {
            item.icon = null
            item.title = title
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        } else {
            item.title = null
            if (animate) {
                item.setIcon(iconRes)
            } else {
                AnimationHelper.animateIconChange(item, iconRes, getBaseActivity())
            }
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
        }
    }

    private fun updateEditItem(toolbar: COUIToolbar, isAdded: Boolean) {
        // The edit icon is pinned to the bar only when the activity state value is 1, edit mode is
        // off and isAdded is true; callers pass childDisplay as isAdded. Any other combination
        // clears the icon and moves the item to the overflow.
        toolbar.menu.findItem(R.id.actionbar_edit)?.let { editItem ->
            val sideNavStatus =
                getBaseActivity()?.state?.value as? Int
            if (sideNavStatus == 1 && !editMode && isAdded) {
                editItem.setIcon(com.velvatra.common.R.drawable.color_tool_menu_ic_edit)
                editItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
            } else {
                editItem.icon = null
                editItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            }
        }

    }

    private fun updateSettingItem(toolbar: COUIToolbar, isAdded: Boolean) {
        toolbar.menu.findItem(R.id.action_setting)?.apply {
            // Callers pass !childDisplay, so the setting item shows only outside child display.
            isVisible = isAdded
        }
    }

    override fun setMenuVisible(isVisible: Boolean) {
        childDisplay = isVisible
        // Storing the flag in arguments means a later readArguments, for example on re-attach,
        // restores the same menu state.
        arguments?.putBoolean("childdisplay", isVisible)
        actionToolbar?.apply {
            updateSettingItem(this, !childDisplay)
            updateEditItem(this, childDisplay)

            refreshScanModeItemIcon(true)
        }
        getBaseActivity()?.apply {
            supportActionBar?.apply {
                val isSelectMode = getCurrentFragment()?.isListSelectMode() == true
                // A list in select mode always gets the cancel indicator; otherwise the up arrow
                // shows only outside child display, and the indicator is left as it was.
                if (isSelectMode) {
                    // 选择模式下始终显示返回按钮（关闭按钮）
                    setDisplayHomeAsUpEnabled(true)
                    setHomeAsUpIndicator(couiappcompat.R.drawable.coui_menu_ic_cancel)
                } else {
                    setDisplayHomeAsUpEnabled(!childDisplay)
                }
            }
        }
    }

    private fun observeScanMode() {
        scanViewModel?.getScanModeState()?.observe(this) {
            // Each scan mode change refreshes the icon inside delay; when a refresh was pending,
            // consumeRefreshing clears it and the refresh gets false.
            delay {
                refreshScanModeItemIcon(!consumeRefreshing())
            }
        }
    }

    private fun observeSideNavigation() {
        getBaseActivity()?.state?.observe(this) { status ->
            LogUtils.debug("CompressParentFragment", "sideNavigationStatus observe: $status")
            // Uses the base toolbar field, which initView points at actionToolbar.
            toolbar?.apply {
                refreshScanModeItemIcon(true)
                updateEditItem(this, childDisplay)
            }
        }
    }

    override fun refreshScanModeItemIcon(animate: Boolean) {
        LogUtils.debug("CompressParentFragment", "refreshScanModeItemIcon withAnimation=$animate")
        // Returns early when the current menu has no scan-mode item, for example after the
        // edit-mode menu was inflated.
        val scanModeItem = actionToolbar?.menu?.findItem(R.id.actionbar_scan_mode) ?: return
        val resources = com.velvatra.common.MyApplication.getAppContext().resources
        val drawInt: Int
        val desc: String
        // A state value of exactly 1 selects the grid icon with the palace_view description; any
        // other value, null included, selects the list icon.
        if (scanViewModel?.getScanModeState()?.value == 1) {
            desc = resources.getString(com.velvatra.common.R.string.palace_view)
            drawInt = com.velvatra.common.R.drawable.color_tool_menu_ic_mode_grid

        } else {
            desc = resources.getString(com.velvatra.common.R.string.list_view)
            drawInt = com.velvatra.common.R.drawable.color_tool_menu_ic_mode_list
        }
        scanModeItem.contentDescription = desc
        applyMenuItem(scanModeItem, desc, animate, drawInt)
    }

    fun handleItemClick(item: FileItem2?, adapter: MutableLiveData<FileItem2>?): Boolean {
        // Returns false when no preview callbacks have been set.
        return operate?.handleItemClick(item, adapter) ?: false
    }

    override fun getSelectedCount(): Int {
        return (scanViewModel?.getScanModeState()?.value ?: 1)
    }

    override fun initViews() {
        getCurrentFragment()?.exitListSelectMode()
    }

    override fun onScanFinished(selectMode: Boolean, size: Int, count: Int, selectItems: ArrayList<*>) {
        actionToolbar?.let {
            // Only when the list is in select mode is the normal menu swapped for the edit-mode
            // menu with a centred title.
            if (selectMode && tabLayout?.isInEditMode != true) {
                it.menu.clear()
                it.setIsTitleCenterStyle(true)
                it.inflateMenu(com.velvatra.common.R.menu.menu_edit_mode)
            }
            // Swiping, tab taps and the wrapper are locked for selection; onDisplayStateChanged
            // unlocks them through enableInteraction.
            disableInteraction()
            // size == count tells the title that everything is selected, for example 3 of 3.
            ToolbarUtils.updateEditModeTitle(it, count, size == count)
            (getBaseActivity() as? NavigationInterface)?.setNavigateItemAble(
                count > 0 && !DragUtils.isDragStarted(),
                FileUtils2.containsCompressedFile(selectItems.filterIsInstance<FileItem2>())
            )
            getBaseActivity()?.let { activity ->
                ToolbarUtils.refreshToolbar(toolbar, activity)
            }
        }
        getBaseActivity()?.apply {
            // The up button is hidden while the selection title is showing.
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
        }
    }

    override fun onMenuItemSelected(item: MenuItem): Boolean {
        return onOptionsItemSelected(item)
    }

    override fun getLayoutResId(): Int {
        return R.layout.compress_parent_fragment
    }

    override fun getViewModel(): ViewModel? {
        return null
    }

    override fun initView(view: View) {

        if (operate?.isSelectMode() != true) {
            // In select mode no toolbar is looked up here, so actionToolbar keeps the value
            // setupToolbar gave it.
            actionToolbar = view.findViewById<COUIToolbar?>(com.velvatra.common.R.id.toolbar)
        }
        // Mirrors actionToolbar into the base class field used by observeSideNavigation,
        // onScanFinished and onDisplayStateChanged.
        toolbar = actionToolbar
        appBarLayout =
            view.findViewById<COUIDividerAppBarLayout?>(com.velvatra.common.R.id.appbar_layout)
        tabLayout = view.findViewById<COUITabLayout?>(com.velvatra.common.R.id.tab_layout)
        viewPager = view.findViewById(R.id.viewPager)
        viewPagerWrapper = view.findViewById<ViewPagerWrapperForPC>(R.id.view_pager_wrapper)
        contentContainer = view.findViewById<ViewGroup>(R.id.coordinator_layout)
        // 初始化SortEntryView点击监听器
        sortEntryView = view.findViewById(com.velvatra.common.R.id.sort_entry_view)
        // A tap on the sort entry is wrapped in a synthetic navigation_sort menu item and sent
        // through onOptionsItemSelected to the current child.
        sortEntryView?.setClickSortListener { source ->
            onOptionsItemSelected(ActionMenuItem(view.context, 0, R.id.navigation_sort, 0, 0, ""))
        }
        // The wrapper's loading state is passed to ActivityCallbacks from Injector; nothing
        // happens without an activity or an injected callback.
        viewPagerWrapper?.setNotifyMainViewPager { loading ->
            //通知外部viewpager
            getBaseActivity()?.let {
                val activityCallbacks = Injector.injectFactory<ActivityCallbacks>()
                activityCallbacks?.setLoading(it, loading)
            }
        }
    }

    override fun getFragment(): Fragment {
        return this
    }

    override fun getRecyclerView(): androidx.recyclerview.widget.RecyclerView? {
        return getCurrentFragment()?.getRecyclerView()
    }

    /**
     * Maps the drag-selected beans to the item views currently bound in the list. Beans not found
     * in the list, or whose view holder is off screen, are skipped; for example, selected
     * positions 2 and 40 with only rows 0 to 10 bound yield one view. Null is returned only when
     * there is no current child or list.
     */
    override fun getFileList(): ArrayList<View?>? {
        val selectItems = DragUtils.getFileBeans()
        val list = ArrayList<View?>()
        getCurrentFragment()?.getCurrentList()?.apply {
            val size = size
            selectItems?.forEach {
                val indexOf = indexOf(it)
                if (indexOf >= 0 && indexOf < size) {
                    getRecyclerView()?.findViewHolderForAdapterPosition(indexOf)?.itemView?.let { view ->
                        list.add(view)
                    }
                }
            }
        } ?: return null
        return list
    }

    override fun isEmpty2(): Boolean {
        return getCurrentFragment()?.isListSelectMode() ?: false
    }

    override fun navigateTo(currentPath: String) {
    }

    override fun handleDrag(event: DragEvent): Boolean {
        // The helper is bound to the RecyclerView of the tab current at the first drag and is kept
        // afterwards.
        if (dragScroller == null) {
            dragScroller = DragScrollHelper(getRecyclerView())
        }
        dragScroller?.handleDragScroll(event)
        // Reports whether the last drag event changed the scroll offset.
        return dragScroller?.hasOffsetChanged() ?: false
    }

    override fun isSelectionMode(): Boolean {
        return getCurrentFragment()?.hasShownEmpty() ?: false
    }

    override fun dismissDialogs() {
        if (scanViewModel == null) return
        getCurrentFragment()?.onResumeLoadData()
    }

    override fun setupToolbar(toolbar: COUIToolbar?) {
        this.actionToolbar = toolbar
    }

    override fun showLoading() {
        getCurrentFragment()?.showLoading()
    }

    override fun hideLoading() {
        getCurrentFragment()?.getRecyclerView()?.stopScroll()
    }

    override fun getFileAdapter(): FileActionCallback? = FilePreviewView.FilePreviewViewHelper.getDefaultFileAdapter(this)

    override fun getTitle(): String {
        return ""
    }

    override fun refreshView() {
    }

    override fun startObserve() {
    }

    fun disableUserInput() {
        viewPager?.isUserInputEnabled = false
    }

    private fun disableInteraction() {
        // Locks paging and tab taps and puts the wrapper in edit mode; enableInteraction below
        // reverses all three steps.
        viewPager?.isUserInputEnabled = false
        tabLayout?.isEnabled = false
        viewPagerWrapper?.setEditMode(true)
    }

    private fun enableInteraction() {
        viewPager?.isUserInputEnabled = true
        tabLayout?.isEnabled = true
        viewPagerWrapper?.setEditMode(false)
    }

    override fun onFilesChanged(finalDeleteCount: Int, deletedFiles: List<*>?) {
        getCurrentFragment()?.onOperationFinished(finalDeleteCount, deletedFiles)
    }

    /**
     * Always follows tabPosition, so it changes as soon as onTabSelected updates the index.
     */
    fun getCurrentFragment(): CategoryCompressFragment? = getFragmentAt(tabPosition)

    fun currentTabKey(): String {
        // Falls back to "all" when the position is beyond the tab list.
        return if (tabPosition < tabTitles.size) tabTitles[tabPosition] else "all"
    }

    fun appBar(): COUIDividerAppBarLayout? = appBarLayout as? COUIDividerAppBarLayout

    fun isEditing(): Boolean {
        return operate?.isEditing() ?: false
    }

    fun refresh() {
        operate?.refresh()
    }

    fun onFilesSelected(fileList: MutableList<FileItem2?>?): Boolean {
        //控制编辑模式显示
        getCurrentFragment()?.getFileOperateController()?.apply {
            setEditMode(this@CompressParentFragment.isEditing())
        }
        return operate?.onFilesSelected(fileList?.filterNotNull()) ?: false
    }

    override fun restoreState(args: Bundle?) {
        // Replaces the arguments that readArguments picks up on the next attach.
        this.setArguments(args)
    }

    override fun onRefreshingChanged(refreshing: Boolean) {
        this.refreshing = refreshing
    }

    private fun consumeRefreshing(): Boolean {
        // Returns the pending flag and resets it, so one refresh affects only one icon update.
        return refreshing.also { refreshing = false }
    }

    override fun onReturn() {
        // Runs on the main thread in the activity's lifecycle scope and recomputes navigation
        // enablement from the current child's selection; a null list counts as size 0.
        activity?.lifecycle?.coroutineScope?.launch(Dispatchers.Main) {
            val list = getCurrentFragment()?.getSelectedFiles()
            val selectedSize = list?.size ?: 0
            (getBaseActivity() as? NavigationInterface)?.setNavigateItemAble(
                selectedSize > 0 && !DragUtils.isDragStarted(),
                FileUtils2.containsCompressedFile(list)
            )
        }
    }

    override fun onResumeLoadData() {
        getCurrentFragment()?.onResumeLoadData()
        val args = arguments ?: return
        // reset_toolbar is a one-shot request: the toolbar is reinstalled as the action bar with
        // the back arrow, then the flag is cleared so it happens once per request.
        if (args.getBoolean("reset_toolbar", false)) {
            getBaseActivity()?.apply {
                // 恢复标准 toolbar
                setSupportActionBar(actionToolbar)
                getBaseActivity()?.supportActionBar?.apply {
                    setDisplayHomeAsUpEnabled(!childDisplay)
                    setHomeAsUpIndicator(couiappcompat.R.drawable.coui_back_arrow)
                }
            }
            args.putBoolean("reset_toolbar", false)
        }
    }

    override fun onDisplayStateChanged(visible: Boolean, isEditing: Boolean) {
        // Stored before the isAdded check, so later menu updates use the new state even if this
        // call returns early.
        editMode = isEditing
        if (!isAdded) return
        enableInteraction()
        actionToolbar?.apply {
            if (visible) {
                // 在显示父Fragment时，确保Toolbar设置正确
                menu.clear()
                setIsTitleCenterStyle(false)
                title = getString(com.velvatra.common.R.string.string_compress)
                inflateMenu(R.menu.category_compress_menu)
            }
            // 更新编辑菜单项的可见性
            val editItem = menu.findItem(R.id.actionbar_edit)
            // Visibility is set here, and updateEditItem afterwards changes only the icon and
            // placement.
            editItem?.setVisible(!isEditing)
            // 更新设置菜单项的可见性
            updateSettingItem(this, !childDisplay)

            // 更新Edit菜单项图标
            updateEditItem(this, childDisplay)

            // 让operate更新菜单
            operate?.updateMenu(menu)
            // The preview callbacks adjust the menu last, after this fragment's own changes, and
            // the toolbar is then refreshed for the activity.
            getBaseActivity()?.let { activity ->
                ToolbarUtils.refreshToolbar(toolbar, activity)
            }
        }
        getBaseActivity()?.apply {
            supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(!childDisplay)
                setHomeAsUpIndicator(couiappcompat.R.drawable.coui_back_arrow)
            }
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        return getCurrentFragment()?.onNavigationItemSelected(item) ?: false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Menu actions go to the current child; the superclass handles them only when no child is
        // available.
        getCurrentFragment()?.let {
            return it.onMenuItemSelected(item)
        } ?: return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Picks the edit-mode or normal menu from the current child's select mode, then applies
        // the same item rules as initToolbar.
        if (getCurrentFragment()?.isListSelectMode() == true) {
            inflater.inflate(com.velvatra.common.R.menu.menu_edit_mode, menu)
        } else {
            inflater.inflate(R.menu.category_compress_menu, menu)
        }
        actionToolbar?.apply {
            refreshScanModeItemIcon(true)
            updateSettingItem(this, !childDisplay)
            updateEditItem(this, childDisplay)
            menu.findItem(R.id.actionbar_edit)?.isVisible = categoryCount > 0L
        }
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        tab?.let {
            // tabPosition is updated before loading, so loadCurrentData reaches the newly selected
            // child.
            tabPosition = tab.position
            loadCurrentData()
            OptimizeStatisticsUtil.reportPageTab("compress",
                when (tabPosition) {
                    0 -> {
                        "all"
                    }

                    1 -> {
                        "zip"
                    }

                    2 -> {
                        "rar"
                    }

                    3 -> {
                        "7z"
                    }

                    4 -> {
                        "jar"
                    }

                    else -> {
                        ""
                    }
                })
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
        LogUtils.info("CompressParentFragment", "onTabUnselected")
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
        LogUtils.info("CompressParentFragment", "onTabReselected")
    }

    fun loadCurrentData() {
        // Nothing loads until initData has created the view model.
        if (scanViewModel == null) return
        getCurrentFragment()?.onResumeLoadData()
    }

    override fun setPermissionEmptyVisible(visible: Int) {
        // Applied to every child, not just the visible one, so pages kept alive offscreen show the
        // same permission state.
        fragments.forEach {
            (it as CategoryCompressFragment).setPermissionEmptyVisible(visible)
        }
    }

    override fun setEditable(editable: Boolean): Boolean {
        return getCurrentFragment()?.showNavigationDrawer(editable) ?: false
    }

    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        super.onUIConfigChanged(configList)
        fragments.forEach {
            (it as CategoryCompressFragment).onUIConfigChanged(configList)
        }
        // After a fold or orientation change, the pager jumps back to tabPosition without
        // animation to keep the selected tab.
        if (configList.any { it is ScreenFoldConfig || it is OrientationEvent }) {
            viewPager?.setCurrentItem(tabPosition, false)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the children and unlinks the tab layout from the pager before releasing both view
        // references.
        fragments.clear()
        tabLayout?.setupWithViewPager(null, false)
        tabLayout = null
        viewPager = null
    }

    override fun getDropTagId(): Int {
        return 32
    }

    override fun pressBack(): Boolean {
        // Returns false when there is no current child or it does not handle back presses.
        return (getCurrentFragment() as? BackPressHandler)?.pressBack() ?: false
    }

    companion object {

    }
}
