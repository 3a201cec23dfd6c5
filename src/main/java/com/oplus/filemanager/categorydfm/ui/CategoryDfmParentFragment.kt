/*
 * Hosts a tabbed pager of CategoryDfmFragment children, one per entry of a string array, and
 * forwards toolbar, menu, selection, navigation and drag events to whichever child sits at
 * tabPosition. On attach it reads its arguments and registers with DfmManager for file-change,
 * remote-read and disconnect callbacks. Those callbacks are posted to a main-looper Handler and
 * lead either to a reload through DFMParentViewModel or to a retry screen from
 * FileEmptyController. After startObserve, the view model's LiveData values drive child reloads
 * and toolbar updates. The toolbar switches between a normal menu (updateSortState) and a
 * selection menu (updateTypeSortList), and each change is applied only when the reporting tab is
 * the current one.
 */
package com.oplus.filemanager.categorydfm.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.DragEvent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.ActionMenuItem
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import com.coui.appcompat.panel.COUIPanelMultiWindowUtils
import com.coui.appcompat.tablayout.COUITabLayout
import com.google.android.material.tabs.TabLayout
import com.coui.appcompat.toolbar.COUIToolbar
import app.screen.fold.ConfigEvent
import com.velvatra.common.ArrayRes
import com.velvatra.common.DrawableResIds
import com.velvatra.common.MenuResIds
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.controller.FileEmptyController
import com.velvatra.common.controller.LoaderControllerViewModel
import com.velvatra.common.controller.RetryCallback
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.filepreview.FilePreviewCallbacks
import com.velvatra.common.filepreview.FilePreviewView
import com.velvatra.common.fileutils.FileUtils2
import com.velvatra.common.utils.AnimationHelper
import com.velvatra.common.utils.DragScrollHelper
import com.velvatra.common.utils.FeatureFlags
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.InjectorUtils
import com.velvatra.common.utils.ResourceUtils
import com.velvatra.common.utils.ToolbarUtils
import com.velvatra.common.utils.AndroidCompatUtils
import com.velvatra.common.view.ViewPagerWrapperForPC
import com.velvatra.common.view.viewpager.RTLViewPager
import com.google.android.material.appbar.AppBarLayout
import com.oplus.filemanager.categorydfm.LayoutIds
import com.oplus.filemanager.categorydfm.MenuIds
import com.oplus.filemanager.categorydfm.ViewIds
import com.oplus.filemanager.categorydfm.dfm.DFMConflictHandler
import com.oplus.filemanager.categorydfm.view.TypeSortEntryView
import com.oplus.filemanager.dfm.DFMFileDisconnectReason
import com.oplus.filemanager.dfm.DfmManager
import app.filelist.BaseFragmentPagerAdapter
import app.filelist.BaseVMFragment
import app.filelist.FileItem2
import app.callback.BackPressHandler
import app.callback.RecyclerViewHost
import dfmlistener.DfmDisconnectListener
import dfmlistener.DfmFileChangeListener
import dfmlistener.RemoteFileReadListener
import app.filelist2.FileActionCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.activity.ActivityCallbacks
import navigationview.NavigationViewListener
import navigation.NavigationInterface
import app.filemanager.typesort.TypeSortPopupFactory
import couiappcompat.R as CouiR

