/*
 * Keeps the three tab pages in one container, finds them by fragment tag, and switches between
 * them with show and hide transactions driven by the bottom bar. currentPosition is the state
 * shared by the whole class: it routes menu items, tool bar calls, folder picker results and back
 * presses to the page shown. onCreate picks the first tab from saved state or the intent before
 * super runs, initViews wires the bar and shows that tab, and later switches load the page once
 * the activity is started. The getters that ask about the browse page return null or a default
 * until that page has been created.
 */
package com.oplus.filemanager.main.ui

import android.app.Activity
import android.os.Bundle
import android.view.DragEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import app.callback.FileListCallback
import app.filelist.BaseVMFragment
import app.filelist.FileItem
import com.velvatra.common.dragselection.DragUtils
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import com.oplus.encrypt.EncryptActivity
import com.velvatra.common.interfaces.TransformNextFragmentListener
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.PermissionUtils
import com.oplus.filemanager.MainApi
import com.oplus.filemanager.R
import com.oplus.filemanager.main.view.NavigationPanelAnimator
import com.oplus.filemanager.parentchild.ui.MainCombineFragment
import com.oplus.filemanager.parentchild.ui.MainLabelCombinationFragment
import com.oplus.filemanager.parentchild.ui.MainParentFragment
import com.oplus.filemanager.recent.ui.MainRecentFragment
import com.oplus.labelmanager.AddFileLabelController
import com.oplus.selectdir.SelectPathController
import com.velvatra.common.controller.navigation.NavigationType
import navigation.NavigationInterfaceForMain

/**
 * The main screen: a bottom tab bar over three pages, recent files, browse (the parent/child
 * category page) and labels. The pages are the project's fragments; this activity only switches
 * between them and answers MainApi and the fragments about the page shown.
 */
