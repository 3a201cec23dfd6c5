/*
 * Hosts a two-pane screen: a parent category list in the master container and one child page in
 * the detail container, or only the detail pane when the window is narrow. categoryType names the
 * page in the detail pane and also builds its fragment tag, so tag lookups, saved state and
 * argument filling all depend on it being set before they run. Opening a page on top of another
 * pushes the old type onto categoryStack and adds the new fragment to the back stack, and
 * backPreviousFragment pops both. Menu, back, resume and UI-config events go to secondFragment,
 * either directly when it is a BaseMainFragment or through RouterUtil keyed by categoryType.
 * updateLayoutVisibility sizes the panes with a guideline and sets childDisplay, which is copied
 * into every child's arguments.
 */
package com.oplus.filemanager.parentchild.ui

import android.app.Activity
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.Guideline
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.RecyclerView
import app.filebrowser.FileBrowserLauncher
import app.filelist.BaseVMFragment as IChildFragment
import app.compat.MediaStoreCompat
import com.velvatra.common.MyApplication
import com.velvatra.common.controller.navigation.NavigationController
import com.velvatra.common.controller.navigation.NavigationType
import com.velvatra.common.fileutils.UriHelper
import com.velvatra.common.helper.uiconfig.UIConfigMonitor
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.Log
import com.velvatra.common.utils.PermissionUtils as PermissionUtil
import com.velvatra.common.utils.WindowUtils as StorageUtil
import com.velvatra.common.view.NavigationView
import com.oplus.filemanager.interfaze.selronor.ISelroNor
import com.oplus.filemanager.main.ui.BaseMainFragment
import com.oplus.filemanager.main.ui.MainActivity
import com.oplus.filemanager.main.ui.category.MainCategoryFragment
import com.oplus.filemanager.main.view.NavigationPanelAnimator as NavigationBarHelper
import com.oplus.filemanager.router.RouterUtil
import extension.FileExtensionConfig as IDocumentExtensionType
import app.helper.CategoryHelper
import com.velvatra.common.utils.DensityUtils
import main.R
import mainhelper.MainFragmentHelper
import app.screen.fold.ConfigEvent as BaseUIConfig
import app.screen.fold.ScreenFoldConfig
import com.velvatra.common.R as CommonR
import coui.R as CouiR

/**
 * The lifecycle order matters: onCreate restores the category state, initView looks up the
 * containers, and onViewCreated binds fragments into them.
 */
class MainCompainFragment : BaseMainFragment() {

    /**
     * View references filled in initView; they stay null until then, so every use below is
     * null-safe.
     */
    private var masterContainer: FragmentContainerView? = null
    private var detailContainer: FragmentContainerView? = null
    private var detailContainerLayout: FrameLayout? = null
    private var dividerLine: View? = null
    private var guideline: Guideline? = null
    private var navigationView: NavigationView? = null

    /**
     * Category shown in the detail pane, starting at CATEGORY_PHONE. It is also the suffix of the
     * child fragment tag, so 1006 gives the tag mainf1006.
     */
    private var categoryType = CATEGORY_PHONE
    /**
     * Category that was showing before the last switch in startChildFragment; -1 means none.
     * backPreviousFragment falls back to it only when categoryStack is empty.
     */
    private var previousCategoryType: Int = -1
    /**
     * Categories pushed by startChildFragment when a page opens over another. The last element is
     * the page to return to, and element 0 is the one the parent list highlights.
     * setCurrentChildFragment clears it.
     */
    private var categoryStack = ArrayList<Int>()
    /**
     * Only stored and read back through setMainVisible and isMainVisible.
     */
    private var mainVisible = false

    /**
     * Parent pane fragment. It is set to null when the screen falls back to the full-width
     * category page.
     */
    private var mainFragment: Fragment? = null
    /**
     * Page in the detail pane; menu, back, resume, permission and config events are all forwarded
     * to it.
     */
    private var secondFragment: Fragment? = null
    /**
     * Looked up by category before a new child fragment is created, and cleared in onDestroy.
     */
    private val fragmentCache = HashMap<Int, Fragment>()

    /**
     * True only while both panes are visible; set in updateLayoutVisibility and written into child
     * arguments under KEY_CHILD_DISPLAY.
     */
    private var childDisplay = true

    /**
     * Non-null only when onCreate received a saved bundle; bindFragments uses it to choose between
     * reattaching existing fragments and creating new ones.
     */
    private var savedState: Bundle? = null

    /**
     * Makes the delayed ISelroNor binding in onResumeLoadData happen at most once per instance.
     */
    private var hasLoadedAllFile = false

    /**
     * Created on first use with this fragment's lifecycle and the child navigation view id; every
     * navigation-bar method below shares this one instance.
     */
    private val navigationController: NavigationController by lazy {
        NavigationController(
            this@MainCompainFragment.lifecycle,
            navViewId = R.id.navigation_tool_for_child
        )
    }

    /**
     * Resolved through Injector on first access and may be null; putDocumentArguments then writes
     * null for the format list and the query.
     */
    val documentExtensionType: IDocumentExtensionType? by lazy {
        Injector.injectFactory<IDocumentExtensionType>()
    }

    override fun getLayoutResId(): Int {
        return R.layout.main_compain_fragment
    }

    override fun initData(savedInstanceState: Bundle?) {}

    override fun refreshContent() {}

    /**
     * Content lives in child fragments, so this host returns no RecyclerView and no ViewModel of
     * its own.
     */
    override fun getRecyclerView(): RecyclerView? {
        return null
    }

    override fun getViewModel(): ViewModel? {
        return null
    }

    /**
     * Restores what onSaveInstanceState wrote: the current and previous category and the stack,
     * stored as a size plus one int per index, so size 2 means the keys key_list_category_type0
     * and key_list_category_type1.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        savedInstanceState?.let {
            categoryType = it.getInt(KEY_CATEGORY_TYPE, CATEGORY_PHONE)
            previousCategoryType = it.getInt(KEY_PREVIOUS_CATEGORY_TYPE, -1)
            val count = savedInstanceState.getInt(KEY_LIST_SIZE, 0)
            if (count > 0) {
                repeat(count) { i ->
                    val categoryType = savedInstanceState.getInt(KEY_LIST_PRE + i, -1)
                    // A missing entry reads back as -1 and is skipped, so only positive types are
                    // pushed, in their saved order.
                    if (categoryType > 0) {
                        categoryStack.add(categoryType)
                    }
                }
            }
            // Kept so bindFragments knows that fragments may already exist in childFragmentManager
            // after recreation.
            savedState = savedInstanceState
        }
        super.onCreate(savedInstanceState)
    }

    /**
     * Finds the containers, divider, guideline and navigation view, then tells MainActivity that
     * these views exist.
     */
    override fun initView(view: View) {
        masterContainer = view.findViewById(R.id.fragment_container_view_master)
        detailContainer = view.findViewById(R.id.fragment_container_view_detail)
        detailContainerLayout = view.findViewById(R.id.fragment_container_view_detail_container)
        dividerLine = view.findViewById(R.id.divider_line)
        guideline = view.findViewById(R.id.guide_line)
        navigationView = view.findViewById(R.id.navigation_tool_for_child)
        (activity as? MainActivity)?.onMainCompainViewInit()
    }