class CategoryDfmParentFragment : BaseVMFragment<DFMFragmentViewModel>(), BackPressHandler,
    NavigationViewListener.ItemSelectedListener, TabLayout.OnTabSelectedListener, CategoryScanModeCallback, CategoryDfmFragment.SelectionCallback, FilePreviewView, RecyclerViewHost {
    /**
     * Root container. initToolbar sets its top padding to the status bar height, and
     * showDisconnectView places the retry view inside it.
     */
    private var coordinatorLayout: ViewGroup? = null

    private var viewPager: RTLViewPager? = null

    /**
     * Put into and out of edit mode together with the pager and tabs; its loading notifications
     * are forwarded to mainAction.
     */
    private var viewPagerWrapper: ViewPagerWrapperForPC? = null

    private var tabLayout: COUITabLayout? = null

    /**
     * Sort bar above the pager. Its type-order control is shown only when tabPosition is 4.
     */
    private var sortEntryView: TypeSortEntryView? = null

    /**
     * Read from the "P_TITLE" argument and used as the toolbar title by initToolbar and
     * updateSortState.
     */
    private var title: String? = null

    /**
     * Read from the "CurrentPath" argument and handed to every newly created child fragment.
     */
    private var currentPath: String = ""

    /**
     * Read from "childdisplay". When true, the up arrow and the settings item are hidden, and the
     * edit item and scan-mode item may change presentation. setMenuVisible rewrites it and stores
     * it back into the arguments.
     */
    private var isChildDisplay: Boolean = false

    /**
     * When true, a back press the child does not consume, or a disconnect broadcast in child
     * display, calls mainAction.showMenu(-1, activity).
     */
    private var fromDetail = false

    /**
     * Read from "loaddata". It triggers the first load in initData and is passed to each new
     * child.
     */
    private var needLoadData: Boolean = false

    /**
     * Set by setSortEntryVisible and read once by consumePendingFlag. While true, the next
     * scan-mode icon refresh goes through AnimationHelper instead of setting the icon directly.
     */
    private var pendingFlag: Boolean = false

    /**
     * Set to true once showDisconnectView has replaced the pager with the retry view.
     */
    private var disconnected = false

    /**
     * Copy of isAnyFrameSelected from the last updateSortState. While true, updateEditMenu and
     * updateMenuItemIcon fall back to their default icon handling.
     */
    private var inEditMode = false

    /**
     * Created on the first handleDrag and bound to the recycler view that was current at that
     * moment; initData stops its scrolling.
     */
    private var dragHelper: DragScrollHelper? = null

    /**
     * Index of the selected tab. It starts at 0 and changes only in onTabSelected; currentFragment
     * and every tab-filtered callback compare against it.
     */
    private var tabPosition: Int = 0

    /**
     * Assigned in onCreate; the observers and DfmManager callbacks below all read it.
     */
    private lateinit var viewModel: DFMParentViewModel

    /**
     * Created only when the host is CategoryDfmActivity.
     */
    private var conflictHandler: DFMConflictHandler? = null

    /**
     * Registered on the application context by registerDisconnectReceiver. onDestroyView
     * unregisters and clears it, so the next startObserve registers a new one.
     */
    private var receiver: BroadcastReceiver? = null

    /**
     * Tab labels from the string array. Their count sets the adapter item count and the pager's
     * offscreen limit.
     */
    private var tabTitles: List<String> = ArrayList()

    /**
     * Children in tab order, filled by initFragment, so a child's index equals its tab position.
     * Code elsewhere casts every entry to CategoryDfmFragment.
     */
    private var fragments: ArrayList<Fragment> = ArrayList<Fragment>()

    /**
     * Set through setPreviewCallbacks. While it is null, initView and initToolbar treat the
     * fragment as not in select mode, and isEditing and canOperate return false.
     */
    private var fileOperate: FilePreviewCallbacks? = null

    /**
     * Lazy, so it is created with this fragment's lifecycle on first use in showDisconnectView or
     * reloadData.
     */
    private val fileEmptyController by lazy {
        FileEmptyController(lifecycle)
    }

    /**
     * Resolved once through InjectorUtils. If it is null, the loading and showMenu calls made
     * through it are skipped.
     */
    private val mainAction: ActivityCallbacks? by lazy { InjectorUtils.injectFactory<ActivityCallbacks>() }

    /**
     * Null until initTabs has filled fragments, or when tabPosition falls outside the list.
     */
    private val currentFragment: CategoryDfmFragment?
        get() = getFragmentAt(tabPosition)

    /**
     * DfmManager callbacks post their work here so that views and LiveData are touched on the main
     * thread; the file-change listener also checks it to avoid queuing a second reload.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun createActionModeCallback(recentOperateBridge: FileActionCallback.SelectionProvider): FileActionCallback.FileOperationListener? {
       // Hands out the current listener of the visible child's operate controller; gives null when
       // there is no child or controller.
       return (currentFragment)?.getFileOperateControllerValue()?.getCurrentListener()
    }

    override fun setPreviewCallbacks(operate: FilePreviewCallbacks) {
        fileOperate = operate
    }

    override fun initData() {
        // Stops any drag-driven autoscroll first so it does not fight the jump to the top.
        dragHelper?.stopDragScroll()
        currentFragment?.getRecyclerView()?.scrollToTop()
    }

    override fun refreshView() {

    }

    override fun showLoading() {
        // Loading here only asks the visible child to refresh its views.
        currentFragment?.refreshViews()
    }

    fun onOperateDismiss() {
        fileOperate?.refresh()
    }

    override fun hideLoading() {
        // Stops any fling on the visible child's list.
        currentFragment?.let {
            it.getRecyclerView()?.stopScroll()
        }
    }

    fun isEditing(): Boolean = fileOperate?.isEditing() ?: false

    fun canOperate(selectedItems: List<FileItem2>?): Boolean = fileOperate?.onFilesSelected(selectedItems) ?: false

    /**
     * Brings the visible child's edit mode in line with isEditing before passing the click to the
     * preview callbacks; returns false when there are no callbacks.
     */
    fun onOperateItemSelected(fileBean: FileItem2?, owner: MutableLiveData<FileItem2>?): Boolean {
        currentFragment?.getFileOperateControllerValue()?.setEditMode(isEditing())
        return fileOperate?.handleItemClick(fileBean, owner) ?: false
    }

    override fun getFragment(): Fragment = this@CategoryDfmParentFragment

    /**
     * For each bean DragUtils reports as dragged, finds its index in the visible child's selection
     * and uses that index as an adapter position. Example: selection [a, b, c] and dragged [c, x]
     * gives c → 2, whose on-screen item view is added, while x → -1 is skipped. Returns null
     * without a child or selection, and an empty list when no match is on screen.
     */
    override fun getFileList(): ArrayList<View>? {
        val lists = DragUtils.getFileBeans()
        val arrays = ArrayList<View>()
        val selectItems: List<FileItem2>? = currentFragment?.selectedItems
        selectItems?.let {
            val itemCount = it.size
            lists?.forEach { item ->
                 val index = it.indexOf(item)
                if (index in 0..<itemCount) {
                    getRecyclerView()?.findViewHolderForAdapterPosition(index)?.itemView?.let {
                        arrays.add(it)
                    }
                }
            }
            return arrays
        }
        return null
    }

    override fun getDropTagId(): Int = 2054

    override fun getTitle(): String = ""

    override fun startObserve() {
        // Registers the disconnect receiver, then binds the data, loading-state and scan-mode
        // observers to this fragment's lifecycle.
        registerDisconnectReceiver()
        startDataObserver()
        startDfmUpdateObserver()
        startViewModeObserver()
    }

    /**
     * Falls back to 1 when the scan-mode LiveData has no value yet.
     */
    override fun getSelectedCount(): Int = viewModel.getSuperScanModeData().value ?: 1

    override fun updateTypeSortList(
        tapPosition: Int,
        needInit: Boolean,
        totalCount: Int,
        selectedCount: Int,
        selectItems: ArrayList<FileItem2>
    ) {
        FileManagerLog.debugWithTag(TAG, "initToolbarSelectedMode needInit $needInit tapPosition $tapPosition current position $tabPosition")
        // Reports from tabs other than the selected one are ignored, so off-screen children cannot
        // rewrite the toolbar.
        if (tapPosition == tabPosition) {
            toolbar?.let { toolbar ->
                if (needInit && (tabLayout == null || tabLayout?.isInEditMode == false)) {
                    toolbar.menu.clear()
                    toolbar.setIsTitleCenterStyle(true)
                    toolbar.inflateMenu(MenuResIds.menu_edit_mode)
                }
                // Locks pager swiping and tab switching while items are selected;
                // exitEditModeViews in updateSortState undoes this.
                enterEditModeViews()
                // Example: totalCount 5 and selectedCount 5 passes true for "all selected";
                // selectedCount 3 passes false.
                ToolbarUtils.updateSelectionMenu(toolbar, selectedCount, totalCount == selectedCount)
                (baseActivity as? NavigationInterface)?.run {
                    // Navigation actions are enabled only with at least one selected item and no
                    // drag in progress; the second argument says whether the selection holds a
                    // compressed file.
                    setNavigateItemAble(
                        selectedCount > 0 && !DragUtils.isDragStarted(),
                        FileUtils2.containsCompressedFile(selectItems)
                    )
                }
                baseActivity?.let { activity ->
                    ToolbarUtils.refreshMenu(toolbar, activity)
                }
            }
            // The up arrow stays hidden in selection mode until updateSortState calls
            // setBackArrow.
            baseActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(false)
        }
    }

    /**
     * Refresh scan mode item icon*/
    override fun refreshScanModeItemIcon(animate: Boolean) {
        FileManagerLog.debugWithTag(TAG, "refreshScanModeItemIcon withAnimation=$animate")
        // Returns without doing anything when the toolbar, its menu or the scan-mode item is
        // missing.
        val toolbar = toolbar ?: return
        val menu = toolbar.menu ?: return
        val item = menu.findItem(ViewIds.actionbar_scan_mode) ?: return
        val mContext = MyApplication.getAppContext()
        val res: android.content.res.Resources = mContext.resources

        val title: String
        val iconRes: Int
        // A mode value of 1 selects the palace-view title and grid icon; any other value,
        // including null, selects the list title and icon.
        if (viewModel.getSuperScanModeData().value == 1) {
            title = res.getString(StringRes.palace_view)
            iconRes = DrawableResIds.color_tool_menu_ic_mode_grid
        } else {
            title = res.getString(StringRes.list_view)
            iconRes = DrawableResIds.color_tool_menu_ic_mode_list
        }

        // The content description is set even when updateMenuItemIcon shows the title as text
        // instead of an icon.
        item.contentDescription = title
        updateMenuItemIcon(item, title, animate, iconRes)
    }

    /**
     * Reports the visible child's load-pending state; false when there is no child.
     */
    override fun isEmpty2(): Boolean = (currentFragment)?.isLoadPending() ?: false

    override fun setSortEntryVisible(mIsEditMode: Boolean) {
        // Changes no visibility; it only stores the flag for the next scan-mode refresh.
        pendingFlag = mIsEditMode
    }

    override fun initViews() {
        // Only asks the visible child to reload if a load is pending.
        currentFragment?.reloadIfPending()
    }

    override fun getLayoutResId(): Int = LayoutIds.fragment_category_parent_dfm

    override fun getRecyclerView(): RecyclerView? {
        return currentFragment?.getRecyclerView()
    }

    /**
     * Order matters. initFragment binds toolbar, so the toolbar comes first, and the adapter
     * reads tabTitles and fragments, so tabs come before the view pager.
     */
    override fun initData(savedInstanceState: Bundle?) {
        initToolbar()
        initTabs()
        initViewPager()
        // The side-navigation observer updates toolbar items, so it is started after initToolbar.
        startSideNavObserver()
        // The first load runs here only when "loaddata" was set; otherwise loading waits for
        // onResumeLoadData or a DfmManager callback.
        if (needLoadData) {
            // The loader controller comes from the parent fragment when this one is nested, and
            // from this fragment otherwise.
            viewModel.loadData(LoaderControllerViewModel.get(parentFragment ?: this))
        }
    }

    override fun getViewModel(): ViewModel? {
        // No view model is exposed here; the fragment keeps its own DFMParentViewModel in
        // viewModel.
        return null
    }

    override fun initView(view: View) {
        coordinatorLayout = view.findViewById(ViewIds.coordinator_layout)
        this.appBarLayout = view.findViewById<AppBarLayout>(ViewIds.appbar_layout)
        // The layout's toolbar is bound only outside preview select mode; in select mode the
        // toolbar comes from setupToolbar.
        if(fileOperate == null || !fileOperate?.isSelectMode!!){
            this.toolbar = view.findViewById<COUIToolbar>(ViewIds.toolbar)
        }
        tabLayout = view.findViewById(ViewIds.tab_layout)
        viewPager = view.findViewById<RTLViewPager>(ViewIds.viewPager)
        viewPagerWrapper = view.findViewById<ViewPagerWrapperForPC>(ViewIds.view_pager_wrapper)
        // A sort tap builds an ActionMenuItem with the navigation_sort id and routes it through
        // onOptionsItemSelected to the visible child, the same path a toolbar tap takes.
        sortEntryView = view.findViewById<TypeSortEntryView>(ViewIds.sort_entry_view)?.apply {
            setClickSortListener {
                onOptionsItemSelected(
                    ActionMenuItem(
                        view.context,
                        0,
                        ViewIds.navigation_sort,
                        0,
                        0,
                        ""
                    )
                )
            }
            setClickTypeListener {
                // A type tap acts only on tab index 4 and is ignored on other tabs.
                if(4 == tabPosition) {
                    onOptionsItemSelected(
                        ActionMenuItem(
                            view.context,
                            0,
                            ViewIds.navigation_type_sort,
                            0,
                            0,
                            ""
                        )
                    )
                }
            }
        }

        // Loading notifications from the wrapper reach mainAction together with the host activity.
        viewPagerWrapper?.setNotifyMainViewPager {
            baseActivity?.let { activity ->
                mainAction?.setLoading(activity, it)
            }
        }
    }

    override fun restoreState(savedInstanceState: Bundle?) {
        // Replaces the arguments with the saved bundle; a null bundle clears them.
        arguments = savedInstanceState
    }

    override fun setupToolbar(toolbar: COUIToolbar?) {
        this.toolbar = toolbar
    }

    override fun dismissDialogs() {

    }

    override fun pressBack(): Boolean {
        // Without an activity nothing is handled. The visible child always gets the first chance
        // to consume the press.
        val atv = activity ?: return false
        val hasHandle = (currentFragment as? BackPressHandler)?.pressBack() ?: false
        // Inside CategoryDfmActivity the child's answer is final; elsewhere an unconsumed press
        // coming from the detail view opens the menu and counts as handled.
        if (atv is CategoryDfmActivity) {
            return hasHandle
        } else if (!hasHandle && fromDetail) {
            mainAction?.showMenu(-1, atv)
            return true
        }
        return hasHandle
    }

    override fun onNavigationItemSelected(item: android.view.MenuItem): Boolean {
        FileManagerLog.debugWithTag(TAG, "onNavigationItemSelected $item")
        // Navigation items go to the visible child; false when there is none.
        return (currentFragment)?.onNavigationItemSelected(item) ?: false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregisters from the same application context used at registration and clears the field,
        // so registerDisconnectReceiver can register again later.
        receiver?.let {
            MyApplication.getAppContext().unregisterReceiver(it)
            receiver = null
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Arguments are read here so the fields are set before onCreate and initView use them.
        initArguments()
        if (context is CategoryDfmActivity) {
            conflictHandler = DFMConflictHandler(context as AppCompatActivity)
        }
        // All three listeners are registered before refreshConnection, so callbacks caused by the
        // refresh reach this fragment.
        DfmManager.registerDfmFileChangeListener(dfmFileChangeListener)
        DfmManager.registerRemoteFileReadListener(remoteFileReadListener)
        DfmManager.registerDfmDisconnectListener(dfmDisconnectListener)
        DfmManager.refreshConnection()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment through ViewModelProvider, so the view model is kept across
        // configuration changes of this fragment.
        viewModel = ViewModelProvider(this).get(DFMParentViewModel::class.java)
    }

    override fun navigateTo(currentPath: String) {

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // A pending load in the visible child gets the selection menu; otherwise the normal menu
        // is inflated. The follow-up updates act on the toolbar's menu.
        if (currentFragment?.isLoadPending() == true) {
            inflater.inflate(MenuResIds.menu_edit_mode, menu)
        } else {
            inflater.inflate(MenuIds.category_dfm_menu, menu)
        }

        toolbar?.let {
            refreshScanModeItemIcon(true)
            updateToolbarItems(it, !isChildDisplay)
            updateEditMenu(it, isChildDisplay)
        }
    }

    override fun onDetach() {
        super.onDetach()
        // The file-change listener is removed by unregistering it; the disconnect and remote-read
        // listeners are replaced with null.
        DfmManager.unregisterDfmFileChangeListener(dfmFileChangeListener)
        DfmManager.registerDfmDisconnectListener(null)
        DfmManager.registerRemoteFileReadListener(null)
    }

    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        super.onUIConfigChanged(configList)
        FileManagerLog.debugWithTag(TAG, "onUIConfigChanged")
        // Every child receives the change, not just the visible one; each entry is cast to
        // CategoryDfmFragment.
        fragments.forEach {
            (it as CategoryDfmFragment).onUIConfigChanged(configList)
        }
    }

    override fun setPermissionEmptyVisible(visible: Int) {
        fragments.forEach {
            (it as CategoryDfmFragment).setPermissionEmptyVisible(visible)
        }
    }

    fun getFragmentAt(index: Int): CategoryDfmFragment? {
        // Example: index 0 before initTabs gives null, because fragments is still empty.
        return if (index in fragments.indices) fragments[index] as CategoryDfmFragment else null
    }

    fun startDfmUpdateObserver() {
        viewModel.getLoadingState().observe(this) { forceReload ->
            FileManagerLog.debugWithTag(
                TAG,
                "startDfmFileUpdateObserver forceReload = $forceReload"
            )
            // Only a true value reloads and then calls finishLoading; false and null are ignored.
            if (forceReload == true) {
                onResumeLoadData()
                viewModel.finishLoading()
            }
        }
    }

    override fun onResumeLoadData() {
        val loadState = viewModel.loadState
        FileManagerLog.info(
            TAG,
            "onResumeLoadData loadState $loadState"
        )
        // Loads only when loadState is 0; any other value skips the load.
        if (loadState == 0) {
            viewModel.loadData(LoaderControllerViewModel.get(parentFragment ?: this))
        }
    }

    /**
     * Dfm file change listener
     *
     */
    private val dfmFileChangeListener: DfmFileChangeListener = object : DfmFileChangeListener {
        override fun onFileChanged() {
            FileManagerLog.debugWithTag(TAG, "onDfmFileChangeListener")
            // Coalesces bursts: if forcedReloadRunnable is still queued, no second copy is posted,
            // so several changes before the main looper runs produce one reload.
            if (!mainHandler.hasCallbacks(forcedReloadRunnable)) mainHandler.post(forcedReloadRunnable)
        }
    }

    private val forcedReloadRunnable = Runnable {
        FileManagerLog.info(TAG, "forcedReloadRunnable : viewModel.loadState = ${viewModel.loadState}")
        // Runs on the main thread. When loadState is not 0 the change notice is dropped.
        if (viewModel.loadState == 0) {
            viewModel.startLoading()
        }
    }

    /**
     * Dfm disconnect listener
     *
     */
    private val dfmDisconnectListener: DfmDisconnectListener = object : DfmDisconnectListener {
        override fun onDisconnected(reason: DFMFileDisconnectReason?) {
            FileManagerLog.debugWithTag(TAG, "onDfmFileDisconnectListener")
            // The listener may be called off the main thread. Posting to mainHandler keeps the view
            // changes in showDisconnectView on the main looper.
            mainHandler.post {
                showDisconnectView(
                    reason
                )
            }
        }
    }

    /**
     * Remote file read listener
     *
     */
    private val remoteFileReadListener: RemoteFileReadListener = object : RemoteFileReadListener {
        override fun onRemoteFileRead() {
            FileManagerLog.debugWithTag(TAG, "onDfmRemoteFileReadListener")
            mainHandler.post {
                // Skips the reload if the fragment is no longer added by the time the posted block
                // runs.
                if (isAdded) {
                    viewModel.loadData(
                        LoaderControllerViewModel.get(
                            getParentFragment() ?: this@CategoryDfmParentFragment
                        )
                    )
                }
            }
        }
    }

    override fun onFilesChanged(position: Int, selectedItems: List<*>?) {
        // Each element is cast to String?, so a non-string element throws ClassCastException.
        currentFragment?.onSelectPathResult(position, selectedItems?.map { it as String? })
    }

    override fun onMenuItemSelected(item: android.view.MenuItem): Boolean {
        // Menu items from the navigation view take the same path as options items.
        return onOptionsItemSelected(item)
    }

    override fun onOptionsItemSelected(item: android.view.MenuItem): Boolean {
        // Every option is handled by the visible child; false when there is none.
        return (currentFragment)?.onMenuItemSelected(item) ?: false
    }

    private fun setBackArrow(actionBar: ActionBar?) {
        actionBar?.let {
            // The up arrow is shown only when the fragment is not in child display.
            it.setDisplayHomeAsUpEnabled(!isChildDisplay)
            it.setHomeAsUpIndicator(CouiR.drawable.coui_back_arrow)
        }
    }

    private fun enterEditModeViews() {
        // Must stay the reverse of exitEditModeViews, which re-enables the same three views.
        viewPager?.setUserInputEnabled(false)
        tabLayout?.isEnabled = false
        viewPagerWrapper?.setEditMode(true)
    }

    private fun exitEditModeViews() {
        viewPager?.setUserInputEnabled(true)
        tabLayout?.isEnabled = true
        viewPagerWrapper?.setEditMode(false)
    }

    private fun startViewModeObserver() {
        // Each scan-mode change refreshes the icon through delay. The animate argument is the
        // negated pending flag, and reading it clears the flag.
        viewModel.getSuperScanModeData().observe(this) {
            delay {
                refreshScanModeItemIcon(!consumePendingFlag())
            }
        }
    }

    private fun startSideNavObserver() {
        // The scan-mode and edit items depend on the activity state (values 1 and 2 are checked),
        // so both are refreshed on every change.
        baseActivity?.state?.observe(this) {
            FileManagerLog.debugWithTag(TAG, "sideNavigationStatus observe: $it")
            toolbar?.let { toolbar ->
                refreshScanModeItemIcon(true)
                updateEditMenu(toolbar, isChildDisplay)
            }
        }
    }

    private fun startDataObserver() {
        viewModel.loadFinishLiveData.observe(this) { loadResult ->
            getSortEntryView()?.visibility = View.VISIBLE
            tabLayout?.visibility = View.VISIBLE
            FileManagerLog.debugWithTag(TAG, "startDataObserver loadResult $loadResult")
            if (loadResult) {
                loadCurrentFragmentData()
            }
        }
        viewModel.renameResultLiveData.observe(this) { extraLoadResult ->
            FileManagerLog.debugWithTag(
                TAG,
                "startDataObserver extraLoadResult $extraLoadResult"
            )
            // A successful rename result forces the visible child to reload; a failed one just
            // dismisses its loading.
            if (extraLoadResult) {
                currentFragment?.loadData(true)
            } else {
                currentFragment?.dismissLoading()
            }
        }

    }

    fun getSortEntryView(): TypeSortEntryView? {
        return sortEntryView
    }

    fun loadCurrentFragmentData() {
        currentFragment?.onResumeLoadData()
    }

    private fun initArguments() {
        // Does nothing without arguments, leaving every field at its default.
        arguments?.let {
            title = it.getString("P_TITLE", "")
            currentPath = it.getString("CurrentPath", "")
            isChildDisplay = it.getBoolean("childdisplay", false)
            needLoadData = it.getBoolean("loaddata", false)
            fromDetail = it.getBoolean("fromDetail")
            FileManagerLog.debugWithTag(
                TAG,
                ("initArguments-> path:" + currentPath + " title:" + title + " isChildDisplay:" + isChildDisplay
                        + " needLoadData:" + needLoadData + " isFromDetail " + fromDetail)
            )
        }
    }

    private fun initTabs() {
        // One child per title. After recreation, fragments the child manager already holds are
        // reused by index.
        tabTitles = ResourceUtils.getStringArray2(ArrayRes.category_dfm_tab).toList()
        val currentFragments = childFragmentManager.fragments
        for (i in tabTitles.indices) {
            initFragment(i, currentFragments)
        }

    }

    private fun initFragment(i: Int, currentFragments: MutableList<Fragment>): Fragment {
        // A non-empty manager list means restored children, and the one at index i is reused;
        // otherwise a new child is created for tab i.
        val fragment = if (currentFragments.isEmpty()) null else currentFragments[i]
        val count = fragment ?: CategoryDfmFragment.newInstance(i, currentPath, needLoadData)
        (count as? CategoryDfmFragment)?.apply {
            bindToolbar(toolbar, appBarLayout)
            setTabListener(this@CategoryDfmParentFragment)
            setCallback(this@CategoryDfmParentFragment)
            fragments.add(this)

        }
        return count
    }

    private fun initToolbar() {
        // Resets the toolbar to the normal menu with a left-aligned title.
        toolbar?.let {
            it.menu.clear()
            it.setIsTitleCenterStyle(false)
            it.title = this.title
            it.inflateMenu(MenuIds.category_dfm_menu)
            updateToolbarItems(it, !isChildDisplay)
            updateEditMenu(it, isChildDisplay)
            setToolbarHeight(it)
        }
        baseActivity?.apply {
            setSupportActionBar(toolbar)
            supportActionBar?.let {
                it.setDisplayHomeAsUpEnabled(!isChildDisplay)
                it.setHomeAsUpIndicator(CouiR.drawable.coui_back_arrow)
            }
        }
        // Status-bar top padding is applied only outside preview select mode.
        if(fileOperate == null || !fileOperate?.isSelectMode!!){
            coordinatorLayout?.apply {
                coordinatorLayout?.setPadding(
                    paddingLeft,
                    COUIPanelMultiWindowUtils.getStatusBarHeight(MyApplication.getAppContext()),
                    paddingRight,
                    paddingBottom
                )
            }
        }
    }

    override fun updateSortState(
        tapPosition: Int,
        needInit: Boolean,
        isAnyFrameSelected: Boolean
    ) {
        FileManagerLog.debugWithTag(TAG, "initToolbarNormalMode needInit $needInit tapPosition $tapPosition current position $tabPosition")
        // Reports from tabs other than the selected one are ignored, so only the visible child
        // restores the normal toolbar.
        if (tapPosition == tabPosition) {
            exitEditModeViews()
            inEditMode = isAnyFrameSelected
            toolbar?.let { toolbar ->
                if (needInit) {
                    toolbar.menu.clear()
                    toolbar.setIsTitleCenterStyle(false)
                    toolbar.title = title
                    toolbar.inflateMenu(MenuIds.category_dfm_menu)
                }
                // While any frame is selected, the edit item is hidden and sort is disabled.
                toolbar.menu.findItem(ViewIds.actionbar_edit)?.isVisible = !isAnyFrameSelected
                toolbar.menu.findItem(ViewIds.navigation_sort)?.isEnabled = !isAnyFrameSelected
                updateToolbarItems(toolbar, !isChildDisplay)
                updateEditMenu(toolbar, isChildDisplay)
                // The preview callbacks get the last chance to adjust the menu after the local
                // updates.
                fileOperate?.updateMenu(toolbar.menu!!)
                baseActivity?.let { activity ->
                    ToolbarUtils.refreshMenu(toolbar, activity)
                }
            }
            setBackArrow(baseActivity?.supportActionBar)
        }
    }

    private fun updateEditMenu(toolbar: COUIToolbar, isChildDisplay: Boolean) {
        // The edit item shows as an icon only when the activity state is 1, no frame is selected,
        // and the fragment is in child display; otherwise it moves to overflow without an icon.
        toolbar.menu.findItem(ViewIds.actionbar_edit)?.let { item ->
            if (baseActivity?.state?.value == 1
                && !inEditMode && isChildDisplay
            ) {
                item.setIcon(DrawableResIds.color_tool_menu_ic_edit)
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
            } else {
                item.icon = null
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            }
        }
    }

    private fun updateToolbarItems(toolbar: COUIToolbar, show: Boolean) {
        // Search visibility follows FeatureFlags.isReady; settings visibility follows show, which
        // callers pass as !isChildDisplay.
        toolbar.menu.findItem(ViewIds.actionbar_search)?.let {
            it.isVisible = FeatureFlags.isReady()
        }
        toolbar.menu.findItem(ViewIds.action_setting)?.let {
            it.isVisible = show
        }
    }

    private fun updateMenuItemIcon(
        item: android.view.MenuItem,
        title: String?,
        animate: Boolean,
        iconRes: Int
    ) {
        // When the activity state is 2, no frame is selected and the fragment is in child display,
        // the item becomes a text entry in the overflow and no icon is set.
        if (baseActivity?.state?.value == 2
            && !inEditMode && isChildDisplay) {
            item.icon = null
            item.title = title
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            return
        }
        item.title = null
        // When animate is true the icon is set directly; when it is false the change goes through
        // AnimationHelper.
        if (animate) {
            item.setIcon(iconRes)
        } else {
            AnimationHelper.animateIconChange(item, iconRes, baseActivity)
        }
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
    }
    override fun onTabSelected(tab: TabLayout.Tab?) {
        FileManagerLog.debugWithTag(TAG, "onTabSelected $tab")
        tab?.let {
            // tabPosition is updated before loading so that loadCurrentFragmentData reaches the
            // newly selected child.
            tabPosition = it.position
            loadCurrentFragmentData()
            sortEntryView?.let {
                // The type-order control appears only on tab 4, which also gets the default sort
                // title.
                it.setTypeOrderVisible(4 == tabPosition)
                if(4 == tabPosition) {
                    it.setTypeOrder(
                        TypeSortPopupFactory.getDefaultSortTitle(
                            it.context
                        )
                    )
                }
            }
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
        FileManagerLog.debugWithTag(TAG, "onTabUnselected")
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
        FileManagerLog.debugWithTag(TAG, "onTabReselected")
    }

    override fun onActionDone(action: Int, success: Boolean, data: Any?): Boolean {
        FileManagerLog.debugWithTag(TAG, "onActionDone opType $action result $success data $data")
        // Only a successful action 4 is handled: the child's view model is set to selection mode
        // 1, edit mode ends, and the data goes to onFileRenamed. Anything else returns false.
        if (action == 4 && success) {
            (currentFragment?.getViewModel() as DFMFragmentViewModel?)?.setSelectionMode(1)
            currentFragment?.exitEditMode()
            viewModel.onFileRenamed(data)
            return true
        }
        return false
    }

    override fun onReturn() {
        // Runs on the main dispatcher in the activity's lifecycle scope. Navigation actions are
        // enabled only when the visible child's list is non-empty and no drag is active.
        activity?.lifecycle?.coroutineScope?.launch(Dispatchers.Main) {
            val currentFragment = currentFragment
            val childList: MutableList<FileItem2>? = currentFragment?.dataList

            val size = childList?.size ?: 0
            
            (baseActivity as? NavigationInterface)?.let {
                it.setNavigateItemAble(size > 0 && !DragUtils.isDragStarted(),
                    FileUtils2.containsCompressedFile(childList))
            }
        }
    }

    override fun onActionReloadData() {
        FileManagerLog.info(TAG, "refreshDataAfterAction")
        // Reloads through the parent view model and then leaves the child's edit mode.
        viewModel.loadData(LoaderControllerViewModel.get(parentFragment ?: this))
        currentFragment?.exitEditMode()
    }

    override fun isEmptyViewShown(): Boolean = currentFragment?.isEmptyViewShown() ?: false

    override fun isSelectionMode(): Boolean = currentFragment?.getFragmentViewModel()?.isSelectionMode() ?: false

    override fun getFileAdapter(): FileActionCallback? = FilePreviewView.FilePreviewViewHelper.getDefaultFileAdapter(this)

    override fun setEditable(mCanEdit: Boolean): Boolean = currentFragment?.updateSideNavigation(mCanEdit) ?: false

    override fun handleDrag(event: android.view.DragEvent): Boolean {
        // Built once, around the recycler view current at the first drag; later tab switches keep
        // this helper. Returns true only when the scroll offset changed.
        if (dragHelper == null) {
            dragHelper = DragScrollHelper(getRecyclerView())
        }
        // 处理拖拽滚动
        dragHelper?.handleDragScroll(event)
        // 如果发生了滚动，返回true表示事件已处理
        return dragHelper?.hasOffsetChanged() ?: false
    }

    fun resetToFirstTab() {
        viewPager?.currentItem = 0
    }

    fun registerDisconnectReceiver() {
        // Registers only once per receiver lifetime. On the disconnect action, outside child
        // display the activity goes back; in child display from the detail view the menu opens; in
        // child display not from the detail view nothing happens.
        if (null == receiver) {
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    val action = intent?.action
                    FileManagerLog.debugWithTag(
                        TAG,
                        "onReceive action:$action isChildDisplay:$isChildDisplay"
                    )
                    if (action == "com.oplus.filemanger.dfm.ACTION_DFS_DISCONNECT") {
                        if (!isChildDisplay) {
                            baseActivity?.onBackPressed()
                        } else if (fromDetail) {
                            activity?.let { atv ->
                                mainAction?.showMenu(-1, atv)
                            }
                        }
                    }
                }
            }
            val filter = IntentFilter()
            filter.addAction("com.oplus.filemanger.dfm.ACTION_DFS_DISCONNECT")
            AndroidCompatUtils.registerReceiverCompat(
                MyApplication.getAppContext(),
                receiver,
                filter
            )
        }
    }

    private fun reloadData() {
        FileManagerLog.debugWithTag(TAG, "reloadData")
        //移除重新加载的按钮
        fileEmptyController.hideEmptyView()
        //退出当前编辑模式
        currentFragment?.exitEditMode()
        //刷新连接
        DfmManager.refreshConnection()
        // The pager is shown again, but the sort bar and tabs stay invisible until
        // loadFinishLiveData reports a result.
        viewPager?.visibility = View.VISIBLE
        sortEntryView?.visibility = View.INVISIBLE
        tabLayout?.visibility = View.INVISIBLE
        viewModel.loadData(LoaderControllerViewModel.get(parentFragment ?: this))
    }

    private fun showDisconnectView(reason: DFMFileDisconnectReason?) {
        FileManagerLog.debugWithTag(TAG, "showDisconnectView: $reason")
        // hide viewpager and others
        viewPager?.visibility = View.GONE
        sortEntryView?.visibility = View.GONE
        tabLayout?.visibility = View.GONE
        val activity = baseActivity
        // The retry view is added only when an activity and coordinatorLayout exist; its retry
        // button calls reloadData.
        if (activity != null) coordinatorLayout?.let { coordinator ->
            fileEmptyController.showRetryView(activity, coordinator,
                "no_connection.json", object : RetryCallback {
                    override fun onRetry() {
                        reloadData()
                    }
                })
        }
        fileEmptyController.setEmptyTextViewId(StringRes.unable_to_connect_device)
        // A null reason gives the Bluetooth restart tip. NOT_SUPPORT_D2D and
        // FILE_DISCONNECT_OTHER_REASON share one message.
        val tips: String = when (reason) {
            null -> MyApplication.getAppContext().getString(StringRes.restart_bluetooth_tips)
            DFMFileDisconnectReason.NOT_SUPPORT_D2D -> MyApplication.getAppContext()
                .getString(StringRes.device_not_support_D2D)
            DFMFileDisconnectReason.PAD_NOT_SUPPORT_D2D -> MyApplication.getAppContext()
                .getString(StringRes.pad_not_support_D2D)
            DFMFileDisconnectReason.PHONE_NOT_SUPPORT_D2D -> MyApplication.getAppContext()
                .getString(StringRes.phone_not_support_D2D)
            DFMFileDisconnectReason.FILE_DISCONNECT_OTHER_REASON -> MyApplication.getAppContext()
                .getString(StringRes.device_not_support_D2D)
            DFMFileDisconnectReason.NONE -> MyApplication.getAppContext()
                .getString(StringRes.device_support_D2D)
        }
        fileEmptyController.setEmptyTip(0, tips)
        disconnected = true
        currentFragment?.dismissLoading()
        // postValue is used, so observers see false on the next main-loop pass.
        viewModel.emptyStateLiveData.postValue(false)
    }

    fun getTabPosition(): Int {
        return tabPosition
    }

    private inner class CategoryPagerAdapter : BaseFragmentPagerAdapter(this@CategoryDfmParentFragment) {
        /**
         * The item count comes from tabTitles while pages come from fragments, so the two lists
         * must have the same length.
         */
        override fun getItemCount(): Int {
            return tabTitles.size
        }

        override fun createFragment(position: Int): Fragment {
            return fragments[position]
        }

        override fun getPageTitle(position: Int): CharSequence {
            return tabTitles[position]
        }

        /**
         * 返回当前fragment的位置
         */
        override fun getItemPosition(obj: Any): Int {
            // A child's position is its index in fragments, or -1 when it is not there; other
            // objects use the base behaviour.
            return if (obj is CategoryDfmFragment) {
                fragments.indexOf(obj)
            } else {
                super.getItemPosition(obj)
            }
        }

    }

    private fun initViewPager() {
        viewPager?.let {
            // The offscreen limit equals the tab count, so every child page stays alive.
            it.offscreenPageLimit = tabTitles.size
            val pagerAdapter = CategoryPagerAdapter()
            it.adapter = pagerAdapter
            it.overScrollMode = View.OVER_SCROLL_NEVER
            it.setCurrentItem(0)
        }
        tabLayout?.let {
            viewPager?.let { vp ->
                it.setupWithViewPager(vp, false)
                it.addOnTabSelectedListener(this)
                it.setUpdateindicatorposition(true)
            }
        }
    }

    fun hideLoadingExcept(position: Int) {
        // Dismisses loading in every child except the given one; an out-of-range position
        // dismisses all of them.
        val size = fragments.size
        for (i in 0 until size) {
            if (i != position) {
                FileManagerLog.debugWithTag(TAG, "hideShowLoading position $i")
                val frag = getFragmentAt(i)
                frag?.dismissLoading()
            }
        }
    }

    private fun consumePendingFlag(): Boolean {
        // Read-and-clear, so a pending flag affects exactly one icon refresh.
        val value = pendingFlag
        pendingFlag = false
        return value
    }

    override fun setMenuVisible(visible: Boolean) {
        this.isChildDisplay = visible
        // Written back to the arguments so that initArguments restores it on the next attach.
        arguments?.putBoolean("childdisplay", isChildDisplay)
        toolbar?.let {
            updateToolbarItems(it, !isChildDisplay)
            updateEditMenu(it, isChildDisplay)
            refreshScanModeItemIcon(true)
        }
        baseActivity?.supportActionBar?.let {
            // The up arrow stays hidden while the visible child has a pending load.
            if(currentFragment?.isLoadPending() == true){
                it.setDisplayHomeAsUpEnabled(false)
            }else{
                it.setDisplayHomeAsUpEnabled(!isChildDisplay)
            }
        }
    }

    companion object{
        private const val TAG = "DfmParentFragment"

         /**
          * Sets only the title and path; childdisplay, loaddata and fromDetail fall back to false
          * in initArguments.
          */
         fun createInstance(deviceName: String, path: String): CategoryDfmParentFragment {
            val fragment = CategoryDfmParentFragment()
            val bundle = Bundle()
            bundle.putString("P_TITLE", deviceName)
            bundle.putString("CurrentPath", path)
            fragment.setArguments(bundle)
            return fragment
        }
    }
}