open class MainActivity : EncryptActivity(), TransformNextFragmentListener, FileListCallback, NavigationInterfaceForMain,
    NavigationBarView.OnItemSelectedListener {

    companion object {
        private const val TAG = "MainActivity"
        /**
         * Tab indices double as indices into TAB_TAGS and into the bar's menu items, since
         * refreshIndicator calls menu.getItem(currentPosition); this order has to match the menu's
         * order.
         */
        private const val TAB_RECENT = 0
        private const val TAB_BROWSE = 1
        private const val TAB_LABEL = 2
        /**
         * After recreation the fragment manager still holds the pages under these tags, so showTab
         * finds and shows them instead of adding a second copy.
         */
        private val TAB_TAGS = arrayOf("main_recent", "main_combine", "main_label")

        /** True while a main screen is being torn down, so others don't start a second one then. */
        private var launchBlocked = false

        /**
         * Callable from Java without going through the companion.
         */
        @JvmStatic
        fun isLaunchBlocked(): Boolean = launchBlocked
    }

    /**
     * Assigned in initViews; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var navigationTabView: BottomNavigationView
        private set
    var coverLayout: ViewGroup? = null
        private set
    /**
     * Set in initViewModel and null before that.
     */
    var mainViewModel: MainActivityViewModel? = null
        private set

    /**
     * Index of the tab shown. onCreate sets it from saved state or the intent, onSaveInstanceState
     * stores it, and showTab updates it only after its transaction has committed.
     */
    private var currentPosition = TAB_RECENT
    /**
     * Read only by canRespondToClick, so turning it off makes that method report false.
     */
    private var viewPagerScrollEnabled = true
    private var fromRemoteComputer = false
    /**
     * True from onStop until the next onResume.
     */
    private var inBackground = false
    /**
     * Both controllers are created on first use and receive the activity's lifecycle.
     */
    private val selectPathController by lazy { SelectPathController(lifecycle) }
    private val addFileLabelController by lazy { AddFileLabelController(lifecycle) }
    private val navigationPanel = NavigationPanelAnimator()

    override fun getLayoutId(): Int = R.layout.main_activity

    override fun initViewModel() {
        // The view model is scoped to the activity, and the two loads run each time the activity
        // is created.
        mainViewModel = ViewModelProvider(this)[MainActivityViewModel::class.java].apply {
            loadOWorkAlreadyShow()
            checkOWorkVisibility()
        }
    }

    /**
     * The listener is attached before the first showTab, so tab changes made later through the bar
     * (including setCurrentChildFragment) come back through showTab.
     */
    override fun initViews() {
        navigationTabView = findViewById(R.id.navigation_tab)
        coverLayout = findViewById(R.id.cover_layout)
        navigationTabView.setOnItemSelectedListener { item ->
            showTab(
                when (item.itemId) {
                    // Any item id other than browse or label falls back to the recent tab.
                    R.id.tab_browse -> TAB_BROWSE
                    R.id.tab_label -> TAB_LABEL
                    else -> TAB_RECENT
                }
            )
            // Returning true lets the bar mark the tapped item as selected.
            true
        }
        // Shows the tab chosen in onCreate. If the activity is not started yet, showTab skips the
        // load and onPermissionSuccess performs it instead.
        showTab(currentPosition)
        MainApi.onActivityCreated(this)
    }

    override fun initData() {}

    /**
     * Both action and data are ignored; the page shown is simply refreshed.
     */
    override fun refreshCurrentPage(action: String?, data: String?) {
        refreshCurrentBaseFragment()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreate, so a recreated activity reopens the same tab.
        outState.putInt("current_position", currentPosition)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A page the intent asks for (documents, recycle bin, an app's or the computer's files) is the browse page's.
        val jump = listOf("is_open_parent_document_activity", "JUMP_RECYCLE_BIN", "JUMP_SUPER_APP", "JUMP_REMOTE_MAC")
            .any { intent?.getBooleanExtra(it, false) == true }
        // A saved position wins over the intent. For example, saved state holding 2 opens labels
        // even when JUMP_RECYCLE_BIN is set; with no saved state and that extra set, the browse
        // tab (1) opens; otherwise recent (0). This line runs before super.onCreate.
        currentPosition = savedInstanceState?.getInt("current_position", TAB_RECENT) ?: if (jump) TAB_BROWSE else TAB_RECENT
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        inBackground = false
    }

    /** Each resume checks the permission; with it granted, the page shown loads its content. */
    override fun onPermissionSuccess(permissionType: Boolean?) {
        super.onPermissionSuccess(permissionType)
        // Loads the page only if it is a BaseVMFragment whose view already exists.
        loadCurrentPage()
    }

    /**
     * The toolbars hand their menu items here (ToolbarUtils): the page shown handles them; on a wide
     * browse page the side list's toolbar (search, settings, edit) is its parent fragment's.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handlers are tried in order, and || stops at the first one that returns true: the page
        // shown, then the browse page's side list found by tag, then the framework. On the recent
        // tab the side list is null and is skipped.
        val page = getPage(currentPosition) as? BaseMainFragment
        val sideList = (page as? MainCombineFragment)?.childFragmentManager?.findFragmentByTag("main_category_fragment")
        return page?.onMenuItemSelected(item) == true || (sideList as? MainParentFragment)?.onMenuItemSelected(item) == true ||
            super.onOptionsItemSelected(item)
    }

    /**
     * Does nothing when the page is missing, has no view yet, or is not a BaseVMFragment.
     */
    private fun loadCurrentPage() {
        (getPage(currentPosition) as? BaseVMFragment<*>)?.takeIf { it.view != null }?.onResumeLoadData()
    }

    override fun onStop() {
        super.onStop()
        inBackground = true
    }

    /** The toolbar a page makes the action bar (the browse page's list, a label's files) gets that page's items. */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        (getPage(currentPosition) as? BaseMainFragment)?.onCreateOptionsMenu(menu, menuInflater)
        // Returning true always shows the menu, even when no page filled it.
        return true
    }

    /** A list in selection mode asks for its tool bar: the page shown brings up its own. */
    override fun showNavigation() {
        // Browse is the else branch, so any position other than recent or label goes to the browse
        // page.
        if (currentPosition == TAB_RECENT) {
            getCurrentRecentFragment()?.showNavigation(navigationPanel, true)
        } else if (currentPosition == TAB_LABEL) {
            getLabelCombinationFragment()?.showNavigationPanel(navigationPanel)
        } else {
            getMainCombineFragment()?.showNavigationByCategory(navigationPanel)
        }
    }

    /**
     * Mirrors showNavigation: recent hides its panel through the same call with false, labels hide
     * their items, and browse hides the bar for its selected category.
     */
    override fun hideNavigation() {
        if (currentPosition == TAB_RECENT) {
            getCurrentRecentFragment()?.showNavigation(navigationPanel, false)
        } else if (currentPosition == TAB_LABEL) {
            getLabelCombinationFragment()?.hideNavigationItems(navigationPanel)
        } else {
            getMainCombineFragment()?.let { it.hideNavigation(it.getSelectedCategoryType()) }
        }
    }

    /**
     * The label tab ignores this call. Browse passes false for the multi-select, pinned and
     * no-file flags, with hasExternal last; recent receives hasExternal as hasAndroidData.
     */
    override fun setNavigateItemAble(isEnable: Boolean, hasDrm: Boolean, hasExternal: Boolean) {
        if (currentPosition == TAB_BROWSE) {
            getMainCombineFragment()?.setNavigateItemAble(isEnable, hasDrm, false, false, false, hasExternal)
        } else if (currentPosition == TAB_RECENT) {
            getCurrentRecentFragment()?.navigationController?.setNavigateItemAble(isEnable, hasDrm, hasAndroidData = hasExternal)
        }
    }

    /** A browse page that picks its bar (the recycle bin's normal and edit bars); the tab bar stays. */
    override fun showNavigation(type: NavigationType, showTab: Boolean) {
        getMainCombineFragment()?.updateNavigation(type, null, showTab)
    }

    override fun resetNavigation() = hideNavigation()

    override fun onNavigationReady(callback: () -> Unit) {
        // Posting to the bar's view queues the callback on the main thread, so it runs after the
        // current work rather than inside this call.
        navigationTabView.post(callback)
    }

    override fun updateNavigationItems(
        isEnable: Boolean,
        hasDrm: Boolean,
        isMultiSelected: Boolean,
        isPinnedSelected: Boolean,
        noFileSelected: Boolean
    ) {
        // Here the external-storage flag is always false, unlike setNavigateItemAble.
        getMainCombineFragment()?.setNavigateItemAble(isEnable, hasDrm, isMultiSelected, isPinnedSelected, noFileSelected, false)
    }

    /** The tool bar's items (its controller makes this activity their listener) go to the page shown. */
    override fun onNavigationItemSelected(item: MenuItem): Boolean =
        (getPage(currentPosition) as? BaseMainFragment)?.onNavigationItemSelected(item) ?: false

    /** A page asks for the folder picker (request 77: new shortcut folders). */
    override fun transformToNextFragment(requestCode: Int) {
        // requestCode travels to the picker unchanged.
        selectPathController.showDialog(supportFragmentManager, requestCode)
    }

    /** The folder picker hands the picked paths back here: they go to the recent or the browse page. */
    override fun onItemsInserted(insCount: Int, insertedItems: List<*>?) {
        if (currentPosition == TAB_RECENT) {
            // Recent results are routed through MainApi; the browse page receives only the String
            // entries, and items of other types are dropped.
            getCurrentRecentFragment()?.let { MainApi.fromSelectPathResult(it, insCount, insertedItems) }
            return
        }
        getMainCombineFragment()?.fromSelectPathResult(insCount, insertedItems?.filterIsInstance<String>())
    }

    /**
     * The query is used as the picker dialog's title.
     */
    override fun onPathNavigated(query: String?) = selectPathController.showDialogWithTitle(supportFragmentManager, query)

    override fun isLoading(): Boolean = selectPathController.isDialogShowing()

    override fun onRefreshed() = refreshCurrentBaseFragment()

    /**
     * totalSize is used as the picker's request code.
     */
    override fun onItemCountChanged(totalSize: Int) = transformToNextFragment(totalSize)

    /** The selection bar's label item (the file controller's showAddLabelDialog) opens the add-label panel for the files. */
    override fun onFilesLoaded(displayList: ArrayList<*>?) {
        // A null list opens the panel with no files. Non-FileItem entries are dropped, and the
        // panel gets a new ArrayList.
        addFileLabelController.showPanel(supportFragmentManager, ArrayList(displayList.orEmpty().filterIsInstance<FileItem>()))
    }

    override fun onDestroy() {
        // launchBlocked is true only while super.onDestroy runs on a finishing activity; a destroy
        // for recreation leaves it false.
        launchBlocked = isFinishing
        super.onDestroy()
        launchBlocked = false
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Each page type is asked to handle back; the activity handles it only when the page
        // returns false or is of another type.
        val handled = when (val page = getPage(currentPosition)) {
            is MainCombineFragment -> page.pressBack()
            is MainLabelCombinationFragment -> page.pressBack()
            is MainRecentFragment -> page.pressBack()
            else -> false
        }
        if (!handled) {
            super.onBackPressed()
        }
    }

    /** Shows the page of the given tab, creating it on first use and hiding the others. */
    private fun showTab(position: Int) {
        // All three tags are visited in one transaction: the chosen page is shown, or created on
        // first use, and every other existing page is hidden.
        val transaction = supportFragmentManager.beginTransaction()
        TAB_TAGS.forEachIndexed { index, tag ->
            val page = supportFragmentManager.findFragmentByTag(tag)
            if (index == position) {
                if (page == null) {
                    transaction.add(R.id.main_container, createPage(index), tag)
                } else {
                    transaction.show(page)
                }
            } else if (page != null) {
                transaction.hide(page)
            }
        }
        // commitNow runs the transaction at once, so getPage sees the new page as soon as this
        // returns.
        transaction.commitNow()
        currentPosition = position
        FileManagerLog.debugWithTag(TAG, "showTab $position")
        // A page shown after the start loads at once; posted, so the pages it holds are added first.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            window.decorView.post { loadCurrentPage() }
        }
    }

    /**
     * Any index other than browse or label creates the recent page.
     */
    private fun createPage(position: Int): Fragment = when (position) {
        TAB_BROWSE -> MainCombineFragment()
        TAB_LABEL -> MainLabelCombinationFragment()
        else -> MainRecentFragment()
    }

    /**
     * A position outside 0..2 throws ArrayIndexOutOfBoundsException.
     */
    private fun getPage(position: Int): Fragment? =
        supportFragmentManager.findFragmentByTag(TAB_TAGS[position])

    fun getMainCombineFragment(): MainCombineFragment? = getPage(TAB_BROWSE) as? MainCombineFragment

    fun getLabelCombinationFragment(): MainLabelCombinationFragment? =
        getPage(TAB_LABEL) as? MainLabelCombinationFragment

    fun getCurrentPosition(): Int = currentPosition

    /**
     * Returns -1 when the browse page has not been created.
     */
    fun getCategoryType(): Int = getMainCombineFragment()?.getSelectedCategoryType() ?: -1

    fun getCategoryChildPath(): String? = getMainCombineFragment()?.getOTGPath()

    fun getCategoryCurrentPath(): String? = getMainCombineFragment()?.getCurrentPath()

    fun getCurrentCategoryPath(): String? = getCategoryCurrentPath()

    fun getCategoryItemTimeLong(): Long? = getMainCombineFragment()?.getShowingLabelId()

    fun getCategoryItemTime(position: Int): Long? = getMainCombineFragment()?.getLabelIdByCategoryType(position)

    fun getCategoryFilePath(): String? = getMainCombineFragment()?.getShowingShortCutFilePath()

    fun getCategoryItemName(position: Int): String? =
        getMainCombineFragment()?.getShortcutFilePathByCategoryType(position)

    fun getCategoryFilePaths(): Array<String>? = getMainCombineFragment()?.getShowingSuperAppFilePaths()

    fun getCategoryItemPaths(position: Int): Array<String>? =
        getMainCombineFragment()?.getSuperAppFilePathsByCategoryType(position)

    fun setCategoryItemPosition(position: Int) {
        // The position is passed on as the category type, with no bundle.
        setCurrentChildFragment(position, null)
    }

    /**
     * Prefers the recent tab's page and falls back to the recent fragment held inside the browse
     * page.
     */
    fun getCurrentRecentFragment(): MainRecentFragment? =
        getPage(TAB_RECENT) as? MainRecentFragment ?: getMainCombineFragment()?.getCurrentRecentFragment()

    fun refreshRecentFragment() {
        getCurrentRecentFragment()?.onResumeLoadData()
    }

    fun getCurrentPageChildFragment(): Fragment? = getPage(currentPosition)

    fun isParentChildMode(): Boolean = currentPosition == TAB_BROWSE

    fun isRecentFragmentShowing(): Boolean = currentPosition == TAB_RECENT

    fun isStorageFragmentShowing(): Boolean =
        currentPosition == TAB_BROWSE && getMainCombineFragment()?.isStorageDetailType() == true

    fun isMainCategoryShowing(): Boolean =
        currentPosition == TAB_BROWSE && getMainCombineFragment()?.isMainCategoryShowing() == true

    /** Opens the given category in the browse page; false when the page can't take it. */
    fun setCurrentChildFragment(categoryType: Int, bundle: Bundle?): Boolean {
        if (currentPosition != TAB_BROWSE) {
            // Selecting the bar item invokes the listener, which runs showTab(TAB_BROWSE) and
            // commits immediately, so the browse page exists for the lookup below.
            navigationTabView.selectedItemId = R.id.tab_browse
        }
        val combine = getMainCombineFragment() ?: return false
        combine.setCurrentChildFragment(categoryType, bundle)
        return true
    }

    fun sendBundleToCategory(categoryType: Int, bundle: Bundle) {
        setCurrentChildFragment(categoryType, bundle)
    }

    fun refreshCurrentBaseFragment() {
        // The first matching branch wins, so the two specific page types are tested before the
        // general BaseMainFragment case.
        when (val page = getPage(currentPosition)) {
            is MainCombineFragment -> page.refreshCurrentFragment()
            is MainRecentFragment -> page.onResumeLoadData()
            is BaseMainFragment -> page.refreshContent()
        }
    }

    fun handleActivityCreated() {
        refreshIndicator()
    }

    fun handleDragOnNavigation(view: View?, event: DragEvent?, activity: Activity): Boolean? {
        FileManagerLog.debugWithTag(TAG, "handleDragOnNavigation $activity")
        // Returns null when the browse page does not exist.
        return getMainCombineFragment()?.handleDragDrop(view, event)
    }

    fun setViewPagerScrollEnabled(enabled: Boolean) {
        viewPagerScrollEnabled = enabled
    }

    fun canRespondToClick(): Boolean = viewPagerScrollEnabled

    /** Whether files are being dragged (MainApi.isDragging asks it before it opens a dialog). */
    fun isUserNavigationShown(): Boolean = DragUtils.isDragStarted()

    /**
     * Both GONE and INVISIBLE count as hidden.
     */
    fun isNavigationHidden(): Boolean = navigationTabView.visibility != View.VISIBLE

    fun getChildNavigationView(): View? = navigationTabView

    /**
     * Reports 0 while the bar is hidden; the two methods below return the same value.
     */
    fun getNavigationHeight(): Int = if (isNavigationHidden()) 0 else navigationTabView.height

    fun getNavigationBarHeight(): Int = getNavigationHeight()

    fun getTaskBarHeight(): Int = getNavigationHeight()

    fun updateNavigationVisibility() {
        // Edit mode on the browse page hides the bar. With no browse page the bar stays visible.
        val editing = getMainCombineFragment()?.isInEditMode() == true
        navigationTabView.visibility = if (editing) View.GONE else View.VISIBLE
    }

    fun initSideNavigation() {
        updateNavigationVisibility()
    }

    fun refreshIndicator() {
        // Checks the menu item at the current index, so this relies on the menu having an item for
        // each tab.
        navigationTabView.menu.getItem(currentPosition).isChecked = true
    }

    fun onMainCompainViewInit() {
        refreshIndicator()
    }

    fun onChildFragmentChanged() {
        updateNavigationVisibility()
    }

    fun onLabelFragmentCreated() {
        refreshIndicator()
    }

    fun updateToolbar() {
        invalidateOptionsMenu()
    }

    fun shouldShowLabelRoot(): Boolean = currentPosition == TAB_LABEL

    /**
     * Returns 2 on the label tab and 1 everywhere else.
     */
    fun getDisplayMode(): Int = if (currentPosition == TAB_LABEL) 2 else 1

    fun isInBackground(): Boolean = inBackground

    /**
     * Returns false without the extra, and true only when it names a package other than this one.
     */
    fun isFromExternal(): Boolean = intent?.getStringExtra("launcher_pkg")?.let { it != packageName } ?: false

    fun setFromRemoteComputer(fromRemote: Boolean) {
        fromRemoteComputer = fromRemote
    }

    fun openOWork() {
        // When the package has no launch intent, nothing is started.
        packageManager.getLaunchIntentForPackage(MainActivityViewModel.OWORK_PACKAGE_NAME)?.let {
            startActivity(it)
        }
    }

    /** True when the files permission is granted; unless checkOnly, asks for it otherwise. */
    fun actionCheckPermission(checkOnly: Boolean): Boolean {
        // For example, with the permission missing, checkOnly true returns false without asking,
        // while false asks and still returns false right away.
        val granted = PermissionUtils.hasAllFilesPermission()
        if (!granted && !checkOnly) {
            checkPermission()
        }
        return granted
    }
}
