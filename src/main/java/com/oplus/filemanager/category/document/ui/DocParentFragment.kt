/*
 * Hosts a tabbed document browser with one page for all documents plus one page per configured
 * format, each backed by a DocumentFragment in a ViewPager. Arguments are read in onAttach.
 * initData then builds the tab titles, creates or reuses the child fragments in tab order, wires
 * the pager, toolbar and tab layout, and starts observing the scan mode and side navigation state.
 * Most callbacks from the host activity (back, menu, navigation, file changes, loading) are
 * forwarded to the fragment of the selected tab, which currentTabIndex tracks. Toolbar menu state
 * is recomputed from isChildDisplay, isEditMode, categoryCount and the activity's state value
 * whenever any of them changes, and edit mode locks paging, tabs and the create-file button.
 */
package com.oplus.filemanager.category.document.ui

import com.google.android.material.tabs.TabLayout
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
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
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import com.coui.appcompat.tablayout.COUITabLayout
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.DrawableResIds
import com.velvatra.common.MenuResIds
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.filepreview.FilePreviewCallbacks
import com.velvatra.common.filepreview.FilePreviewView
import com.velvatra.common.fileutils.FileUtils2
import com.velvatra.common.sort.SortEntryView
import com.velvatra.common.utils.AdUtils
import com.velvatra.common.utils.AnimationHelper
import com.velvatra.common.utils.DragScrollHelper
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.InjectorUtils
import com.velvatra.common.utils.KtAppUtils
import com.velvatra.common.utils.ModelUtils
import com.velvatra.common.utils.OpenAnyManager
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.ToolbarUtils
import com.velvatra.common.view.FeedbackFloatingButton
import com.velvatra.common.view.ViewPagerWrapperForPC
import com.velvatra.common.view.viewpager.RTLViewPager
import com.google.android.material.appbar.COUIDividerAppBarLayout
import com.oplus.filemanager.category.document.R
import app.activity.ActivityCallbacks
import app.callback.BackPressHandler
import app.callback.RecyclerViewHost
import app.callback.ScanStateListener
import app.filelist.BaseFragmentPagerAdapter
import app.filelist.BaseVMFragment
import app.filelist.FileItem2
import app.filelist2.FileActionCallback
import app.screen.fold.ConfigEvent
import app.screen.fold.OrientationEvent
import app.screen.fold.ScreenFoldConfig
import advert.AdSwitch
import filemanager.card.AlbumSetAd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import navigationview.NavigationViewListener
import org.apache.commons.io.FilenameUtils
import navigation.NavigationInterface
import java.util.Locale

/**
 * Implements several host interfaces so the activity can treat the whole tab set as one file list.
 * Most implementations delegate to currentFragment, so they act on whichever tab is selected at
 * call time.
 */