    /**
     * Binding waits until the view exists because it changes container visibility and commits into
     * the containers.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindFragments()
    }

    /**
     * After recreation (savedState set) fragments found by tag are reused and mostly only
     * visibility changes; on a fresh start the parent comes from MainFragmentHelper and replace
     * transactions are committed. The kind of fragment found or returned decides the layout: a
     * MainParentFragment means two panes, a MainCategoryFragment means the category page fills the
     * detail pane alone.
     */
    fun bindFragments() {
        if (savedState != null) {
            val currentWindowType = StorageUtil.getCurrentWindowType(activity)
            Log.d(TAG, "currentWindowType $currentWindowType screenChangeState ${UIConfigMonitor.getScreenStateValue()}")
            // A small screen or window type 1 shows only the detail pane, so no parent fragment is
            // bound on this path.
            if (UIConfigMonitor.isSmallScreen() || currentWindowType == 1) {
                // 只显示子页面
                if (categoryType == CATEGORY_MAIN) {
                    // The category page is found under its tag, e.g. mainf2051, or a fresh main
                    // fragment is built.
                    secondFragment = childFragmentManager.findFragmentByTag(getChildFragmentTag())
                        ?: MainFragmentHelper.createMainFragment()
                } else {
                    activity?.let {
                        val currentFragment =
                            childFragmentManager.findFragmentByTag(getChildFragmentTag()) ?: RouterUtil.getFragment(
                                it,
                                categoryType
                            )
                        secondFragment = currentFragment
                    }
                }
                // Detail pane alone: childDisplay becomes false and the detail layout takes the
                // full width.
                updateLayoutVisibility(false, true)

            } else {
                // 父子页面同时显示
                val parent = childFragmentManager.findFragmentByTag(MAIN_CATEGORY_FRAGMENT)
                if (parent is MainParentFragment) {
                    // Tells the restored parent which category to highlight.
                    parent.arguments?.putInt(KEY_SELECT_CATEGORY_TYPE, categoryType)
                    mainFragment = parent
                    updateLayoutVisibility(true, true)
                    activity?.let {
                        if (categoryType == CATEGORY_MAIN) {
                            Log.d(TAG, "bindFragments second is CATEGORY_MAIN")
                            // 主页面，绑定1006
                            categoryType = CATEGORY_PHONE
                            // Because categoryType was just set to 1006, setCurrentChildFragment
                            // takes its same-category path when secondFragment is already set and
                            // only reloads; otherwise it builds the phone page and replaces the
                            // detail content.
                            dispatchCategoryToParent(CATEGORY_PHONE, null)
                            setCurrentChildFragment(CATEGORY_PHONE, null)
                        } else {
                            // 绑定已有的子fragment，没有时重新创建
                            secondFragment = childFragmentManager.findFragmentByTag(getChildFragmentTag())
                            if (secondFragment == null) {
                                // A freshly built child gets default arguments for categoryType,
                                // with no caller bundle merged.
                                secondFragment = RouterUtil.getFragment(it, categoryType)
                                resetChildFragmentBundle()
                            }
                        }
                    }
                } else if (parent is MainCategoryFragment) {
                    // 过去为全局页面
                    categoryType = CATEGORY_MAIN
                    // The fragment under the parent tag is the category page itself, so it becomes
                    // the child and only the detail pane stays visible.
                    secondFragment = parent
                    updateLayoutVisibility(false, true)
                } else if (parent == null) {
                    // 没有保存的父页面时，重建子页面和父页面
                    setCurrentChildFragment(CATEGORY_PHONE, null)
                    // The child is set first so that ensureParentFragment creates the parent with
                    // categoryType already 1006 and highlights it.
                    ensureParentFragment()
                }
            }
            (getBaseVMActivity() as? MainActivity)?.let {
                // MainActivity is told the child changed on every restore path.
                it.onChildFragmentChanged()
            }
        } else {
            // Fresh start: a parent already registered under MAIN_CATEGORY_FRAGMENT is reused,
            // otherwise MainFragmentHelper builds one.
            val parent = (childFragmentManager.findFragmentByTag(MAIN_CATEGORY_FRAGMENT)
                ?: MainFragmentHelper.createMainFragment())!!
            if (parent is MainParentFragment) {
                parent.arguments?.putInt(KEY_SELECT_CATEGORY_TYPE, categoryType)
                mainFragment = parent
                // The fixed tag lets a later restore find this parent through findFragmentByTag.
                childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container_view_master, parent, MAIN_CATEGORY_FRAGMENT).commit()
                updateLayoutVisibility(true, true)
                activity?.let {
                    val currentFragment =
                        childFragmentManager.findFragmentByTag(getChildFragmentTag())
                            ?: RouterUtil.getFragment(it, categoryType)
                    secondFragment = currentFragment
                    // The child's arguments are filled before the commit, so they are in place
                    // when it is attached.
                    secondFragment?.let { fragment ->
                        resetChildFragmentBundle()
                        childFragmentManager.beginTransaction()
                            .replace(R.id.fragment_container_view_detail, fragment, getChildFragmentTag())
                            .commit()
                    }
                }
            } else if (parent is MainCategoryFragment) {
                // categoryType becomes CATEGORY_MAIN before the commit, so the category page is
                // tagged mainf2051, the tag that backToShowCategoryFragment later looks up.
                categoryType = CATEGORY_MAIN
                secondFragment = parent
                childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container_view_detail, secondFragment!!, getChildFragmentTag())
                    .commit()
                updateLayoutVisibility(false, true)
            }

        }
        Log.d(TAG, "bindFragments main:$mainFragment second:$secondFragment")
    }

    /**
     * Fills default arguments for the current category, with no caller bundle merged.
     */
    private fun resetChildFragmentBundle() {
        updateChildFragmentBundle(null)
    }

    /**
     * Tag of the child for the current category, e.g. categoryType 1009 gives mainf1009. Changing
     * categoryType changes which fragment every later lookup finds.
     */
    fun getChildFragmentTag(): String {
        return "$TAG_F${categoryType}"
    }

    /**
     * Same tag scheme for any type, e.g. CATEGORY_MAIN gives mainf2051.
     */
    fun getFragmentTagForType(type: Int): String {
        return "$TAG_F${type}"
    }

    /**
     * The child adds its items first, then the parent, then super, so both panes contribute to one
     * menu. A child that is not a BaseMainFragment is reached through RouterUtil with
     * categoryType.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        secondFragment?.let {
            if (it is BaseMainFragment) {
                it.onCreateOptionsMenu(menu, inflater)
            } else {
                RouterUtil.createOptionsMenu(it, menu, inflater, categoryType)
            }
        }
        mainFragment?.onCreateOptionsMenu(menu, inflater)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Only the child handles menu items; the parent is not asked, and false is returned when there
     * is no child.
     */
    override fun onMenuItemSelected(item: MenuItem): Boolean {
        secondFragment?.let {
            return if (it is BaseMainFragment) {
                it.onMenuItemSelected(item)
            } else {
                RouterUtil.onMenuItemSelected(it, item, categoryType)
            }
        }
        return false
    }

    /**
     * Navigation-bar items follow the same routing as menu items; false when there is no child.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        secondFragment?.let {
            return if (it is BaseMainFragment) {
                it.onNavigationItemSelected(item)
            } else {
                RouterUtil.onNavigationItemSelected(it, item, categoryType)
            }
        }
        return false
    }


    /**
     * Back on the category page is reported as not handled. Otherwise the child gets the first
     * chance through RouterUtil; if it does not consume it, backToShowCategoryFragment tries to
     * return to the category page, which succeeds only on a small screen.
     */
    override fun pressBack(): Boolean {
        if (secondFragment is MainCategoryFragment) {
            return false
        }
        var result = false
        secondFragment?.let {
            result = RouterUtil.pressBack(it, categoryType)
        }
        Log.d(TAG, "pressBack second:$secondFragment result:$result")
        if (!result) {
            result = backToShowCategoryFragment()
        }
        return result
    }

    /**
     * Empty hooks: nothing is prepared, loaded or observed by this host itself.
     */
    fun onPrepareArguments(bundle: Bundle?) {

    }

    fun onDataPrepared() {

    }

    override fun startObserve() {

    }

    /**
     * Passes the resume to both panes. The category page refreshes its data, BaseMainFragment
     * children reload themselves, and other children reload through RouterUtil only while
     * all-files permission is held.
     */
    override fun onResumeLoadData() {
        Log.d(TAG, "onResumeLoadData")
        mainFragment?.let {
            if (it is BaseMainFragment) {
                Log.d(TAG, "parent onResumeLoadData")
                (it as? BaseMainFragment)?.onResumeLoadData()
            }
        }
        secondFragment?.let { sFragment ->
            when (sFragment) {
                is MainCategoryFragment -> {
                    Log.d(TAG, "mainCategory $sFragment onResumeLoadData")
                    sFragment.refreshData()
                }
                is BaseMainFragment -> {
                    Log.d(TAG, "main $sFragment onResumeLoadData")
                    sFragment.onResumeLoadData()
                }
                else -> {
                    Log.d(TAG, "child $sFragment onResumeLoadData")
                    if (PermissionUtil.hasAllFilesPermission()) {
                        RouterUtil.resumeLoadData(sFragment, categoryType)
                    }
                }
            }
        }
        // The first resume with all-files permission schedules the ISelroNor binding 500 ms later
        // on handler. The flag is set at once, so later resumes do not post it again; onDestroy
        // removes any pending post.
        if (PermissionUtil.hasAllFilesPermission() && !hasLoadedAllFile) {
            Log.d(TAG, "LoadAllFile")
            // Resolved now and may be null, in which case notifySelroNor does nothing.
            val selroNor = Injector.injectFactory<ISelroNor>()
            handler?.postDelayed({
                notifySelroNor(selroNor)
            }, 500L)
            hasLoadedAllFile = true
        }
    }

    /**
     * Sets the child navigation view's bottom padding and margin for the task bar. Recycle and
     * decompress-preview pages have no navigation, so their padding is 0 and the margin is left as
     * it is.
     */
    fun updateNavPaddingBottom(isTaskBarVisible: Boolean) {
        val mainActivity = activity as? MainActivity
        if (mainActivity != null) {
            Log.d(TAG, "updateNavPaddingBottom categoryType: $categoryType")
            if (isTaskBarVisible) {
                if (categoryType == CATEGORY_RECYCLE || categoryType == CATEGORY_DECOMPRESS_PREVIEW) {//进入页面无导航模式
                    navigationView?.adjustBottomPadding(0)
                    return
                }
                navigationView?.adjustBottomPadding(mainActivity.getTaskBarHeight())

                val navView = navigationView
                if (navView != null) {
                    val layoutParams = navView.layoutParams as FrameLayout.LayoutParams
                    // A negative margin moves the whole view below the bottom edge: a measured
                    // height of 150 px and a 60 px task bar give -210. The cast needs the view's
                    // parent to supply FrameLayout parameters.
                    layoutParams.bottomMargin = -navView.measuredHeight - mainActivity.getTaskBarHeight()
                    navView.layoutParams = layoutParams
                }
            } else {
                // With no task bar the margin is recomputed only when it is already negative, that
                // is while the view is pushed off screen; a zero or positive margin is kept.
                navigationView?.adjustBottomPadding(mainActivity.getTaskBarHeight())
                val navView = navigationView
                if (navView != null) {
                    val layoutParams = navView.layoutParams
                    if (layoutParams is ViewGroup.MarginLayoutParams) {
                        if (layoutParams.bottomMargin < 0) {
                            val frameParams = navView.layoutParams as FrameLayout.LayoutParams
                            frameParams.bottomMargin = -navView.measuredHeight - mainActivity.getTaskBarHeight()
                            navView.layoutParams = frameParams
                        }
                    }
                }
            }

        }
    }

    /**
     * The recycle page in two-pane mode gets no bottom padding; every other case gets the task bar
     * height. Nothing happens without a MainActivity.
     */
    fun updateNavToolChildPaddingBottom(type: NavigationType) {
        Log.d(TAG, "updateNavToolChildPaddingBottom  type $type")
        val mainActivity = activity as? MainActivity
        if (mainActivity != null) {
            if (type == NavigationType.RECYCLE_NORMAL && isChildDisplay()) { //进入页面无导航模式
                navigationView?.adjustBottomPadding(0)
            } else {
                navigationView?.adjustBottomPadding(mainActivity.getTaskBarHeight())
            }
        }
    }

    /**
     * Returns to the page below the current one. The target is the top of categoryStack; with an
     * empty stack, -1 or 32 falls back to previousCategoryType and any other value is used as
     * given. E.g. stack [1006, 1] makes categoryType 1 and leaves [1006].
     */
    fun backPreviousFragment(category: Int) {
        var preCategory = category
        Log.e(
            TAG,
            "backPreviousFragment category:$categoryType pre：$preCategory prev:$previousCategoryType"
        )
        if (categoryStack.isNotEmpty()) {
            preCategory = categoryStack[categoryStack.size - 1]
        } else if (preCategory == -1 || preCategory == 32) {
            preCategory = previousCategoryType
        }
        categoryType = preCategory
        Log.d(
            TAG,
            "backPreviousFragment categoryType: $categoryType "
        )
        // The target is found by tag, so it must have been added under getChildFragmentTag when it
        // opened. If it is missing, secondFragment becomes null and neither stack nor data is
        // touched.
        secondFragment = childFragmentManager.findFragmentByTag(getChildFragmentTag())
        secondFragment?.let {
            it.arguments?.putBoolean(KEY_CHILD_DISPLAY, childDisplay)
            RouterUtil.setHalfScreen(it, categoryType, childDisplay)
            if (categoryStack.isNotEmpty()) {
                // The top entry, just taken as categoryType, is removed by index.
                categoryStack.removeAt(categoryStack.size - 1)
            }
            // The returning page keeps its existing arguments (handleBundle false); only the
            // display and toolbar flags are added before it reloads.
            it.arguments?.putBoolean(KEY_RESET_TOOLBAR, true)
            updateChildFragmentData(categoryType, it.arguments, false)
            // MainActivity is notified here only when the target is the category page.
            if (categoryType == CATEGORY_MAIN) {
                (getBaseVMActivity() as? MainActivity)?.let {
                    it.onChildFragmentChanged()
                }
            }
        }
        if (childFragmentManager.isStateSaved) {
            // 如果fragment已经被保存，则不再进行popBackStack
            Log.e(TAG, "backPreviousFragment fragment state is saved")
            return
        }
        // Reverses the last back-stack transaction made by displayChildFragment, which removes the
        // current page and shows a page it had hidden.
        childFragmentManager.popBackStack()

    }

    /**
     * Mirrors onCreate: current and previous category, and the stack as a size plus one key per
     * index. An empty stack writes no size, which restores as zero entries.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(KEY_CATEGORY_TYPE, categoryType)
        outState.putInt(KEY_PREVIOUS_CATEGORY_TYPE, previousCategoryType)
        if (categoryStack.isNotEmpty()) {
            outState.putInt(KEY_LIST_SIZE, categoryStack.size)
            for (i in 0 until categoryStack.size) {
                outState.putInt(KEY_LIST_PRE + i, categoryStack[i])
            }
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * Drops cached fragments, the stack and every pending post on handler, including the delayed
     * ISelroNor binding.
     */
    override fun onDestroy() {
        if (fragmentCache.isNotEmpty()) {
            fragmentCache.clear()
        }
        if (categoryStack.isNotEmpty()) {
            categoryStack.clear()
        }
        handler?.removeCallbacksAndMessages(null)
        secondFragment = null
        super.onDestroy()
    }

    /**
     * Highlights a category in the parent list. With a stack, element 0, the first page of the
     * current chain, wins over the given category, so stack [1006, 1] with current 4 highlights
     * 1006. The bundle argument is not read.
     */
    private fun dispatchCategoryToParent(category: Int, bundle: Bundle?) {
        mainFragment?.let {
            if (it is MainParentFragment) {
                if (categoryStack.isNotEmpty()) {
                    // 如果存在上一级栈，多级页面，则使用上一级的目录作为选中目录
                    it.selectCategoryType(categoryStack[0])
                } else {
                    // 使用当前目录
                    it.selectCategoryType(category)
                }

            }
        }
    }

    /**
     * Creates or re-adds the parent pane once. A parent already held in mainFragment stops here;
     * otherwise one found by tag, or a new MainParentFragment for categoryType, is committed
     * allowing state loss and then told which category to highlight.
     */
    fun ensureParentFragment() {
        Log.d(TAG, "ensureParentFragment $categoryType")
        if (mainFragment != null) {
            // 已存在，无需重建
            return
        }
        val parent = childFragmentManager.findFragmentByTag(MAIN_CATEGORY_FRAGMENT)
        mainFragment = parent ?: run {
            MainParentFragment.newInstance(categoryType)
        }
        childFragmentManager.beginTransaction()
            .replace(R.id.fragment_container_view_master, mainFragment!!, MAIN_CATEGORY_FRAGMENT)
            .commitAllowingStateLoss()
        dispatchCategoryToParent(categoryType, null)
    }

    /**
     * Opening the category already shown only reloads it with the new bundle, and storage
     * categories first get fromDetail false. Opening another category records the current one in
     * previousCategoryType and, unless it is the category page or no child exists, on
     * categoryStack, then adds the new page on top.
     */
    fun startChildFragment(category: Int, bundle: Bundle) {
        if (category == categoryType) {
            if (CategoryHelper.isStorageCategoryType(categoryType)) {
                bundle.putBoolean(KEY_FROM_DETAIL, false)
            }
            updateChildFragmentData(category, bundle)
        } else {
            previousCategoryType = categoryType
            // 记录当前页面，返回时使用
            if (secondFragment != null && categoryType != CATEGORY_MAIN) {
                categoryStack.add(categoryType)
            }
            showChildFragment(category, bundle)
        }
    }

    /**
     * Switches the detail pane to a category picked from the parent and starts a new chain: the
     * stack is cleared and the new fragment replaces the old one. The same category with a child
     * already present is only reloaded. The navigation bar is hidden first for every category
     * except preview and recycle.
     */
    fun setCurrentChildFragment(category: Int, bundle: Bundle?) {
        hideNavigationTool(category)
        if (categoryType == category && secondFragment != null) {
            Log.d(TAG, "setCurrentChildFragment category $categoryType is same")
            updateChildFragmentData(category, bundle)
            return
        }
        if (categoryStack.isNotEmpty()) {
            categoryStack.clear()
        }
        // Computed before categoryType is overwritten on the next line. Only the step from 10071
        // to CATEGORY_OTG gives false, so 10071 to 1007 adds the page on the back stack with slide
        // animations; every other pair replaces.
        val switchMainfragment = !(categoryType == 10071 && category == CATEGORY_OTG)
        categoryType = category
        val preFragment = secondFragment
        val localActivity = activity
        if (localActivity != null) {
            // fragmentCache is checked first, then a fragment is built for the category. Without
            // an attached activity only categoryType and the cleared stack change.
            secondFragment = fragmentCache[category] ?: createChildFragment(localActivity, category)
            displayChildFragment(bundle, preFragment, switchMainfragment)
        }
    }

    /**
     * Always adds the new page over the old one with animation and a back-stack entry, so back
     * returns to the previous page; the stack is not touched here.
     */
    fun showChildFragment(category: Int, bundle: Bundle?) {
        val localActivity = activity
        if (localActivity != null) {
            categoryType = category
            val preFragment = secondFragment
            secondFragment = fragmentCache[category] ?: createChildFragment(localActivity, category)
            displayChildFragment(bundle, preFragment, false)
        }
    }

    /**
     * OTG categories are built by the injected FileBrowserLauncher, falling back to a plain
     * Fragment when that service is not available; other categories are resolved by RouterUtil.
     */
    fun createChildFragment(activity: Activity, category: Int): Fragment? {
        return when (category) {
            1003, 1011, CATEGORY_LABEL -> {
                RouterUtil.getFragment(activity, categoryType)
            }

            CATEGORY_OTG, 10071 -> {
                val otgApi = Injector.injectFactory<FileBrowserLauncher>()
                otgApi?.createFragment(activity, category) ?: Fragment()
            }

            else -> RouterUtil.getFragment(activity, category)
        }
    }

    /**
     * Attaches secondFragment under the current tag after filling its arguments from bundle.
     * switchMainfragment true replaces whatever is in the detail container with no back-stack
     * entry; false adds on top with slide animations and an entry named f plus the category, e.g.
     * f1006. Commits allow state loss, so they still run after onSaveInstanceState.
     */
    fun displayChildFragment(bundle: Bundle?, preFragment: Fragment?, switchMainfragment: Boolean) {
        Log.d(
            TAG,
            "displayChildFragment category:$categoryType prev:$previousCategoryType replace $switchMainfragment"
        )
        if (secondFragment != null) {
            updateChildFragmentBundle(bundle)
            val transaction = childFragmentManager.beginTransaction()
            if (switchMainfragment) {
                transaction.replace(R.id.fragment_container_view_detail, secondFragment!!, getChildFragmentTag())
                    .commitAllowingStateLoss()
            } else {
                transaction.setCustomAnimations(
                    CouiR.anim.coui_open_slide_enter,
                    CouiR.anim.coui_open_slide_exit,
                    CouiR.anim.coui_close_slide_enter,
                    CouiR.anim.coui_close_slide_exit
                )
                // Leaving the category page hides it instead of removing it, so popping the back
                // stack shows it again.
                if (previousCategoryType == CATEGORY_MAIN && preFragment is MainCategoryFragment) {
                    Log.d(TAG, "displayChildFragment hide MainCategory")
                    transaction.hide(preFragment)
                }
                transaction.add(R.id.fragment_container_view_detail, secondFragment!!, getChildFragmentTag())
                    .addToBackStack("f$categoryType").commitAllowingStateLoss()
            }
        }
        (getBaseVMActivity() as? MainActivity)?.let {
            it.onChildFragmentChanged()
        }
    }

    /**
     * On a small screen makes the category page the child again and returns true; on other screens
     * nothing changes and false is returned, so pressBack reports back as not handled.
     */
    fun backToShowCategoryFragment(): Boolean {
        if (UIConfigMonitor.isSmallScreen()) {
            val main = childFragmentManager.findFragmentByTag(getFragmentTagForType(CATEGORY_MAIN))
            Log.e(TAG, "backToShowCategoryFragment main:$main")
            // The category page is still attached under mainf2051. With no back stack, or once
            // state is saved and popBackStack is not allowed, it is put back by replace with
            // reversed slide animations; otherwise a single pop brings it back.
            if (main != null && childFragmentManager.fragments.contains(main)) {
                if (childFragmentManager.backStackEntryCount <= 0 || childFragmentManager.isStateSaved) {
                    // 单页面无返回栈，或者有返回栈就保存了过，则replace
                    val transaction = childFragmentManager.beginTransaction()
                    transaction.setCustomAnimations(
                        CouiR.anim.coui_close_slide_enter,
                        CouiR.anim.coui_close_slide_exit,
                        CouiR.anim.coui_open_slide_enter,
                        CouiR.anim.coui_open_slide_exit
                    )
                    secondFragment?.let { current ->
                        transaction.hide(current)
                    }
                    transaction.replace(R.id.fragment_container_view_detail, main, getFragmentTagForType(CATEGORY_MAIN))
                        .commitAllowingStateLoss()
                } else {
                    childFragmentManager.popBackStack()
                }
                secondFragment = main
            } else {
                // Not attached: MainFragmentHelper is asked to show the category page, and
                // secondFragment is not changed here.
                MainFragmentHelper.showMainCategoryFragment(this)
            }
            categoryType = CATEGORY_MAIN
            (secondFragment as? MainCategoryFragment)?.refreshData()
            (secondFragment as? MainCategoryFragment)?.onResumeLoadData()
            // The category page now fills the screen, so the parent reference is dropped and the
            // page is given fold state true.
            mainFragment = null
            updateFragmentsState(true)
            hideNavigationTool(categoryType)
            (getBaseVMActivity() as? MainActivity)?.let {
                it.onChildFragmentChanged()
            }
            return true
        }
        return false
    }

    /**
     * Reaches the same end state as backToShowCategoryFragment while the activity is in the
     * background: every back-stack entry is popped when state is not yet saved, then the category
     * page replaces the detail content without animation. updateLayoutVisibility calls it when
     * only the detail pane is visible.
     */
    fun backToShowCategoryFragmentInBackground(): Boolean {
        if (UIConfigMonitor.isSmallScreen()) {

            // One popBackStack per entry; the count is read once before the loop and each pop is
            // queued.
            if (childFragmentManager.backStackEntryCount > 0 && !childFragmentManager.isStateSaved) {
                val stackCount = childFragmentManager.backStackEntryCount
                (0 until stackCount).forEach { _ ->
                    childFragmentManager.popBackStack()
                }
            }

            val main = childFragmentManager.findFragmentByTag(getFragmentTagForType(CATEGORY_MAIN))
            Log.e(TAG, "backToShowCategoryFragmentInBackground main:$main")
            if (main == null) {
                MainFragmentHelper.showMainCategoryFragment(this)
            } else {
                childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container_view_detail, main, getFragmentTagForType(CATEGORY_MAIN))
                    .commitAllowingStateLoss()
                secondFragment = main
            }
            categoryType = CATEGORY_MAIN
            (secondFragment as? MainCategoryFragment)?.refreshData()
            mainFragment = null
            hideNavigationTool(categoryType)
            (getBaseVMActivity() as? MainActivity)?.let {
                it.onChildFragmentChanged()
            }
            return true
        }
        return false
    }

    /**
     * Also forwarded so the child shows or hides its own permission-empty view; only
     * BaseVMFragment children receive it.
     */
    override fun setPermissionEmptyVisible(isVisible: Int) {
        super.setPermissionEmptyVisible(isVisible)
        (secondFragment as? IChildFragment<*>)?.setPermissionEmptyVisible(isVisible)
    }

    /**
     * Each ScreenFoldConfig in the list triggers MainFragmentHelper once. Then the parent, the
     * current child, every page still on categoryStack (found by tag) and the category page get
     * the same config, so pages below the top are updated as well.
     */
    override fun onUIConfigChanged(configList: Collection<BaseUIConfig>) {
        super.onUIConfigChanged(configList)
        Log.d(TAG, "onUIConfigChanged")
        configList.forEach {
            if (it is ScreenFoldConfig) {
                MainFragmentHelper.onFoldConfigChanged(this, categoryType)
            }
        }
        mainFragment?.let {
            if (it is BaseMainFragment) {
                it.onUIConfigChanged(configList)
            }
        }
        (secondFragment as? IChildFragment<*>)?.onUIConfigChanged(configList)
        for (i in 0 until categoryStack.size) {
            (childFragmentManager.findFragmentByTag(getFragmentTagForType(categoryStack[i])) as? IChildFragment<*>)
                ?.onUIConfigChanged(configList)
        }
        (childFragmentManager.findFragmentByTag(getFragmentTagForType(CATEGORY_MAIN)) as? MainCategoryFragment)
            ?.onUIConfigChanged(configList)
    }

    /**
     * Builds secondFragment's arguments for categoryType: the permission and display flags first,
     * then per-category keys merged from bundle. A child whose state is already saved is skipped,
     * because setArguments is not allowed then. Categories with no branch get only the two flags.
     */
    fun updateChildFragmentBundle(bundle: Bundle?) {
        if (secondFragment?.isStateSaved == true) {
            Log.w(TAG, "updateChildFragmentBundle(), mSecondFragment is saved and return. mSecondFragment:$secondFragment")
            return
        }
        // Existing arguments are changed in place; a child without arguments gets a new Bundle.
        val arguments = secondFragment?.arguments ?: Bundle()
        arguments.putBoolean(KEY_LOAD_DATA, PermissionUtil.hasAllFilesPermission())
        arguments.putBoolean(KEY_CHILD_DISPLAY, childDisplay)
        when (categoryType) {
            CATEGORY_PHONE -> {
                arguments.mergeCurrentDirArguments(bundle)
            }

            CATEGORY_SDCARD -> {
                arguments.mergeExternalStorageArguments(bundle)
            }

            CATEGORY_BUCKET -> {
                arguments.mergeBucketArguments(bundle)
            }

            CATEGORY_RECYCLE -> {
                arguments.putInt(KEY_TITLE_RES, CommonR.string.text_recycle_bin)
            }

            CATEGORY_OTG, 10071 -> {
                arguments.mergeOtgArguments(bundle)
            }

            CATEGORY_LABEL -> {
                arguments.mergeLabelArguments(bundle)
            }

            CATEGORY_IMAGE -> {
                arguments.putImageArguments()
            }

            CATEGORY_AUDIO,
            CATEGORY_VIDEO -> {
                arguments.putMediaArguments()
            }

            CATEGORY_APK -> {
                arguments.putApkArguments()
            }

            CATEGORY_DOCUMENT -> {
                arguments.putDocumentArguments()
            }

            32 -> {
                arguments.putParentCategoryCount()
            }

            CATEGORY_DECOMPRESS_PREVIEW -> {
                arguments.mergePreviewArguments2(bundle)
            }

            999 -> {
                arguments.mergeDefaultArguments(bundle)
            }

            CATEGORY_DFM -> {
                arguments.mergeDfmArguments(bundle)
            }
            2052, 2053 -> {
                arguments.mergeFileDriveArguments(bundle)
            }
        }
        secondFragment?.setArguments(arguments)

    }

    /**
     * With no bundle the phone page opens at the external storage root; otherwise the bundle's dir
     * (empty string when absent) and its fromDetail flag are copied. The same path is also handed
     * to the child through RouterUtil.
     */
    fun Bundle.mergeCurrentDirArguments(bundle: Bundle?) {
        var srcPath: String
        if (bundle == null) {
            srcPath = Environment.getExternalStorageDirectory().absolutePath
            putString(KEY_CURRENT_DIR, srcPath)
        } else {
            srcPath = bundle.getString(KEY_CURRENT_DIR, "")
            putString(KEY_CURRENT_DIR, srcPath)
            putBoolean(KEY_FROM_DETAIL, bundle.getBoolean(KEY_FROM_DETAIL))
        }
        secondFragment?.let {
            RouterUtil.setCurrentFilePath(it,
                CATEGORY_PHONE, srcPath)
        }
    }

    /**
     * The bucket data is preferred; when it is null or empty the bundle's media path is used. With
     * no bundle the arguments stay unchanged.
     */
    fun Bundle.mergeBucketArguments(bundle: Bundle?) {
        bundle?.let {
            var srcPath = it.getString(KEY_BUCKET_DATA)
            if (srcPath.isNullOrEmpty()) {
                srcPath = it.getString(KEY_MEDIA_PATH)
            }
            putString(KEY_MEDIA_PATH, srcPath)
            putString(KEY_TITLE, it.getString(KEY_TITLE))
        }
    }

    /**
     * A bundle that contains CurrentDir wins even when the value is null; otherwise the parent's
     * cached sdcard path is used, which may be null. The title is always the external storage
     * string.
     */
    fun Bundle.mergeExternalStorageArguments(bundle: Bundle?) {
        val srcPath: String? = if (bundle != null && bundle.containsKey(KEY_CURRENT_DIR)) {
            Log.d(TAG, "bundle path:${bundle.getString(KEY_CURRENT_DIR)}")
            bundle.getString(KEY_CURRENT_DIR)
        } else {
            getCurrentDirectory()
        }

        putString(KEY_CURRENT_DIR, srcPath)
        putString(KEY_TITLE, this@MainCompainFragment.getString(CommonR.string.storage_external))
        secondFragment?.let {
            RouterUtil.setCurrentFilePath(it,
                CATEGORY_SDCARD, srcPath)
        }
    }

    /**
     * The label page title goes in as the parent title; a missing label id reads as 0. No bundle
     * changes nothing.
     */
    fun Bundle.mergeLabelArguments(bundle: Bundle?) {
        bundle?.let {
            putString(KEY_PARENT_TITLE, it.getString(KEY_TITLE))
            putLong(KEY_LABEL_ID, it.getLong(KEY_LABEL_ID))
        }
    }

    /**
     * Several OTG paths open a list page, exactly one opens that path directly. From a bundle, two
     * paths write P_PATH_LIST and one path writes CurrentDir and the fromOTGList flag; an empty or
     * missing list writes nothing. Without a bundle the paths come from the parent's view model.
     */
    fun Bundle.mergeOtgArguments(bundle: Bundle?) {
        if (bundle != null) {
            val pathList = bundle.getStringArrayList(KEY_PATH_LIST)
            if (!pathList.isNullOrEmpty()) {
                if (pathList.size > 1) {
                    putStringArrayList(KEY_PATH_LIST, pathList)
                    putString(KEY_PARENT_TITLE, MyApplication.getAppContext().getString(CommonR.string.storage_otg))
                } else {
                    putString(KEY_CURRENT_DIR, pathList[0])
                    putString(KEY_PARENT_TITLE, MyApplication.getAppContext().getString(CommonR.string.storage_otg))
                    putBoolean(KEY_FROM_OTG_LIST, bundle.getBoolean(KEY_FROM_OTG_LIST))
                    secondFragment?.let {
                        RouterUtil.setCurrentFilePath(it,
                            CATEGORY_OTG, pathList[0])
                    }
                }
                putBoolean(KEY_FROM_DETAIL, bundle.getBoolean(KEY_FROM_DETAIL))
            }
        } else {
            // getCategoryCount returns 1 when there is no parent or no paths, so this else branch
            // runs then and writes nothing if the list is empty.
            if (getCategoryCount() > 1) {
                val pathList = getCategoryItemList()
                putStringArrayList(KEY_PATH_LIST, pathList)
                putString(KEY_PARENT_TITLE, MyApplication.getAppContext().getString(CommonR.string.storage_otg))
            } else {
                val paths = getCategoryItemList()
                if (paths.size > 0) {
                    putString(KEY_CURRENT_DIR, paths[0])
                    putString(KEY_PARENT_TITLE, MyApplication.getAppContext().getString(CommonR.string.storage_otg))
                    secondFragment?.let {
                        RouterUtil.setCurrentFilePath(it,
                            CATEGORY_OTG, paths[0])
                    }
                }
            }
        }
    }

    fun Bundle.putImageArguments() {
        putInt(KEY_TITLE_RES, CommonR.string.string_photos)
    }

    /**
     * Title follows the category, so 4 gives the video title and anything else the audio title;
     * category, media URI, filter flag and parent item count follow.
     */
    fun Bundle.putMediaArguments() {
        if (categoryType == CATEGORY_VIDEO) {
            putInt(KEY_TITLE_RES, CommonR.string.string_videos)
        } else {
            putInt(KEY_TITLE_RES, CommonR.string.string_audio)
        }
        putInt(KEY_CATEGORY, categoryType)
        putString(KEY_URI, UriHelper.getMediaUri(categoryType).toString())
        putBoolean(KEY_IS_NEED_FILTER, true)
        putParentCategoryCount()
    }

    /**
     * Format list and count query come from documentExtensionType and are null when it is null.
     * TEMP_SORT_TYPE is written as -1.
     */
    fun Bundle.putDocumentArguments() {
        putString(KEY_URI, UriHelper.getMediaUri(CATEGORY_DOCUMENT).toString())
        putInt(KEY_SORT_TEMP, -1)
        putStringArrayList(KEY_DOCUMENT_ARRAY, documentExtensionType?.getDocumentFormat(MyApplication.getAppContext()))
        putString(KEY_SQL, documentExtensionType?.getDocumentCountSqlQuery(MyApplication.getAppContext()))
        putParentCategoryCount()
    }

    /**
     * Uses the APK media URI with the selection from MediaStoreCompat.
     */
    fun Bundle.putApkArguments() {
        putString(KEY_URI, UriHelper.getMediaUri(CATEGORY_APK).toString())
        putString(KEY_SQL, MediaStoreCompat.getApkSelection())
        putInt(KEY_TITLE_RES, CommonR.string.string_apk)
        putInt(KEY_CATEGORY, CATEGORY_APK)
    }

    /**
     * Always asks for an initial load; dir and root title are copied only when a bundle is given.
     */
    fun Bundle.mergePreviewArguments2(bundle: Bundle?) {
        putBoolean(KEY_INIT_LOAD, true)
        bundle?.let {
            putString(KEY_CURRENT_DIR, it.getString(KEY_CURRENT_DIR))
            putString(KEY_PREVIEW_ROOT_TITLE, it.getString(KEY_PREVIEW_ROOT_TITLE))
        }
    }

    /**
     * These three merges copy the whole bundle over the existing arguments, so keys from the
     * bundle overwrite flags set earlier, such as childdisplay.
     */
    fun Bundle.mergeDefaultArguments(bundle: Bundle?){
        bundle?.let {
            putAll(it)
        }
    }

    fun Bundle.mergeDfmArguments(bundle: Bundle?){
        bundle?.let {
            putAll(it)
        }
    }

    fun Bundle.mergeFileDriveArguments(bundle: Bundle?) {
        bundle?.let {
            putAll(it)
        }
    }

    /**
     * Width in px of the area beside the parent pane. The parent takes 40% of the UI width clamped
     * to 280..360 dp, or nothing when hidden. E.g. 1000 dp gives 400, clamped to 360, so the
     * result is dpToPx(640). A hidden detail layout gives 0.
     */
    private fun calculateDetailWidth(): Int {
        val isShowMainView = masterContainer?.let { it.visibility == View.VISIBLE } ?: false
        if (detailContainerLayout?.visibility == View.VISIBLE) {
            val screenWidthDp: Int = UIConfigMonitor.getUiWidth()
            var expectedWidth = 0
            if (isShowMainView) {
                expectedWidth = (screenWidthDp * 0.4f).toInt()
                if (expectedWidth < 280) {
                    expectedWidth = 280
                } else if (expectedWidth > 360) {
                    expectedWidth = 360
                }
            }
            return DensityUtils.dpToPx(MyApplication.getAppContext(), screenWidthDp - expectedWidth)
        }
        return 0
    }

    /**
     * Result is in px, as from calculateDetailWidth.
     */
    fun getChildPaddingFor(category: Int) =
        if ((category == 10 || category == 12) && UIConfigMonitor.getInstance().isFolded()) // 这两类页面在该模式下不留边距
            0
        else
            calculateDetailWidth()

    /**
     * Number of OTG paths known to the parent; 1 when there is no parent or view model, and 0 for
     * an empty list.
     */
    fun getCategoryCount(): Int {
        var categorySize = 1
        mainFragment?.let { fragment ->
            if (fragment is MainParentFragment) {
                fragment.getCategoryViewModel()?.getOtgPaths()?.let {
                    categorySize = it.size
                }
            }
        }
        return categorySize
    }

    /**
     * Copy of the parent's OTG paths, empty when none can be read.
     */
    fun getCategoryItemList(): ArrayList<String> {
        val pathList = ArrayList<String>()
        mainFragment?.let { fragment ->
            if (fragment is MainParentFragment) {
                fragment.getCategoryViewModel()?.getOtgPaths()?.let {
                    pathList.addAll(it)
                }
            }
        }
        return pathList
    }

    /**
     * This and notifyChildFragmentShown do the same: ask RouterUtil to refresh the child.
     */
    fun notifyChildFragmentChanged() {
        secondFragment?.let {
            RouterUtil.refreshFragment(it)
        }
    }

    fun notifyChildFragmentShown() {
        secondFragment?.let {
            RouterUtil.refreshFragment(it)
        }
    }

    /**
     * Each call acts only on the fragment type it matches.
     */
    fun notifyFragmentsRefresh() {
        (mainFragment as? MainParentFragment)?.refreshView()
        (secondFragment as? MainCategoryFragment)?.notifyUpdate()
    }

    /**
     * Unlike onResumeLoadData, children that are not BaseMainFragment reload here without a
     * permission check.
     */
    fun loadAllFragmentsData() {
        mainFragment?.let {
            if (it is BaseMainFragment) {
                it.onResumeLoadData()
            }
        }
        secondFragment?.let {
            if (it is BaseMainFragment) {
                it.onResumeLoadData()
            } else {
                RouterUtil.resumeLoadData(it, categoryType)
            }
        }
    }

    /**
     * Decompress preview and recycle keep their navigation; every other category hides it, which
     * needs an attached activity.
     */
    fun hideNavigationTool(category: Int) {
        if (category == CATEGORY_DECOMPRESS_PREVIEW || category == CATEGORY_RECYCLE) {
            return
        }
        (activity)?.let {
            navigationController.hideNavigation(it)
        }
    }

    /**
     * Binds to the parent fragment's lifecycle when this one is nested, else to this fragment's
     * own.
     */
    private fun notifySelroNor(selroNor: ISelroNor?) {
        selroNor?.bindLifecycle(parentFragment ?: this)
    }

    /**
     * Item count for categoryType from the parent list; nothing is written without a
     * MainParentFragment.
     */
    fun Bundle.putParentCategoryCount() {
        (mainFragment as? MainParentFragment)?.let {
            putLong(KEY_PARENT_CATEGORY_COUNT, it.getItemCount(categoryType))
        }
    }

    /**
     * Cached sdcard path from a MainParentFragment's view model, checked in mainFragment then
     * secondFragment; null when neither gives one.
     */
    fun getCurrentDirectory(): String? {
        mainFragment?.let { fragment ->
            if (fragment is MainParentFragment) {
                fragment.getCategoryViewModel()?.let {
                    return it.getCachedSdcardPath()
                }
            }
        }
        secondFragment?.let { fragment ->
            if (fragment is MainParentFragment) {
                fragment.getCategoryViewModel()?.let {
                    return it.getCachedSdcardPath()
                }
            }
        }
        return null
    }

    /**
     * Fold state reaches only a category page in the detail pane.
     */
    fun updateFragmentsState(isFold: Boolean) {
        (secondFragment as? MainCategoryFragment)?.setFoldState(isFold)
    }

    /**
     * The child's coordinator layout, or null when it is missing or not a ViewGroup.
     */
    fun getCoordinatorLayout(): ViewGroup? {
        val view = secondFragment?.view?.findViewById<View>(CommonR.id.coordinator_layout)
        return if (view is ViewGroup) view else null
    }

    /**
     * Reloads the child for category. Category 999 has its own path: the tagged fragment, or a new
     * one from RouterUtil, takes the caller's bundle as its whole arguments with flags added, then
     * reloads. All other categories optionally rebuild arguments, then reload by fragment type
     * only while all-files permission is held.
     */
    fun updateChildFragmentData(category: Int, bundle: Bundle?, handleBundle: Boolean = true) {
        Log.d(
            TAG,
            "updateChildFragmentData -> type = $category ; needUpdateBundle = $handleBundle ; bundle = $bundle"
        )
        if (categoryType == 999) {
            getBaseVMActivity()?.let { activity ->
                val fragment =
                    (childFragmentManager.findFragmentByTag(getChildFragmentTag())
                        ?: RouterUtil.getFragment(activity, categoryType))!!
                bundle?.putBoolean(KEY_CHILD_DISPLAY, childDisplay)
                bundle?.putBoolean(KEY_LOAD_DATA, PermissionUtil.hasAllFilesPermission())
                fragment.arguments = bundle
                RouterUtil.resumeLoadData(fragment, category)
            }
        } else {
            // backPreviousFragment passes false so the returning page keeps its arguments.
            if (handleBundle) {
                updateChildFragmentBundle(bundle)
            }
            secondFragment?.let {
                if (PermissionUtil.hasAllFilesPermission()) {
                    when (it) {
                        is MainCategoryFragment -> {
                            it.refreshData()
                        }

                        is BaseMainFragment -> {
                            it.onResumeLoadData()
                        }

                        else -> {
                            RouterUtil.resumeLoadData(it, category)
                        }
                    }
                }
            }
        }
    }

    /**
     * Same dispatch by fragment type as the reload above, but the category page and
     * BaseMainFragment children reload even without all-files permission.
     */
    fun refreshCurrentChildFragment() {
        secondFragment?.let {
            if (it is MainCategoryFragment) {
                it.refreshData()
            } else if (it is BaseMainFragment) {
                it.onResumeLoadData()
            } else {
                if (PermissionUtil.hasAllFilesPermission()) {
                    RouterUtil.resumeLoadData(it, categoryType)
                }
            }
        }
    }

    /**
     * Refreshes the parent when it is a MainParentFragment, else the category page in the detail
     * pane.
     */
    fun refreshCurrentFragment() {
        val it = mainFragment
        if (it is MainParentFragment) {
            it.refreshView()
        } else {
            (secondFragment as? MainCategoryFragment)?.refreshCurrentFragment()
        }
    }

    /**
     * On storage mount changes the parent reloads storage data. The category page is refreshed
     * whether it is the child or still attached under mainf2051 behind another page.
     */
    fun refreshDataWithMount() {
        Log.d(TAG, "refreshDataWithMount main:$mainFragment second:$secondFragment")
        if (mainFragment is MainParentFragment) {
            (mainFragment as? MainParentFragment)?.reloadStorageData()
        } else {
            (mainFragment as? MainCategoryFragment)?.refreshDataWithMount()
        }

        secondFragment?.let {
            if (it is MainCategoryFragment) {
                it.refreshDataWithMount()
            } else {
                val fragment = childFragmentManager.findFragmentByTag(getFragmentTagForType(CATEGORY_MAIN))
                Log.d(TAG, "refreshDataWithMount find $fragment")
                (fragment as? MainCategoryFragment)?.refreshDataWithMount()
            }
        }

    }

    /**
     * The chosen path goes in as a one-item list; with no path the category page gets null and
     * other children an empty list.
     */
    fun onSelectPathResult(destinationCode: Int, selectPathStr: String?) {
        Log.d(TAG,
            "fromSelectPathResult mSecondFragment = $secondFragment mMainFragment = $mainFragment")
        secondFragment?.let {
            if (it is MainCategoryFragment) {
                it.fromSelectPathResult(destinationCode, selectPathStr?.let { path -> listOf(path) })
            } else {
                RouterUtil.fromSelectPathResult(it, destinationCode, listOfNotNull(selectPathStr).toMutableList(), categoryType)
            }
        }
    }

    /**
     * Only changes the tag used by later lookups; no fragment is moved.
     */
    fun setCategoryType(type: Int) {
        categoryType = type
    }

    fun getCategoryType(): Int {
        return categoryType
    }

    /**
     * True for the phone, SD card and OTG storage pages.
     */
    fun isMainCategoryType(): Boolean {
        return categoryType == CATEGORY_PHONE || categoryType == CATEGORY_SDCARD || categoryType == CATEGORY_OTG
    }

    /**
     * Current path of a storage page from FileBrowserLauncher; empty string for other categories
     * or when it cannot be read.
     */
    fun getCategoryRouteName():String{
        if (categoryType == CATEGORY_PHONE || categoryType == CATEGORY_OTG || categoryType == CATEGORY_SDCARD) {
            return secondFragment?.let {
                Injector.injectFactory<FileBrowserLauncher>()?.getCurrentPath(it)
            }?:""
        }
        return ""
    }

    fun getSecondFragment(): Fragment? {
        return secondFragment
    }

    /**
     * Only replaces the reference; no transaction is made.
     */
    fun setSecondFragment(fragment: Fragment?) {
        secondFragment = fragment
    }

    fun setMainVisible(isVisible: Boolean) {
        mainVisible = isVisible
    }

    /**
     * Moves the guideline to this fraction of the parent width.
     */
    fun setGuideLinePercent(percent: Float) {
        Log.d(TAG, "setGuideLinePercent $percent")
        guideline?.setGuidelinePercent(percent)
    }

    fun isChildDisplay(): Boolean {
        return childDisplay
    }

    fun isMainVisible(): Boolean {
        return mainVisible
    }

    /**
     * 动态的根据场景转折切换NavigationBar
     */
    fun switchNavigationType(type: NavigationType, navigationBarHelper: NavigationBarHelper?, animate: Boolean) {
        // Sets the menu type, shows the bar for dual or single layout with the detail layout width
        // (0 before layout), then fixes the bottom padding for that type.
        val activity = activity ?: return
        navigationController.modifyMenuType(type, activity)
        navigationBarHelper?.bindController(navigationController)
        val width = detailContainerLayout?.width ?: 0
        if (animate) {
            navigationBarHelper?.showOnDual(activity, width)
        } else {
            navigationBarHelper?.showOnSingle(activity, width)
        }
        updateNavToolChildPaddingBottom(type)
    }

    /**
     * Order matters: the bar is hidden, the callback runs, then the new menu type is applied and
     * shown in single mode with width 0.
     */
    fun showNavigationWithCallback(type: NavigationType, navigationBarHelper: NavigationBarHelper?, callback: () -> Unit) {
        val activity = activity ?: return
        navigationBarHelper?.bindController(navigationController)
        navigationBarHelper?.hideOnDual(activity)
        // The bar hides at once, so the callback and the new type follow directly.
        callback()
        this@MainCompainFragment.navigationController.modifyMenuType(type, activity)
        navigationBarHelper?.showOnSingle(activity, 0)
    }

    /**
     * Picks the menu type from categoryType: preview, file drive (2052, 2053), DFM or default.
     * Padding is always computed for DEFAULT, so the recycle case in
     * updateNavToolChildPaddingBottom does not apply here.
     */
    fun applyDefaultNavigation(navigationBarHelper: NavigationBarHelper?) {
        val activity = activity ?: return
        when (categoryType) {
            CATEGORY_DECOMPRESS_PREVIEW -> {
                navigationController.modifyMenuType(NavigationType.DECOMPRESS_PREVIEW, activity)
            }
            2052, 2053 -> {
                navigationController.modifyMenuType(NavigationType.FILE_DRIVE, activity)
            }
            CATEGORY_DFM -> {
                navigationController.modifyMenuType(NavigationType.DFM, activity)
            }
            else -> {
                navigationController.modifyMenuType(NavigationType.DEFAULT, activity)
            }
        }
        navigationBarHelper?.bindController(navigationController)
        navigationBarHelper?.showOnDual(activity, detailContainerLayout?.width ?: 0)
        updateNavToolChildPaddingBottom(NavigationType.DEFAULT)
    }

    /**
     * Binds the controller and hides the dual bar without choosing a menu type.
     */
    fun applyNavigationController(navigationBarHelper: NavigationBarHelper?){
        val activity = activity ?: return
        navigationBarHelper?.bindController(navigationController)
        navigationBarHelper?.hideOnDual(activity)
    }

    /**
     * Task-bar bottom padding is added only when the main navigation is hidden and the task bar
     * shows, and removed otherwise. The detail padding of the recycle page is never changed here.
     */
    fun updateChildFragmentPadding(mainNavigationShow: Boolean, taskBarShow: Boolean) {
        Log.d(TAG, "updateChildFragmentPadding isMainNavShow $mainNavigationShow  showTaskBar $taskBarShow")
        val mainActivity = activity as? MainActivity ?: return
        if (!mainNavigationShow && taskBarShow) {
            Log.d(TAG, "updateChildFragmentPadding add padding")
            if (categoryType != CATEGORY_RECYCLE) {
                detailContainer?.let {
                    it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, mainActivity.getTaskBarHeight())
                }
            }
            masterContainer?.let {
                it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, mainActivity.getTaskBarHeight())
            }

        } else {
            Log.d(TAG, "updateChildFragmentPadding remove padding")
            if (categoryType != CATEGORY_RECYCLE) {
                detailContainer?.let {
                    it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, 0)
                }
            }
            masterContainer?.let {
                it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, 0)
            }
        }
    }

    /**
     * Preview and 1011 pages also hide the bar when forced; file drive pages also when the app bar
     * hides itself; every other category follows isChildDisplay alone.
     */
    fun updateNavigationVisibility(showTaskBar: Boolean, isChildDisplay: Boolean, isMainShow: Boolean, isForceHide: Boolean, autoHideAppBar: Boolean) {
        if (categoryType == CATEGORY_DECOMPRESS_PREVIEW
                || categoryType == 1011) {
            navigationController.updateAnimationVisibility(activity, isChildDisplay && !isForceHide)
        } else if (categoryType == 2052 || categoryType == 2053) {
            navigationController.updateAnimationVisibility(activity, isChildDisplay && !isForceHide && !autoHideAppBar)
        } else {
            navigationController.updateAnimationVisibility(activity, isChildDisplay)
        }
    }

    /**
     * In single-pane mode the category page always wants the bar and other pages do not; in
     * two-pane mode it follows whether the controller shows it.
     */
    fun shouldShowNavigationBar(): Boolean {
        return if (!childDisplay && categoryType == CATEGORY_MAIN) {
            true
        } else childDisplay && navigationController.isNavigationShowing()
    }

    /**
     * Sets which panes show and places the guideline. Both visible: the parent gets 40% clamped to
     * 280..360 dp, so 600 dp gives 240, below 280, percent 280/600 ≈ 0.47, and 1000 dp gives 400,
     * percent 360/1000 = 0.36. Parent only: guideline at 1. Child only: detail full width,
     * guideline at 0.
     */
    fun updateLayoutVisibility(mainVisible: Boolean, childVisible: Boolean) {
        // childDisplay means both panes are showing.
        childDisplay = childVisible && mainVisible
        dividerLine?.visibility = if (mainVisible && childVisible) View.VISIBLE else View.GONE
        masterContainer?.visibility = if (mainVisible) View.VISIBLE else View.GONE
        detailContainerLayout?.visibility = if (childVisible) View.VISIBLE else View.GONE
        if (mainVisible) {
            // Width 0 undoes the MATCH_PARENT set in the child-only case.
            detailContainerLayout?.layoutParams?.width = 0
            if (childVisible) {
                val screenWidthDp = UIConfigMonitor.getUiWidth()
                val expectedWidth = (screenWidthDp * 0.4f).toInt()
                Log.d(TAG, "showPrentChildUI screenWidth:$screenWidthDp dp expect:$expectedWidth dp")
                when {
                    expectedWidth < 280 -> {
                        setGuideLinePercent(280F / screenWidthDp.toFloat())
                    }
                    expectedWidth > 360 -> {
                        setGuideLinePercent(360F / screenWidthDp.toFloat())
                    }
                    else -> {
                        setGuideLinePercent(0.4F)
                    }
                }
                // With both panes up the parent is told again which category to highlight.
                dispatchCategoryToParent(categoryType, null)
            } else {
                Log.d(TAG, "showPrentUI")
                setGuideLinePercent(1F)
            }
        } else {
            if (childVisible) {
                Log.d(TAG, "showChildUI")
                detailContainerLayout?.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
                setGuideLinePercent(0f)
            }
        }
        // In any screen state other than 2, a background activity in child-only mode falls back to
        // the category page, and the child is told whether it now shares the screen.
        if (UIConfigMonitor.getScreenStateValue() != 2) {
            val mainActivity = activity as? MainActivity
            if (mainActivity != null && mainActivity.isInBackground() && childVisible && !mainVisible) {
                backToShowCategoryFragmentInBackground()
            }
            secondFragment?.let {
                RouterUtil.setHalfScreen(it, categoryType, childDisplay)
            }
        }
    }

    /**
     * Tags, argument keys shared with the child pages, and category codes; a code joined to TAG_F
     * forms a child fragment tag.
     */
    companion object {
        private const val TAG = "MainCompainFragment"
        private const val TAG_F = "mainf"
        private const val MAIN_CATEGORY_FRAGMENT = "main_category_fragment"

        private const val KEY_CATEGORY_TYPE = "key_category_type"
        private const val KEY_PREVIOUS_CATEGORY_TYPE = "key_previous_category_type"
        private const val KEY_LIST_SIZE = "key_list_category_type_size"
        private const val KEY_LIST_PRE = "key_list_category_type"
        private const val KEY_SELECT_CATEGORY_TYPE = "select_category_type"
        private const val KEY_CHILD_DISPLAY = "childdisplay"
        private const val KEY_LOAD_DATA = "loaddata"
        private const val KEY_RESET_TOOLBAR = "reset_toolbar"
        private const val KEY_CURRENT_DIR = "CurrentDir"
        private const val KEY_FROM_DETAIL = "fromDetail"
        private const val KEY_FROM_OTG_LIST = "fromOTGList"
        private const val KEY_TITLE = "TITLE"
        private const val KEY_TITLE_RES = "TITLE_RES_ID"
        private const val KEY_PARENT_TITLE = "P_TITLE"
        private const val KEY_LABEL_ID = "labelId"
        private const val KEY_PATH_LIST = "P_PATH_LIST"
        private const val KEY_BUCKET_DATA = "BUCKETDATA"
        private const val KEY_MEDIA_PATH = "images_relative_path"
        private const val KEY_URI = "URI"
        private const val KEY_SQL = "SQL"
        private const val KEY_SORT_TEMP = "TEMP_SORT_TYPE"
        private const val KEY_DOCUMENT_ARRAY = "document_format_array"
        private const val KEY_PARENT_CATEGORY_COUNT = "p_category_count"
        private const val KEY_IS_NEED_FILTER = "IS_NEED_FILTER"
        private const val KEY_CATEGORY = "CATEGORY_TYPE"
        private const val KEY_INIT_LOAD = "P_INIT_LOAD"
        private const val KEY_PREVIEW_ROOT_TITLE = "p_preview_root_title"

        private const val CATEGORY_IMAGE = 1
        private const val CATEGORY_AUDIO = 2
        private const val CATEGORY_DOCUMENT = 3
        private const val CATEGORY_VIDEO = 4
        private const val CATEGORY_APK = 16
        private const val CATEGORY_DECOMPRESS_PREVIEW = 33
        private const val CATEGORY_BUCKET = 99
        private const val CATEGORY_RECYCLE = 1001
        private const val CATEGORY_PHONE = 1006
        private const val CATEGORY_OTG = 1007
        private const val CATEGORY_SDCARD = 1009
        private const val CATEGORY_LABEL = 1012
        private const val CATEGORY_MAIN = 2051
        private const val CATEGORY_DFM = 2054
    }
}