class DocParentFragment : BaseVMFragment<DocumentSwitchViewModel>(), BackPressHandler,
    NavigationViewListener.ItemSelectedListener, TabLayout.OnTabSelectedListener, ScanStateListener,
    FilePreviewView, RecyclerViewHost {

    @JvmField
    var pagerWrapper: ViewPagerWrapperForPC? = null

    @JvmField
    var tabLayout: COUITabLayout? = null
    @JvmField
    var sortEntryView: SortEntryView? = null
    /**
     * Read from arguments and passed to every newly created child fragment under
     * EXTRA_LAST_OPEN_TIME.
     */
    var lastOpenTimeOrder: Boolean = false
    private var createFileFab: FeedbackFloatingButton? = null
    /**
     * Result of the last tryShowFab check. postFabShow reads it, so leaving edit mode brings the
     * button back only when it was allowed to show.
     */
    private var fabVisible = false
    var mPreviewCallbacks: FilePreviewCallbacks? = null
    /**
     * Set by onDisplayStateChanged. While true, the edit and scan-mode items keep their icon or
     * overflow form and the sort item is disabled.
     */
    private var isEditMode = false
    /**
     * Created lazily on the first drag event and reused afterwards.
     */
    private var dragSelectionHelper: DragScrollHelper? = null
    /**
     * Set by onRefreshingChanged and consumed once by takePendingRefresh when the scan mode
     * changes.
     */
    private var mIsRefreshing = false
    var mDocAdHelper: AlbumSetAd? = null
    var docViewModel: DocumentSwitchViewModel? = null
        private set
    private var externalUri: String? = null
    private var uri: Uri? = null
    private var documentFormats: ArrayList<String>? = null
    private var mTitle: String? = null
    /**
     * Private and never reassigned here, so every child fragment created by initFragment receives
     * -1 as its sort type.
     */
    private var sortType = -1
    private var sql: String? = null
    var isChildDisplay: Boolean = false
        private set
    /**
     * Only forwarded to the first tab's fragment; the other tabs get no load flag in their bundle.
     */
    private var loadData: Boolean = false
    /**
     * The edit menu item is shown only when this count, read from arguments, is above zero.
     */
    private var categoryCount: Long = 0L
    /**
     * Updated in onTabSelected. Before any selection it stays at the first tab, the combined list.
     */
    var currentTabIndex: Int = 0
        private set

    @JvmField
    var coordinatorLayout: ViewGroup? = null

    @JvmField
    var viewPager: RTLViewPager? = null

    /**
     * Index 0 is always the combined tab, and further entries follow documentFormats order. The
     * pager adapter uses this list's size as its page count.
     */
    @JvmField
    val tabTitles: ArrayList<String> = ArrayList()

    /**
     * Holds only DocumentFragment instances in tab order, so the casts in
     * setPermissionEmptyVisible and onUIConfigChanged hold. It must stay the same length as
     * tabTitles, because the adapter reads pages from here but takes its count from tabTitles.
     */
    private val fragments: ArrayList<Fragment> = ArrayList()

    /**
     * Null until initData has filled fragments, because index 0 is not below an empty list's size.
     */
    val currentFragment: DocumentFragment?
        get() = getFragmentAt(this.currentTabIndex)

    /**
     * Each dragged bean is looked up in the current tab's selected list, and its index there is
     * used as an adapter position whose view holder supplies the item view. Beans not in the
     * selection are skipped, and so are positions whose holder is not bound, such as rows scrolled
     * off screen. Returns null when there is no current fragment or selection list, and an empty
     * list when DragUtils has no beans.
     */
    override fun getFileList(): ArrayList<View>? {
            val fileList = DragUtils.getFileBeans()
            val result = ArrayList<View>()
            val selectedFiles = this.currentFragment?.selectedList
            if (selectedFiles == null) {
                return null
            }

            val selectedSize = selectedFiles.size
            if (fileList != null) {
                for (file in fileList) {
                    val position = selectedFiles.indexOf(file)
                    if (position in 0 until selectedSize) {
                        val holder = getRecyclerView()?.findViewHolderForAdapterPosition(position)
                        val view = holder?.itemView
                        if (view != null) {
                            result.add(view)
                        }
                    }
                }
            }
            return result
    }

    override fun getDropTagId(): Int = 3

    override fun getFragment(): Fragment = this

    override fun getRecyclerView(): RecyclerView? = this.currentFragment?.fragmentRecyclerView

    override fun getTitle(): String = ""

    override fun getViewModel(): ViewModel? = null

    override fun getFileAdapter(): FileActionCallback? = FilePreviewView.FilePreviewViewHelper.getDefaultFileAdapter(this)

    fun getFragmentAt(index: Int): DocumentFragment? {
        return if (index < fragments.size) fragments[this.currentTabIndex] as DocumentFragment else null
    }

    fun getSortEntryView(): SortEntryView? = sortEntryView

    override fun getLayoutResId(): Int {
        return R.layout.document_parent_fragment
    }

    /**
     * The toolbar is looked up only outside select mode; in select mode it stays as given to
     * setupToolbar. The pager wrapper's notify callback forwards its enable flag to the activity
     * callbacks as the loading state.
     */
    override fun initView(view: View) {
        coordinatorLayout = view.findViewById(R.id.coordinator_layout)
        appBarLayout = view.findViewById(ViewIdResIds.appbar_layout)
        if (mPreviewCallbacks == null || !mPreviewCallbacks!!.isSelectMode()) {
            toolbar = view.findViewById(ViewIdResIds.toolbar)
        }
        tabLayout = view.findViewById(ViewIdResIds.tab_layout)
        viewPager = view.findViewById(R.id.viewPager)
        pagerWrapper = view.findViewById(R.id.view_pager_wrapper)
        sortEntryView = view.findViewById(ViewIdResIds.sort_entry_view)
        sortEntryView?.setClickSortListener { onSortClick(view) }
        val wrapper = pagerWrapper
        wrapper?.setNotifyMainViewPager { enable ->
            val activity = getBaseActivity()
            if (activity != null) {
                val helper = InjectorUtils.injectFactory<ActivityCallbacks>()
                helper?.setLoading(activity, enable)
            }
        }
        initFab(view)
    }

    /**
     * Sort entry taps take the same path as the toolbar sort item. A menu item with the
     * navigation_sort id is built and passed to onOptionsItemSelected, which hands it to the
     * current tab.
     */
    private fun onSortClick(view: View) {
        val sortItem = ActionMenuItem(
            view.context,
            Menu.NONE,
            R.id.navigation_sort,
            Menu.NONE,
            Menu.NONE,
            ""
        )
        onOptionsItemSelected(sortItem)
    }

    /**
     * Clicking the button starts an implicit intent limited to one external package. Any failure
     * to start it, such as no matching activity, is caught and logged so the click does not crash.
     */
    fun initFab(view: View) {
        createFileFab = view.findViewById(R.id.create_file_fab)
        createFileFab?.setFloatingButtonClickListener {
            FileManagerLog.debugWithTag(TAG, "go to create file")
            val intent = Intent()
            intent.setPackage(OPEN_DOC_PKG_NAME)
            intent.action = ACTION_CREATE_FILE
            try {
                context?.startActivity(intent)
            } catch (e: Throwable) {
                FileManagerLog.errorWithTag(TAG, "initFab e = ${e.message}")
            }
        }
        tryShowFab()
    }

    /**
     * The button appears only when all three checks pass. The outcome is stored in fabVisible so
     * the button can be re-shown after edit mode.
     */
    private fun tryShowFab() {
        val canCreate = KtAppUtils.isNonOwnerOnePlus() && ModelUtils.isTablet()
            && OpenAnyManager.hasCreateFileFunction()
        FileManagerLog.debugWithTag(
            TAG,
            "tryShowFab = mIsOnePlusDomestic: ${KtAppUtils.isNonOwnerOnePlus()}, isTablet: ${ModelUtils.isTablet()}"
        )
        if (canCreate) {
            createFileFab?.visibility = View.VISIBLE
            createFileFab?.show()
            FileManagerLog.debugWithTag(TAG, "show createFileFab")
        } else {
            FileManagerLog.debugWithTag(TAG, "hide createFileFab")
            createFileFab?.visibility = View.GONE
        }
        fabVisible = canCreate
    }

    /**
     * Must run after readArguments (called from onAttach), because buildTabs and initFragment read
     * documentFormats, uri, sql and the title. The order matters: tabs first, then one fragment
     * per tab, then the pager adapter that reads both lists, then initToolbar, which attaches the
     * tab layout to the configured pager. The ad helper is created only when all three ad checks
     * pass.
     */
    override fun initData(savedInstanceState: Bundle?) {
        buildTabs()
        val fragmentList = childFragmentManager.fragments
        for (index in tabTitles.indices) {
            initFragment(index, fragmentList)
        }
        initViewPager()
        initToolbar()
        docViewModel = ViewModelProvider(this).get(DocumentSwitchViewModel::class.java)
        observeViewModel()
        observeSideNavigation()
        if (AdSwitch.isEnabled() && AlbumSetAd.isSupportDocAd() && AdUtils.isAdAllowed(MyApplication.getAppContext())) {
            mDocAdHelper = AlbumSetAd(lifecycle)
        }
    }

    override fun refreshView() {}

    override fun startObserve() {}

    /**
     * After recreation, childFragmentManager already holds the restored children, and the one at
     * the same index is reused instead of building a new one with arguments. In both cases only a
     * DocumentFragment gets the toolbar, the tab listener and a place in fragments, so fragments
     * ends up in tab order.
     */
    private fun initFragment(index: Int, fragmentList: List<Fragment>): Fragment {
        var fragment = if (fragmentList.isEmpty()) null else fragmentList[index]
        if (fragment == null) {
            fragment = DocumentFragment()
            val bundle = Bundle()
            bundle.putInt(EXTRA_TAB_POSITION, index)
            bundle.putString(EXTRA_TAB_TITLE, tabTitles[index])
            bundle.putString(EXTRA_URI, uri.toString())
            bundle.putString(EXTRA_SQL, sql)
            bundle.putInt(EXTRA_SORT_TYPE, sortType)
            bundle.putStringArrayList(EXTRA_DOC_FORMAT, documentFormats)
            bundle.putBoolean(EXTRA_LAST_OPEN_TIME, lastOpenTimeOrder)
            // Only the first tab receives the load flag.
            if (index == 0) {
                bundle.putBoolean(EXTRA_LOAD_DATA, loadData)
            }
            fragment.arguments = bundle
        }
        if (fragment is DocumentFragment) {
            fragment.setToolbarWithTitle(toolbar, this.mTitle.orEmpty())
            fragment.setTabListener(this)
            fragments.add(fragment)
        }
        return fragment
    }

    /**
     * Rebuilds the document menu from scratch, then makes the toolbar the activity's action bar,
     * with the back arrow shown only when not in child display. Outside select mode the
     * coordinator gets a top padding equal to the status bar height. Tab layout setup comes last
     * because it needs the pager adapter already set by initViewPager.
     */
    private fun initToolbar() {
        toolbar?.let { toolbarView ->
            toolbarView.menu.clear()
            toolbarView.setIsTitleCenterStyle(false)
            toolbarView.title = this.mTitle
            toolbarView.inflateMenu(R.menu.category_doc_menu)
            setSettingItemVisible(toolbarView, !isChildDisplay)
            updateEditMenuItem(toolbarView, isChildDisplay)
            this.toolbar?.menu?.findItem(R.id.actionbar_edit)?.let {
                it.isVisible = categoryCount > 0
            }
        }
        val activity = getBaseActivity()
        if (activity != null) {
            activity.setSupportActionBar(this.toolbar)
            val actionBar = activity.supportActionBar
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(!isChildDisplay)
                actionBar.setHomeAsUpIndicator(couiappcompat.R.drawable.coui_back_arrow)
            }
        }
        if (mPreviewCallbacks == null || !mPreviewCallbacks!!.isSelectMode()) {
            coordinatorLayout?.let {
                it.setPadding(
                    it.paddingLeft,
                    com.coui.appcompat.panel.COUIPanelMultiWindowUtils.getStatusBarHeight(MyApplication.getAppContext()),
                    it.paddingRight,
                    it.paddingBottom
                )
            }
        }
        tabLayout?.let { layout ->
            val pager = viewPager
            if (pager != null) {
                layout.setupWithViewPager(pager, false)
                layout.addOnTabSelectedListener(this)
                layout.setUpdateindicatorposition(true)
            }
        }
    }

    private fun initViewPager() {
        viewPager?.let { pager ->
            pager.setOffscreenPageLimit(tabTitles.size)
            pager.setAdapter(DocPagerAdapter())
            pager.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER)
            pager.setCurrentItem(0)
        }
    }

    /**
     * Each scan mode change refreshes the toolbar item after a delay. A pending refresh recorded
     * by onRefreshingChanged is consumed here and flips the flag passed to refreshScanModeItemIcon
     * to false for that one change.
     */
    private fun observeViewModel() {
        docViewModel?.getScanMode()?.observe(this) { _ ->
            delay {
                refreshScanModeItemIcon(!takePendingRefresh())
            }
        }
    }

    /**
     * Side navigation state changes how the scan-mode and edit items are laid out. Both are
     * recomputed whenever the activity state emits and a toolbar exists.
     */
    private fun observeSideNavigation() {
        val activity = getBaseActivity()
        if (activity != null) {
            activity.state?.observe(this) { sideNavigationStatus ->
                FileManagerLog.debugWithTag(TAG, "sideNavigationStatus observe: $sideNavigationStatus")
                toolbar?.let { toolbarView ->
                    refreshScanModeItemIcon(true)
                    updateEditMenuItem(toolbarView, isChildDisplay)
                }
            }
        }
    }

    /**
     * Read-and-clear: returns the flag as it was and resets it, so each refresh affects only the
     * next scan mode change.
     */
    private fun takePendingRefresh(): Boolean {
        val pendingRefresh = mIsRefreshing
        mIsRefreshing = false
        return pendingRefresh
    }

    /**
     * The helper is bound to the recycler view current at the first drag and is not rebuilt on
     * later calls. Returns whether the drag moved the scroll offset, or false when no helper
     * exists.
     */
    override fun handleDrag(event: DragEvent): Boolean {
        if (dragSelectionHelper == null) {
            dragSelectionHelper = DragScrollHelper(recyclerView)
        }
        dragSelectionHelper?.handleDragScroll(event)
        return dragSelectionHelper?.hasOffsetChanged() ?: false
    }

    /**
     * Stops any running drag scroll before jumping the current tab's list to the top.
     */
    override fun initData() {
        dragSelectionHelper?.stopDragScroll()
        currentFragment?.getRecyclerView()?.scrollToTop()
    }

    override fun dismissDialogs() {
        currentFragment?.onResumeLoadData()
    }

    override fun pressBack(): Boolean {
        return currentFragment?.pressBack() ?: false
    }

    /**
     * Runs on the main dispatcher in the activity's lifecycle scope. Navigation items are enabled
     * only with at least one selected file and no drag in progress. The second flag tells whether
     * the selection contains a compressed file.
     */
    override fun onReturn() {
        activity?.lifecycle?.coroutineScope?.launch(Dispatchers.Main) {
            val selectedFiles = currentFragment?.selectedFiles
            val selectedSize = selectedFiles?.size ?: 0
            val activity = getBaseActivity()
            if (activity is NavigationInterface) {
                activity.setNavigateItemAble(
                    selectedSize > 0 && !DragUtils.isDragStarted(),
                    FileUtils2.containsCompressedFile(selectedFiles)
                )
            }
        }
    }

    override fun setEditable(editable: Boolean): Boolean {
        return currentFragment?.toggleSideNavigation(editable) ?: false
    }

    override fun onMenuItemSelected(item: MenuItem): Boolean {
        return onOptionsItemSelected(item)
    }

    /**
     * Falls back to the base implementation only when no tab fragment exists yet.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return currentFragment?.onMenuItemSelected(item) ?: super.onOptionsItemSelected(item)
    }

    override fun setupToolbar(toolbar: COUIToolbar?) {
        this.toolbar = toolbar
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        return currentFragment?.onNavigationItemSelected(item) ?: false
    }

    override fun navigateTo(currentPath: String) {}

    /**
     * The selection provider passed in is not used; the listener comes from the current tab's
     * operate controller.
     */
    override fun createActionModeCallback(recentOperateBridge: FileActionCallback.SelectionProvider): FileActionCallback.FileOperationListener? {
        return currentFragment?.fileOperateController?.getCurrentListener()
    }

    override fun setPreviewCallbacks(operate: FilePreviewCallbacks) {
        mPreviewCallbacks = operate
    }

    /**
     * The saved bundle replaces the arguments, so later reads of arguments in readArguments,
     * onResumeLoadData and setMenuVisible see the saved values.
     */
    override fun restoreState(savedInstanceState: Bundle?) {
        arguments = savedInstanceState
    }

    /**
     * Edit mode is always left first, which re-enables paging and tabs and schedules the create
     * button. Only search mode rebuilds the document menu. In every case the sort item is disabled
     * and the edit item hidden while isEditMode is true, and the action bar back arrow follows
     * isChildDisplay.
     */
    override fun onDisplayStateChanged(isSearchMode: Boolean, isEditMode: Boolean) {
        exitEditMode()
        toolbar?.let { toolbarView ->
            if (isSearchMode) {
                toolbarView.menu.clear()
                toolbarView.setIsTitleCenterStyle(false)
                toolbarView.title = this.mTitle
                toolbarView.inflateMenu(R.menu.category_doc_menu)
            }
            this.isEditMode = isEditMode
            setSettingItemVisible(toolbarView, !isChildDisplay)
            updateEditMenuItem(toolbarView, isChildDisplay)
            toolbarView.menu.findItem(R.id.navigation_sort)?.let { item ->
                item.isEnabled = !isEditMode
            }
            toolbarView.menu.findItem(R.id.actionbar_edit)?.let { item ->
                item.isVisible = !isEditMode
            }
            updateSettingMenu(toolbarView.menu)
            mPreviewCallbacks?.updateMenu(toolbarView.menu)
            val activity = getBaseActivity()
            if (activity != null) {
                ToolbarUtils.refreshToolbar(toolbar, activity)
            }
        }
        val activity = getBaseActivity()
        if (activity != null) {
            val actionBar = activity.supportActionBar
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(!isChildDisplay)
                actionBar.setHomeAsUpIndicator(couiappcompat.R.drawable.coui_back_arrow)
            }
        }
    }

    /**
     * Writes the flag back into arguments so it is kept in the bundle. While the current tab is
     * selecting, the home button becomes a cancel icon regardless of child display.
     */
    override fun setMenuVisible(menuVisible: Boolean) {
        isChildDisplay = menuVisible
        arguments?.putBoolean(EXTRA_CHILD_DISPLAY, isChildDisplay)
        toolbar?.let { toolbarView ->
            setSettingItemVisible(toolbarView, !isChildDisplay)
            updateEditMenuItem(toolbarView, isChildDisplay)
            refreshScanModeItemIcon(true)
        }
        val activity = getBaseActivity()
        if (activity != null) {
            val actionBar = activity.supportActionBar
            if (actionBar != null) {
                if (currentFragment?.isOperateSelecting == true) {
                    actionBar.setDisplayHomeAsUpEnabled(true)
                    actionBar.setHomeAsUpIndicator(couiappcompat.R.drawable.coui_menu_ic_cancel)
                } else {
                    actionBar.setDisplayHomeAsUpEnabled(!isChildDisplay)
                }
            }
        }
    }

    /**
     * Applies to every tab, not just the selected one.
     */
    override fun setPermissionEmptyVisible(visible: Int) {
        fragments.forEach {
            (it as DocumentFragment).setPermissionEmptyVisible(visible)
        }
    }

    override fun isEmpty2(): Boolean {
        return currentFragment?.hasShowEmptyView() ?: false
    }

    fun disableUserInput() {
        viewPager?.setUserInputEnabled(false)
    }

    override fun showLoading() {
        currentFragment?.refreshList()
    }

    override fun hideLoading() {
        currentFragment?.fragmentRecyclerView?.requestLayout()
    }

    override fun initViews() {
        currentFragment?.reloadIfSelecting()
    }

    override fun onRefreshingChanged(refreshing: Boolean) {
        mIsRefreshing = refreshing
    }

    override fun onFilesChanged(operation: Int, filePaths: List<*>?) {
        currentFragment?.performOperation(operation, filePaths)
    }

    /**
     * Every tab receives the config change. any stops at the first fold or orientation event, so
     * the pager is reset to the current tab at most once per call, without animation.
     */
    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        super.onUIConfigChanged(configList)
        fragments.forEach {
            (it as DocumentFragment).onUIConfigChanged(configList)
        }
        configList.any {
            val handled = it is ScreenFoldConfig || it is OrientationEvent
            if (handled) {
                viewPager?.setCurrentItem(currentTabIndex, false)
            }
            handled
        }
    }

    /**
     * The edit menu is inflated while the current tab is selecting, otherwise the document menu.
     * The edit item is then shown only when categoryCount is above zero, and the settings item
     * follows isChildDisplay.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (currentFragment?.isOperateSelecting == true) {
            inflater.inflate(MenuResIds.menu_edit_mode, menu)
        } else {
            inflater.inflate(R.menu.category_doc_menu, menu)
        }
        toolbar?.let { toolbarView ->
            refreshScanModeItemIcon(true)
            setSettingItemVisible(toolbarView, !isChildDisplay)
            updateEditMenuItem(toolbarView, isChildDisplay)
            menu.findItem(R.id.actionbar_edit)?.let {
                it.isVisible = categoryCount > 0
            }
        }
        updateSettingMenu(menu)
    }

    /**
     * The edit item becomes an always-shown icon only when the activity state value is 1, edit
     * mode is off and child display is on. Otherwise its icon is cleared and it moves to the
     * overflow; for example, state 2 in child display leaves it in the overflow.
     */
    private fun updateEditMenuItem(toolbar: COUIToolbar, isChildDisplay: Boolean) {
        val menuItem = toolbar.menu.findItem(R.id.actionbar_edit) ?: return
        val activity = getBaseActivity()
        if (activity != null
            && activity.state?.value == 1
            && !isEditMode
            && isChildDisplay
        ) {
            menuItem.setIcon(DrawableResIds.color_tool_menu_ic_edit)
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
        } else {
            menuItem.icon = null
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }
    }

    /**
     * The title and icon are picked from the view model's current scan mode. A null view model or
     * value takes the list branch.
     */
    override fun refreshScanModeItemIcon(withAnimation: Boolean) {
        toolbar?.menu?.findItem(R.id.actionbar_scan_mode)?.let { item ->
            val resources = MyApplication.getAppContext().resources
            val title: String
            val icon: Int
            val currentScanMode = docViewModel?.getScanMode()?.value
            // Scan mode 1 shows the grid switch entry, anything else the list one
            if (currentScanMode == 1) {
                title = resources.getString(StringRes.palace_view)
                icon = DrawableResIds.color_tool_menu_ic_mode_grid
            } else {
                title = resources.getString(StringRes.list_view)
                icon = DrawableResIds.color_tool_menu_ic_mode_list
            }
            item.contentDescription = title
            updateMenuItem(item, title, withAnimation, icon)
        }
    }

    /**
     * The toolbar switches to the edit menu with a centered title only if canEdit is true and the
     * tab layout does not report edit mode; enterEditMode runs either way. The selection title
     * gets checkedCount and an all-selected flag; for example, totalCount 5 with checkedCount 5
     * passes true. Only FileItem2 entries in selectItems count toward the compressed-file check,
     * and the action bar back arrow is then hidden.
     */
    override fun onScanFinished(
        canEdit: Boolean,
        totalCount: Int,
        checkedCount: Int,
        selectItems: ArrayList<*>
    ) {
        toolbar?.let { toolbarView ->
            if (canEdit && tabLayout?.isInEditMode != true) {
                toolbarView.menu.clear()
                toolbarView.setIsTitleCenterStyle(true)
                toolbarView.inflateMenu(MenuResIds.menu_edit_mode)
            }
            enterEditMode()
            ToolbarUtils.updateSelectionTitle(toolbarView, checkedCount, totalCount == checkedCount)
            val activity = getBaseActivity()
            if (activity is NavigationInterface) {
                activity.setNavigateItemAble(
                    checkedCount > 0 && !DragUtils.isDragStarted(),
                    FileUtils2.containsCompressedFile(selectItems.filterIsInstance<FileItem2>())
                )
            }
            val activity2 = getBaseActivity()
            if (activity2 != null) {
                ToolbarUtils.refreshToolbar(toolbar, activity2)
            }
        }
        val activity = getBaseActivity()
        if (activity != null) {
            activity.supportActionBar?.setDisplayHomeAsUpEnabled(false)
        }
    }

    /**
     * With activity state value 2, edit mode off and child display on, the item shows as overflow
     * text. In any other case it is an always-shown icon with no title. The flag chooses between
     * setting the icon directly (true) and AnimationHelper's icon change (false).
     */
    private fun updateMenuItem(
        menuItem: MenuItem,
        title: String,
        isAnimation: Boolean,
        iconId: Int
    ) {
        val activity = getBaseActivity()
        if (activity != null
            && activity.state?.value == 2
            && !isEditMode
            && isChildDisplay
        ) {
            menuItem.icon = null
            menuItem.title = title
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        } else {
            menuItem.title = null
            if (isAnimation) {
                menuItem.setIcon(iconId)
            } else {
                AnimationHelper.animateIconChange(menuItem, iconId, getBaseActivity())
            }
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
        }
    }

    private fun updateSettingMenu(menu: Menu) {
        menu.findItem(R.id.action_setting)?.let {
            it.isVisible = !isChildDisplay
        }
    }

    private fun setSettingItemVisible(toolbar: COUIToolbar, visible: Boolean) {
        toolbar.menu.findItem(R.id.action_setting)
            ?.setVisible(visible)
    }

    /**
     * Reverses enterEditMode: paging, tabs and the wrapper's edit flag are restored, and the
     * create button comes back through postFabShow.
     */
    private fun exitEditMode() {
        viewPager?.setUserInputEnabled(true)
        tabLayout?.setEnabled(true)
        pagerWrapper?.setEditMode(false)
        postFabShow()
    }

    private fun enterEditMode() {
        viewPager?.setUserInputEnabled(false)
        tabLayout?.setEnabled(false)
        pagerWrapper?.setEditMode(true)
        createFileFab?.visibility = View.GONE
    }

    /**
     * Shows the button 300 ms later through the coordinator's message queue, and only if
     * tryShowFab allowed it.
     */
    private fun postFabShow() {
        if (fabVisible) {
            coordinatorLayout?.postDelayed({
                createFileFab?.visibility = View.VISIBLE
                createFileFab?.show()
            }, 300L)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        readArguments()
    }

    /**
     * Missing keys fall back: the title to the localized documents string, flags to false and the
     * count to 0. A missing URI string leaves uri null.
     */
    private fun readArguments() {
        arguments?.let { args ->
            sql = args.getString(EXTRA_SQL, null)
            mTitle = args.getString(EXTRA_TITLE, context?.getString(StringRes.string_documents))
            documentFormats = args.getStringArrayList(EXTRA_DOC_FORMAT)
            val uriString = args.getString(EXTRA_URI, null)
            uri = uriString?.let { Uri.parse(it) }
            externalUri = args.getString(EXTRA_EXTERNAL_URI, null)
            isChildDisplay = args.getBoolean(EXTRA_CHILD_DISPLAY, false)
            loadData = args.getBoolean(EXTRA_LOAD_DATA, false)
            categoryCount = args.getLong(EXTRA_CATEGORY_COUNT, 0L)
            lastOpenTimeOrder = args.getBoolean(EXTRA_LAST_OPEN_TIME, false)
            FileManagerLog.debugWithTag(
                TAG,
                "initArguments mSql = $sql \n mTitle = $mTitle \n mDocArray = $documentFormats \n " +
                    "mUri = $uri \n mExternalUri = $externalUri \nisChildDisplay:$isChildDisplay " +
                    "mNeedLoadData:$loadData\n isLastOpenTimeOrder:$lastOpenTimeOrder"
            )
        }
    }

    /**
     * Adds the combined tab, then one upper-cased title per format. An entry with an extension
     * uses that extension, so "report.pdf" gives "PDF". An entry without a dot such as "docx" has
     * an empty extension and is upper-cased whole to "DOCX". An empty or absent format list leaves
     * only the combined tab.
     */
    private fun buildTabs() {
        tabTitles.add(MyApplication.getAppContext().getString(StringRes.total))
        documentFormats?.let { formats ->
            if (formats.isNotEmpty()) {
                formats.forEach { format ->
                    val extension = FilenameUtils.getExtension(format)
                    val extensionName = if (TextUtils.isEmpty(extension)) {
                        format.uppercase(Locale.getDefault())
                    } else {
                        extension.uppercase(Locale.getDefault())
                    }
                    tabTitles.add(extensionName)
                }
            }
        }
    }

    /**
     * The reset-toolbar flag is one-shot: after the toolbar is re-attached as the action bar, the
     * flag is cleared in arguments so later resumes skip this step.
     */
    override fun onResumeLoadData() {
        currentFragment?.onResumeLoadData()
        val args = arguments ?: return
        if (args.getBoolean(EXTRA_RESET_TOOLBAR, false)) {
            val activity = getBaseActivity()
            if (activity != null) {
                activity.setSupportActionBar(toolbar)
                val actionBar = getBaseActivity()?.supportActionBar
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(!isChildDisplay)
                    actionBar.setHomeAsUpIndicator(couiappcompat.R.drawable.coui_back_arrow)
                }
            }
            args.putBoolean(EXTRA_RESET_TOOLBAR, false)
        }
    }

    /**
     * Statistics names come from a fixed position table, not from tabTitles, so a position beyond
     * 13 reports an empty name.
     */
    override fun onTabSelected(tab: TabLayout.Tab?) {
        if (tab != null) {
            currentTabIndex = tab.position
            loadCurrentData()
            val tabName = when (currentTabIndex) {
                0 -> "all"
                1 -> "doc"
                2 -> "xls"
                3 -> "ppt"
                4 -> "pdf"
                5 -> "ofd"
                6 -> "iwork"
                7 -> "xmind"
                8 -> "visio"
                9 -> "txt"
                10 -> "cad"
                11 -> "psd"
                12 -> "ai"
                13 -> "md"
                else -> ""
            }
            OptimizeStatisticsUtil.reportPageTab("document", tabName)
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
        FileManagerLog.info(TAG, "onTabUnselected ")
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
        FileManagerLog.info(TAG, "onTabReselected ")
    }

    fun dispatchOperate() {
        mPreviewCallbacks?.refresh()
    }

    fun handleOperateEvent(event: FileItem2?, target: MutableLiveData<FileItem2>?): Boolean {
        return mPreviewCallbacks?.handleItemClick(event, target) ?: false
    }

    /**
     * Clearing both lists means a later initData rebuilds tabs and fragments from an empty state
     * instead of appending to the old ones.
     */
    override fun onDestroy() {
        super.onDestroy()
        tabTitles.clear()
        fragments.clear()
    }

    fun loadCurrentData() {
        currentFragment?.onResumeLoadData()
    }

    val isOperateSelecting: Boolean
        get() = mPreviewCallbacks?.isEditing() ?: false

    /**
     * The current tab's controller edit mode is synced with the preview callbacks before the files
     * are handed over. Returns false when no callbacks are set.
     */
    fun onSelectItems(files: List<FileItem2>?): Boolean {
        currentFragment?.fileOperateController?.setEditMode(isOperateSelecting)
        return mPreviewCallbacks?.onFilesSelected(files) ?: false
    }

    override fun getSelectedCount(): Int = docViewModel?.getScanMode()?.value ?: 1

    override fun isSelectionMode(): Boolean = currentFragment?.isOperateSelecting ?: false

    val docAdHelper: AlbumSetAd?
        get() = mDocAdHelper

    /**
     * Bundle keys shared by readArguments and the child bundles built in initFragment. Renaming
     * one breaks the reading of values written under the old key.
     */
    companion object {
        private const val TAG = "DocParentFragment"
        private const val ACTION_CREATE_FILE = "oplus.intent.action.FILE_CREATE_BY_YOZO_SOFT"
        private const val OPEN_DOC_PKG_NAME = "andes.oplus.documentsreader"
        private const val EXTRA_SQL = "SQL"
        private const val EXTRA_TITLE = "TITLE"
        private const val EXTRA_DOC_FORMAT = "document_format_array"
        private const val EXTRA_URI = "URI"
        private const val EXTRA_EXTERNAL_URI = "EXTERNALURI"
        private const val EXTRA_CHILD_DISPLAY = "childdisplay"
        private const val EXTRA_LOAD_DATA = "loaddata"
        private const val EXTRA_CATEGORY_COUNT = "p_category_count"
        private const val EXTRA_LAST_OPEN_TIME = "lastOpenTime"
        private const val EXTRA_TAB_POSITION = "TAB_POSITION"
        private const val EXTRA_TAB_TITLE = "P_Extension"
        private const val EXTRA_SORT_TYPE = "TEMP_SORT_TYPE"
        private const val EXTRA_RESET_TOOLBAR = "reset_toolbar"
    }

    /**
     * Pages come from fragments while the count comes from tabTitles, so both lists must be filled
     * together.
     */
    inner class DocPagerAdapter :
        BaseFragmentPagerAdapter(this@DocParentFragment) {
        /**
         * A DocumentFragment's position is its index in fragments; other objects fall back to the
         * base adapter.
         */
        override fun getItemPosition(`object`: Any): Int {
            return if (`object` is DocumentFragment) {
                fragments.indexOf(`object`)
            } else {
                super.getItemPosition(`object`)
            }
        }

        override fun getPageTitle(position: Int): CharSequence {
            return tabTitles[position]
        }

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return tabTitles.size
        }
    }
}
