/*
 * Hosts the label screen as nested child fragments and lays them out in one pane or two.
 * checkIsShowSingle derives isShowSingle from the UIConfigMonitor screen state. restoreFragments,
 * onUIConfigChanged and onScreenConfigChanged then use that flag to show either the detail
 * container alone or the master and detail containers split at a guideline. The master container
 * holds the combination MainFileLabelFragment. The files container holds the single
 * MainFileLabelFragment, a LabelFileListFragment or a RouterUtil fragment. categoryType records
 * which of these is current and drives back handling, tags and arguments, while four flags pair
 * showNavigationPanel with hideNavigationItems.
 */
package com.oplus.filemanager.parentchild.ui

import android.os.Bundle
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
import app.helper.CategoryHelper
import app.helper.isLargeScreen
import app.screen.fold.ConfigEvent
import app.screen.fold.ScreenSizeEvent
import com.velvatra.common.MyApplication
import com.velvatra.common.R as CommonR
import com.velvatra.common.controller.navigation.NavigationController
import com.velvatra.common.controller.navigation.NavigationType
import com.velvatra.common.helper.uiconfig.UIConfigMonitor
import com.velvatra.common.utils.DensityUtils
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.Log
import com.velvatra.common.utils.PermissionUtils
import com.velvatra.common.view.NavigationView
import com.oplus.filemanager.R
import com.oplus.filemanager.filelabel.list.LabelFileListFragment
import com.oplus.filemanager.filelabel.ui.MainFileLabelFragment
import com.oplus.filemanager.main.ui.BaseMainFragment
import com.oplus.filemanager.main.ui.MainActivity
import com.oplus.filemanager.main.view.NavigationPanelAnimator
import com.oplus.filemanager.router.RouterUtil
import service.CloudDriveService

/**
 * Child fragment references are set to null rather than removed when the layout changes, so the
 * null checks on them decide which branches of the forwarding methods run.
 */
class MainLabelCombinationFragment : BaseMainFragment() {

    /**
     * True when the screen state from UIConfigMonitor is neither 2 nor 3. It is recomputed in
     * onViewCreated and on each ScreenSizeEvent, and child fragments receive its negation as
     * "childdisplay".
     */
    private var isShowSingle = false

    /**
     * Each flag marks that one navigation panel is shown: parent for combinationLabelFragment,
     * master for singleLabelFragment, child for labelFileListFragment, and detail for the fallback
     * case where no child is drag-blocked. showNavigationPanel sets at most one flag per call, and
     * hideNavigationItems clears them.
     */
    private var isParentNavActive = false
    private var isMasterNavActive = false
    private var isChildNavActive = false
    private var isDetailNavActive = false

    /**
     * Fragment obtained from RouterUtil.getFragment when openCategoryFragment opens a category.
     * While it is non-null, it takes menu, navigation-item, event and title calls ahead of the
     * label fragments.
     */
    private var routedFragment: Fragment? = null
    /**
     * Current category, defaulting to 1012. It is saved under "key_category_type" and restored in
     * onCreate. getFragmentTag maps 1011 and 1012 to the single-label and label-file-list tags,
     * and any other value to "label" followed by the number.
     */
    private var categoryType = 1012
    /**
     * Category in effect before the last openCategoryFragment call; backPreviousFragment restores
     * it when passed -1. It stays -1 until a category is opened.
     */
    private var previousCategoryType = -1
    private var navigationViewParent: NavigationView? = null
    private var navigationViewChild: NavigationView? = null
    private var navigationViewDetail: NavigationView? = null
    private var filesContainer: FragmentContainerView? = null
    private var masterContainer: FragmentContainerView? = null

    /**
     * singleLabelFragment lives in the files container in one-pane mode and
     * combinationLabelFragment in the master container in two-pane mode. labelFileListFragment is
     * placed in the files container to list a label's files.
     */
    private var singleLabelFragment: MainFileLabelFragment? = null
    private var combinationLabelFragment: MainFileLabelFragment? = null
    private var labelFileListFragment: LabelFileListFragment? = null

    /**
     * The visibility and widths of these two frames, together with the guideline, define which
     * layout is on screen. getDetailPadding and isNavigationEmpty read that visibility back.
     */
    private var masterContainerLayout: FrameLayout? = null
    private var detailContainerLayout: FrameLayout? = null

    private var dividerLine: View? = null
    private var guideline: Guideline? = null

    /**
     * The JvmName keeps the generated property getter from clashing on the JVM with the private
     * getParentNavController function declared below; the same holds for the two controllers that
     * follow.
     */
    @get:JvmName("lazyParentNavController")
    private val parentNavController: NavigationController by lazy {
        // Created on first use and bound to this fragment's lifecycle; it drives the parent-label
        // navigation view used for the combination fragment.
        NavigationController(
            lifecycle,
            NavigationType.FILE_LABEL,
            R.id.navigation_tool_for_parent_label
        )
    }

    @get:JvmName("lazyDetailNavController")
    private val detailNavController: NavigationController by lazy {
        NavigationController(
            lifecycle,
            NavigationType.FILE_LABEL,
            R.id.navigation_tool_for_detail_label
        )
    }

    @get:JvmName("lazyChildNavController")
    private val childNavController: NavigationController by lazy {
        // Unlike the other two controllers, no NavigationType is passed here, so the constructor's
        // default value for that parameter applies.
        NavigationController(lifecycle, navViewId = R.id.navigation_tool_for_child_label)
    }

    /**
     * Looked up lazily through Injector and may be null; updateCloudState then treats background
     * upload as unsupported.
     */
    private val cloudDrive: CloudDriveService? by lazy {
        Injector.injectFactory<CloudDriveService>()
    }

    override fun getLayoutResId(): Int {
        return R.layout.main_label_combination_fragment
    }

    /**
     * Only caches views here; child fragments are attached afterwards, from onViewCreated through
     * restoreFragments.
     */
    override fun initView(view: View) {
        masterContainerLayout = view.findViewById(R.id.fragment_container_view_master_container)
        detailContainerLayout = view.findViewById(R.id.fragment_container_view_detail_container)
        dividerLine = view.findViewById(R.id.divider_line)
        guideline = view.findViewById(R.id.guide_line)
        navigationViewParent = view.findViewById(R.id.navigation_tool_for_parent_label)
        navigationViewChild = view.findViewById(R.id.navigation_tool_for_child_label)
        navigationViewDetail = view.findViewById(R.id.navigation_tool_for_detail_label)
        filesContainer = view.findViewById(R.id.fragment_container_view_files)
        masterContainer = view.findViewById(R.id.fragment_container_view_master)
        // The host is notified only when it is a MainActivity; otherwise the method ends once the
        // views are cached.
        val mainActivity: MainActivity = activity as? MainActivity?: return
        mainActivity.onLabelFragmentCreated()
    }

    override fun initData(savedInstanceState: Bundle?) {
    }


    /**
     * This fragment has no view model or list of its own; the child fragments own their lists.
     */
    override fun getViewModel(): ViewModel? = null

    override fun getRecyclerView(): RecyclerView? = null

    override fun startObserve() {
        // no-op
    }

    override fun refreshContent() {
        // no-op
    }

    /**
     * Screen-size events are handled first so that isShowSingle is current before each child
     * receives the negated flag and the event list. refreshLayout then reapplies the pane layout.
     */
    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        super.onUIConfigChanged(configList)
        configList.forEach {
            when (it) {
                is ScreenSizeEvent -> onScreenConfigChanged()
            }
        }
        singleLabelFragment?.let {
            it.setChildDisplay(!isShowSingle)
            it.onUIConfigChanged(configList)
        }
        combinationLabelFragment?.let {
            it.setChildDisplay(!isShowSingle)
            it.onUIConfigChanged(configList)
        }
        labelFileListFragment?.let {
            it.setIsChildDisplay(!isShowSingle)
            it.onUIConfigChanged(configList)
        }
        refreshLayout()
    }

    /**
     * Only routedFragment handles toolbar menu items here; with no routed fragment the result is
     * false.
     */
    override fun onMenuItemSelected(item: MenuItem): Boolean {
        return routedFragment?.let {
            if (it is BaseMainFragment) it.onMenuItemSelected(item) else RouterUtil.onMenuItemSelected(it, item, categoryType)
        } ?: false
    }

    /**
     * Every existing child adds its items to the same menu, and the routed fragment adds its items
     * last through RouterUtil.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        singleLabelFragment?.onCreateOptionsMenu(menu, inflater)
        combinationLabelFragment?.onCreateOptionsMenu(menu, inflater)
        labelFileListFragment?.onCreateOptionsMenu(menu, inflater)
        routedFragment?.let { RouterUtil.createOptionsMenu(it, menu, inflater, categoryType) }
    }

    /**
     * Checked in order. A routed fragment takes every item. The single and combination fragments
     * take only items that their own controller's menu contains. labelFileListFragment takes
     * whatever remains. Example: with no routed fragment and an item found in neither controller,
     * the list fragment handles it if one exists, and otherwise the result is false.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        if (routedFragment != null) {
            return routedFragment?.let { RouterUtil.onNavigationItemSelected(it, item, categoryType) } ?: false
        }

        if (singleLabelFragment != null && getDetailNavController().hasMenuItem(item)) {
            return singleLabelFragment?.onNavigationItemSelected(item) ?: false
        }

        if (combinationLabelFragment != null && getParentNavController().hasMenuItem(item)) {
            return combinationLabelFragment?.onNavigationItemSelected(item) ?: false
        }

        if (labelFileListFragment != null) {
            return labelFileListFragment?.onNavigationItemSelected(item) ?: false
        }
        return false
    }

    /**
     * Children get the first chance to consume back, in the order list, combination, single,
     * routed. If none consumes it while the one-pane screen shows category 1012, the view returns
     * to the single label fragment instead of letting back leave this screen.
     */
    override fun pressBack(): Boolean {
        if (labelFileListFragment?.pressBack() == true) {
            return true
        }
        combinationLabelFragment?.let { if (it.pressBack()) return true }
        singleLabelFragment?.let { if (it.pressBack()) return true }
        routedFragment?.let { if (RouterUtil.pressBack(it, categoryType)) return true }
        if (isShowSingle && categoryType == 1012) {
            backToSingleLabel()
            return true
        }
        return false
    }

    /**
     * Children reload only while storage permission is granted, but the pane layout is refreshed
     * either way.
     */
    override fun onResumeLoadData() {
        Log.d(TAG, "onResumeLoadData")

        if ((PermissionUtils.hasStoragePermission(MyApplication.getContext()))) {
            singleLabelFragment?.onResumeLoadData()
            combinationLabelFragment?.onResumeLoadData()
            labelFileListFragment?.onResumeLoadData()
        }
        refreshLayout()
    }

    /**
     * Only categoryType is persisted; restoreFragments finds the child fragments again by their
     * tags.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("key_category_type", categoryType);
        super.onSaveInstanceState(outState)
    }

    /**
     * The category is restored before super.onCreate runs; a bundle without the key falls back to
     * 1012.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        savedInstanceState?.let {
            categoryType = it.getInt("key_category_type", 1012)
        }
        super.onCreate(savedInstanceState)
    }

    /**
     * Order matters: isShowSingle must be computed before restoreFragments chooses between
     * one-pane and two-pane restoration.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        checkIsShowSingle()
        restoreFragments(savedInstanceState)
    }

    /**
     * Each controller is updated only when its child is drag-blocked and running an action. The
     * first flag passed to that controller comes from the child itself (a non-empty list, or a
     * selection count above zero) rather than from hasSelected. hasSelected feeds only the
     * fallback detail panel.
     */
    fun updateNavigationMenus(
        hasSelected: Boolean, hasEncryptSelected: Boolean,
        hasRecentHidden: Boolean, hasInternal: Boolean, hasExternal: Boolean
    ) {
        if (combinationLabelFragment?.isDragBlocked() == true && combinationLabelFragment?.isRunningAction() == true) {
            getParentNavController().updateMenuState(
                combinationLabelFragment?.isListEmpty() == false, hasEncryptSelected,
                hasRecentHidden, hasInternal, hasExternal
            )
        }
        if (singleLabelFragment?.isDragBlocked() == true && singleLabelFragment?.isRunningAction() == true) {
            getDetailNavController().updateMenuState(
                singleLabelFragment?.isListEmpty() == false, hasEncryptSelected,
                hasRecentHidden, hasInternal, hasExternal
            )
        }
        if (labelFileListFragment?.isDragBlocked() == true && labelFileListFragment?.isRunningAction() == true) {
            getChildNavController().updateMenuState(
                (labelFileListFragment?.getSelectedCount() ?: 0) > 0, hasEncryptSelected,
                hasRecentHidden, hasInternal, hasExternal
            )
        }
        // The fallback detail state drives the child controller, matching what showNavigationPanel
        // bound for that case.
        if (isDetailNavActive) {
            getChildNavController().updateMenuState(
                hasSelected, hasEncryptSelected,
                hasRecentHidden, hasInternal, hasExternal
            )
        }
    }

    /**
     * Empty means that no panel flag is set and that it is not the case that the master pane is
     * hidden while a list fragment exists. Example: with all flags false, the master layout GONE
     * and labelFileListFragment set, the result is false.
     */
    fun isNavigationEmpty(): Boolean {
        val isDetailEmpty = !(isParentNavActive || isMasterNavActive
                || isChildNavActive || isDetailNavActive)
        val isMaskVisible = masterContainerLayout?.let { it.visibility != View.VISIBLE } == true
                && labelFileListFragment != null
        return isDetailEmpty && !isMaskVisible
    }

    /**
     * Gives the same result as isNavigationEmpty.
     */
    fun isNavigationIdle(): Boolean {
        if (isNavigationEmpty()) {
            return true
        }
        return false
    }

    /**
     * 显示导航栏
     */
    fun showNavigationPanel(navigationPanelAnimator: NavigationPanelAnimator?) {
        // Does nothing once detached from the activity. Only the first matching branch runs, so
        // one call shows at most one panel. A flag that is already true skips its branch and lets
        // a later branch match.
        val activity = activity ?: return
        if (combinationLabelFragment?.isDragBlocked() == true && !isParentNavActive) {
            isParentNavActive = true
            navigationPanelAnimator?.bindController(getParentNavController())
            // The combination fragment uses showOnSingle in one-pane mode and showOnDual
            // otherwise, sized from the master pane width. The single fragment below uses the
            // opposite pairing with the detail pane width.
            if (isShowSingle) {
                navigationPanelAnimator?.showOnSingle(activity, masterContainerLayout?.width ?: 0)
            } else {
                navigationPanelAnimator?.showOnDual(activity, masterContainerLayout?.width ?: 0)
            }
        } else if (singleLabelFragment?.isDragBlocked() == true && !isMasterNavActive) {
            isMasterNavActive = true
            navigationPanelAnimator?.bindController(getDetailNavController())
            if (isShowSingle) {
                navigationPanelAnimator?.showOnDual(activity, detailContainerLayout?.width ?: 0)
            } else {
                navigationPanelAnimator?.showOnSingle(activity, detailContainerLayout?.width ?: 0)
            }
        } else if (labelFileListFragment?.isDragBlocked() == true && !isChildNavActive) {
            isChildNavActive = true
            navigationPanelAnimator?.bindController(getChildNavController())
            navigationPanelAnimator?.showOnDual(activity, detailContainerLayout?.width ?: 0)
            // The combination fragment's list padding is updated after the list's panel appears.
            refreshLabelFragment()
        } else if (!isDetailNavActive) {
            isDetailNavActive = true
            navigationPanelAnimator?.bindController(getChildNavController())
            navigationPanelAnimator?.showOnDual(activity, detailContainerLayout?.width ?: 0)
        }
    }

    /**
     * Unlike showNavigationPanel, every branch is checked, so one call can hide several panels. A
     * flag clears only when its child exists and is no longer drag-blocked; the fallback detail
     * flag clears whenever it is set.
     */
    fun hideNavigationItems(bottomNavPanel: NavigationPanelAnimator?) {
        val activity = getBaseVMActivity() ?: return
        if ((combinationLabelFragment?.isDragBlocked() == false)
            && isParentNavActive
        ) {
            isParentNavActive = false
            bottomNavPanel?.bindController(getParentNavController())
            if (isShowSingle) {
                bottomNavPanel?.hideOnSingle(activity)
            } else {
                bottomNavPanel?.hideOnDual(activity)
            }
        }

        if ((singleLabelFragment?.isDragBlocked() == false)
            && isMasterNavActive
        ) {
            isMasterNavActive = false
            bottomNavPanel?.bindController(getDetailNavController())
            if (isShowSingle) {
                bottomNavPanel?.hideOnDual(activity)
            } else {
                bottomNavPanel?.hideOnSingle(activity)
            }
        }

        if ((labelFileListFragment?.isDragBlocked() == false)
            && isChildNavActive
        ) {
            isChildNavActive = false
            bottomNavPanel?.bindController(getChildNavController())
            bottomNavPanel?.hideOnDual(activity)
        }

        if (isDetailNavActive) {
            isDetailNavActive = false
            bottomNavPanel?.bindController(getChildNavController())
            bottomNavPanel?.hideOnDual(activity)
        }
        // Once neither the parent panel nor the child panel remains active, each navigation view's
        // bottom margin is set below the bottom edge.
        if (!isParentNavActive && !isChildNavActive) {
            updateNavPaddingBottom(true)
        }
    }

    /**
     * Only refreshes the toolbar menus of the two label fragments; no fragment is detached.
     */
    fun releaseFragments() {
        singleLabelFragment?.updateToolbarMenu()
        combinationLabelFragment?.updateToolbarMenu()
    }

    /**
     * When a back-stack entry can be popped, it pops one and finds the single fragment again by
     * its tag. If the stack is empty or state is already saved, it attaches the single fragment
     * afresh. Either way, the list reference is dropped and the category becomes 1011.
     */
    private fun backToSingleLabel() {
        if (childFragmentManager.backStackEntryCount > 0
            && !childFragmentManager.isStateSaved
        ) {
            childFragmentManager.popBackStack()
            singleLabelFragment = childFragmentManager
                .findFragmentByTag(FILE_LABEL_SINGLE_FRAGMENT_TAG) as? MainFileLabelFragment
        } else {
            attachSingleFragment()
        }
        categoryType = 1011
        labelFileListFragment = null
        singleLabelFragment?.onResumeLoadData()
        (getBaseVMActivity() as? MainActivity)?.updateToolbar()
    }

    fun backPreviousFragment(type: Int) {
        // 优先使用传入的目标类型，若为未指定（-1）则回退到记录的上一次类型
        categoryType = if (type == -1) previousCategoryType else type
        // The routed reference is cleared even when the pop below is skipped because state is
        // saved.
        routedFragment = null
        if (childFragmentManager.isStateSaved) {
            Log.e(TAG, "backPreviousFragment fragment state is saved")
            return
        }
        childFragmentManager.popBackStack()
    }

    /**
     * Reuses a list fragment registered under the detail tag, or creates one whose arguments carry
     * the current permission and child-display flags. With replace true it swaps the files
     * container. With false it is added on top, with a back-stack entry, under the tag for the
     * current categoryType.
     */
    fun showLabelFileList(replace: Boolean = true) {
        val fragment = childFragmentManager.findFragmentByTag(FILE_LABEL_DETAIL_FRAGMENT_TAG)
        labelFileListFragment = (fragment as? LabelFileListFragment)
            ?: LabelFileListFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("loaddata", PermissionUtils.hasStoragePermission(MyApplication.getContext()))
                    putBoolean("childdisplay", !isShowSingle)
                }
            }
        displayFragment(labelFileListFragment as Fragment, replace)
    }

    fun openCategoryFragment(category: Int, bundle: Bundle) {
        // Only APK-related categories and 33 are opened; any other value returns with no state
        // change.
        if (CategoryHelper.isApkRelatedType(category).not() && category != 33) {
            return
        }
        // The previous category is kept so that backPreviousFragment can return to it. The routed
        // fragment is always pushed with a back-stack entry (replace false), but only while an
        // activity is attached.
        previousCategoryType = categoryType
        categoryType = category
        activity?.let {
            routedFragment = RouterUtil.getFragment(it, categoryType)
            routedFragment?.arguments = Bundle().apply {
                putBoolean("loaddata", PermissionUtils.hasStoragePermission(MyApplication.getContext()))
                putBoolean("childdisplay", !isShowSingle)
                fillFragmentArguments(this, bundle)
            }
            displayFragment(routedFragment as Fragment, false)
        }
    }

    /**
     * Forwards an event to the routed fragment, or otherwise to the label fragments.
     */
    fun dispatchEvent(code: Int, value: String?) {
        val fragment = routedFragment
        if (fragment != null) {
            RouterUtil.dispatchEvent(fragment, code, value, categoryType)
        } else {
            singleLabelFragment?.dispatchEvent(code, value)
            labelFileListFragment?.dispatchEvent(code, value)
            // The combination fragment receives the event only when neither the single fragment
            // nor the list fragment exists.
            if (singleLabelFragment == null && labelFileListFragment == null) {
                combinationLabelFragment?.dispatchEvent(code, value)
            }
        }
    }

    fun getLabelFileListFragment(): LabelFileListFragment? = labelFileListFragment

    /**
     * A fresh one-pane start sets 1011 and attaches the single fragment, and a one-pane restore
     * finds the list or the single fragment depending on whether categoryType is 1012. A two-pane
     * restore finds the list and combination fragments by tag and falls back to
     * switchToLargeScreen if the combination fragment is missing. A fresh two-pane start attaches
     * the combination fragment and shows the list.
     */
    private fun restoreFragments(savedInstanceState: Bundle?) {
        if (isShowSingle) {
            switchToDetailLayout()
            if (savedInstanceState != null) {
                if (categoryType == 1012) {
                    val fragment = childFragmentManager.findFragmentByTag(FILE_LABEL_DETAIL_FRAGMENT_TAG)
                    labelFileListFragment = fragment as? LabelFileListFragment
                } else {
                    val fragment = childFragmentManager.findFragmentByTag(FILE_LABEL_SINGLE_FRAGMENT_TAG)
                    singleLabelFragment = fragment as? MainFileLabelFragment
                }
                (getBaseVMActivity() as? MainActivity)?.updateToolbar()
            } else {
                categoryType = 1011
                attachSingleFragment()
            }
        } else {
            switchToDualPane()
            if (savedInstanceState != null) {
                val fragment = childFragmentManager.findFragmentByTag(FILE_LABEL_DETAIL_FRAGMENT_TAG)
                labelFileListFragment = fragment as? LabelFileListFragment
                val fragment1 = childFragmentManager.findFragmentByTag(FILE_LABEL_COMBINATION_FRAGMENT_TAG)
                combinationLabelFragment =  fragment1 as? MainFileLabelFragment
                if (combinationLabelFragment == null) {
                    switchToLargeScreen()
                }
            } else {
                categoryType = 1012
                attachCombinationFragment()
                showLabelFileList()
                // With no selected label, the detail pane starts hidden; otherwise the list is
                // pointed at that label's name and id.
                val labelFragment = combinationLabelFragment?.getSelectedLabel()
                if (labelFragment == null) {
                    detailContainerLayout?.visibility = View.GONE
                } else {
                    updateLabelFileList(labelFragment.labelEntity.name, labelFragment.labelEntity.id)
                }
            }
        }
    }

    /**
     * Attaches only when no combination fragment is referenced, so repeated calls add nothing.
     */
    fun ensureCombinationFragment() {
        if (combinationLabelFragment != null) {
            return
        }
        attachCombinationFragment()
    }

    /** One pane on a small window (the detail container), the two side by side otherwise. */
    private fun refreshLayout() {
        if (isShowSingle) switchToDetailLayout() else switchToDualPane()
    }

    /**
     * The master pane fills the width, and a guideline at 1 moves the split to the right edge.
     */
    fun switchToMasterLayout() {
        masterContainerLayout?.visibility = View.VISIBLE
        detailContainerLayout?.visibility = View.GONE
        masterContainerLayout?.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
        setGuideLinePercent(1f)
        dividerLine?.visibility = View.GONE
    }

    /**
     * Mirror of switchToMasterLayout: a guideline at 0 leaves the whole width to the detail pane.
     */
    fun switchToDetailLayout() {
        masterContainerLayout?.visibility = View.GONE
        detailContainerLayout?.visibility = View.VISIBLE
        detailContainerLayout?.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
        setGuideLinePercent(0f)
        dividerLine?.visibility = View.GONE
    }

    /**
     * Moves to the two-pane layout: category 1011 becomes 1012, the combination fragment is
     * ensured and the detail list is refreshed. Any panel shown for the single fragment is hidden
     * and its drag block released before the single fragment reference is dropped.
     */
    fun switchToLargeScreen() {
        if (categoryType == 1011) {
            categoryType = 1012
        }
        switchToDualPane()
        ensureCombinationFragment()
        refreshDetailFragment()
        if (isMasterNavActive) {
            activity?.let {
                getDetailNavController().hideNavigation(it)
            }
            singleLabelFragment?.setDragBlocked(false)
            isMasterNavActive = false
        }
        singleLabelFragment = null
    }

    fun switchToDualPane() {
        masterContainerLayout?.visibility = View.VISIBLE
        detailContainerLayout?.visibility = View.VISIBLE
        dividerLine?.visibility = View.VISIBLE
        // width 0 lets the constraint layout size both panes from the guideline
        detailContainerLayout?.layoutParams?.width = 0
        masterContainerLayout?.layoutParams?.width = 0
        // The master width is 40% of the UI width, clamped to 280..360 and applied as a guideline
        // fraction. Example: a width of 1000 gives 400, which is above 360, so the percent is
        // 0.36. A width of 600 gives 240, which is below 280, so the percent is 280/600, about
        // 0.467.
        val appWidth = UIConfigMonitor.getUiWidth()
        val masterWidth = (appWidth * 0.4f).toInt()
        if (masterWidth < 280) {
            setGuideLinePercent(280 / appWidth.toFloat())
        } else if (masterWidth > 360) {
            setGuideLinePercent(360 / appWidth.toFloat())
        } else {
            setGuideLinePercent(0.4f)
        }
    }

    /**
     * Takes the combination fragment's selected label, or else the single fragment's. With no
     * selection, the detail pane is hidden and a list fragment is created only if none exists.
     * With a selection and an existing list, nothing changes. Otherwise a list is shown and loaded
     * for that label.
     */
    fun refreshDetailFragment() {
        val label = (combinationLabelFragment?.getSelectedLabel() ?: singleLabelFragment?.getSelectedLabel()) ?: run {
            detailContainerLayout?.visibility = View.GONE
            labelFileListFragment ?: showLabelFileList()
            return
        }
        if (labelFileListFragment != null) {
            return
        }
        showLabelFileList()
        updateLabelFileList(label.labelEntity.name, label.labelEntity.id)
    }

    fun refreshLabelFileList() {
        labelFileListFragment?.refreshList()
    }

    /**
     * Reuses the fragment under the single tag or builds one, then replaces the files container
     * with it. commitAllowingStateLoss lets this run even when state is already saved, which
     * backToSingleLabel's fallback branch can reach.
     */
    private fun attachSingleFragment() {
        val fragment = childFragmentManager.findFragmentByTag(FILE_LABEL_SINGLE_FRAGMENT_TAG)
            ?: MainFileLabelFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("childdisplay", !isShowSingle)
                }
            }
        singleLabelFragment = fragment as? MainFileLabelFragment
        singleLabelFragment?.let {
            childFragmentManager
                .beginTransaction()
                .replace(
                    R.id.fragment_container_view_files,
                    it,
                    FILE_LABEL_SINGLE_FRAGMENT_TAG
                )
                .commitAllowingStateLoss()
        }
    }

    /**
     * Same lookup-or-create pattern as attachSingleFragment, placing the fragment in the master
     * container under the combination tag.
     */
    private fun attachCombinationFragment() {
        val labelFragment = childFragmentManager.findFragmentByTag(FILE_LABEL_COMBINATION_FRAGMENT_TAG)
            ?: MainFileLabelFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("childdisplay", !isShowSingle)
                }
            }
        combinationLabelFragment = labelFragment as? MainFileLabelFragment
        childFragmentManager
            .beginTransaction()
            .replace(
                R.id.fragment_container_view_master,
                combinationLabelFragment!!,
                FILE_LABEL_COMBINATION_FRAGMENT_TAG
            )
            .commitAllowingStateLoss()
    }

    /**
     * Replace mode swaps the files container without a back-stack entry and logs any exception
     * instead of throwing it. Otherwise the fragment slides in over the files container and is
     * recorded on the back stack under its category tag, so popBackStack reveals what lay beneath.
     * In one-pane mode the single fragment is hidden in the same transaction.
     */
    private fun displayFragment(fragment: Fragment, replace: Boolean) {
        if (replace) {
            runCatching {
                childFragmentManager.beginTransaction().replace(
                    R.id.fragment_container_view_files,
                    fragment,
                    getFragmentTag(categoryType)
                ).commitAllowingStateLoss()
            }.onFailure {
                Log.e(TAG, "displayFragment replace: ${it.message}")
            }
            return
        }
        val transaction = childFragmentManager.beginTransaction().setCustomAnimations(
            R.anim.coui_open_slide_enter,
            R.anim.coui_open_slide_exit,
            R.anim.coui_close_slide_enter,
            R.anim.coui_close_slide_exit
        )
        if (isShowSingle && singleLabelFragment != null) {
            Log.d(TAG, "initLabelFileFragment hide 子级标签界面")
            transaction.hide(singleLabelFragment!!)
        }
        // A fragment that is already added is left where it is.
        if (fragment.isAdded.not()) {
            transaction.add(
                R.id.fragment_container_view_files,
                fragment,
                getFragmentTag(categoryType)
            )
                .addToBackStack(getFragmentTag(categoryType))
                .commitAllowingStateLoss()
        }
    }

    /**
     * Stable tags let restoreFragments and showLabelFileList find the same fragments again after
     * recreation; they also name the back-stack entries.
     */
    private fun getFragmentTag(type: Int): String {
        return when (type) {
            1011 -> {
                FILE_LABEL_SINGLE_FRAGMENT_TAG
            }

            1012 -> {
                FILE_LABEL_DETAIL_FRAGMENT_TAG
            }

            else -> {
                "label$type"
            }
        }
    }

    private fun getParentNavController(): NavigationController = parentNavController

    private fun getDetailNavController(): NavigationController = detailNavController

    private fun getChildNavController(): NavigationController = childNavController

    private fun setGuideLinePercent(percent: Float) {
        Log.d(TAG, "setGuideLinePercent $percent")
        guideline?.setGuidelinePercent(percent)
    }

    private fun getCloudDriveService(): CloudDriveService? = cloudDrive

    fun dispatchLabelCommand() {
        labelFileListFragment?.let { RouterUtil.handleLabelCommand(it, categoryType) }
    }

    /**
     * 设置导航栏的底部布局
     */
    private fun updateNavPaddingBottom(ismainNavShow: Boolean) {
        Log.d(
            TAG, "updateNavPaddingBottom mainNavShow $ismainNavShow"
        )
        // The same margin rule is applied to all three navigation views.
        updateNavigationBottomMargin(navigationViewParent, ismainNavShow)
        updateNavigationBottomMargin(navigationViewChild, ismainNavShow)
        updateNavigationBottomMargin(navigationViewDetail, ismainNavShow)
    }

    /**
     * The task bar height is pushed into the view first. With isMainShow, the bottom margin
     * becomes minus the measured height minus the task bar height. Otherwise the same value is
     * reapplied only when the margin is already negative. Example: a measured height of 56 and a
     * task bar of 20 give -76.
     */
    private fun updateNavigationBottomMargin(navView: NavigationView?, isMainShow: Boolean) {
        val activity: MainActivity = activity as? MainActivity?: return
        navView?.setTaskBarHeight(activity.getTaskBarHeight())
        if (isMainShow) {
            if (navView != null) {
                val params: FrameLayout.LayoutParams =
                    navView.layoutParams as FrameLayout.LayoutParams
                params.bottomMargin = -navView.measuredHeight - activity.getTaskBarHeight()
                navView.layoutParams = params
            }
        } else if (navView != null) {
            val params = navView.layoutParams as? ViewGroup.MarginLayoutParams
            if (params != null && params.bottomMargin < 0) {
                val params: FrameLayout.LayoutParams =
                    navView.layoutParams as FrameLayout.LayoutParams
                params.bottomMargin = -navView.measuredHeight - activity.getTaskBarHeight()
                navView.layoutParams = params
            }
        }
    }


    /**
     * Both child containers get a bottom padding equal to the task bar height only when the main
     * navigation is hidden and the task bar shows. In every other combination the bottom padding
     * is set to 0. Left, top and right padding are kept.
     */
    fun updateChildFragmentPadding(isMainNavShow: Boolean, isTaskBarShow: Boolean) {
        Log.d(
            TAG,
            "updateChildFragmentPadding isMainNavShow $isMainNavShow , showTaskBar  $isTaskBarShow"
        )
        val activity = activity as? MainActivity ?: return
        if (!isMainNavShow && isTaskBarShow) {
            masterContainer?.let { container ->
                val bottomHeight = activity.getTaskBarHeight()
                container.setPadding(
                    container.paddingLeft,
                    container.paddingTop,
                    container.paddingRight,
                    bottomHeight
                )
            }
            filesContainer?.let { container ->
                val bottomHeight = activity.getTaskBarHeight()
                container.setPadding(
                    container.paddingLeft,
                    container.paddingTop,
                    container.paddingRight,
                    bottomHeight
                )
            }
        } else {
            masterContainer?.let { container ->
                container.setPadding(
                    container.paddingLeft,
                    container.paddingTop,
                    container.paddingRight,
                    0
                )
            }
            filesContainer?.let { container ->
                container.setPadding(
                    container.paddingLeft,
                    container.paddingTop,
                    container.paddingRight,
                    0
                )
            }
        }
    }


    /**
     * Returns 0 when the detail pane is hidden. Otherwise it converts the UI width minus the
     * master list width to pixels, where the list width is clamped to 280..360 only while the
     * master pane is visible. Example: a width of 1000 with the master visible gives a list of
     * 360, so the result is dpToPx(640).
     */
    fun getDetailPadding(): Int {
        val isMaskVisible = masterContainerLayout?.visibility == View.VISIBLE
        val isDetailVisible = detailContainerLayout?.visibility == View.VISIBLE
        if (!isDetailVisible) {
            return 0
        }
        val width = UIConfigMonitor.getUiWidth()
        var listWidth = 0
        if (isMaskVisible) {
            listWidth = (width * 0.4f).toInt()
            listWidth = 280.coerceAtLeast(listWidth)
            listWidth = 360.coerceAtMost(listWidth)
        }
        return DensityUtils.dpToPx(MyApplication.getContext(), width - listWidth)
    }

    /**
     * True only in one-pane mode with category 1012.
     */
    fun isSingleLabelShown(): Boolean {
        Log.d(TAG, "isShowSingle $isShowSingle categoryType $categoryType")
        return isShowSingle && categoryType == 1012
    }

    /**
     * Only categories 1006, 1007 and 1009 get a title, read from the routed fragment. Any other
     * category, or a missing routed fragment, gives an empty string.
     */
    fun getFragmentTitle(): String {
        when (categoryType) {
            1006, 1007, 1009 -> {
                return routedFragment?.let { RouterUtil.getTitle(it, categoryType) } ?: ""
            }
        }
        return ""
    }

    /**
     * Copies "fromDetail" and category-specific keys from the caller's bundle into the routed
     * fragment's arguments. It relies on categoryType having already been set by
     * openCategoryFragment. A null source leaves the new bundle untouched.
     */
    fun fillFragmentArguments(newBundle: Bundle, oldBundle: Bundle?) {
        if (oldBundle == null) return
        newBundle.putBoolean(
            "fromDetail",
            oldBundle.getBoolean("fromDetail")
        )
        when (categoryType) {
            33 -> {
                newBundle.putBoolean("P_INIT_LOAD", true)
                newBundle.putString(
                    "CurrentDir",
                    oldBundle.getString("CurrentDir")
                )
                newBundle.putString(
                    "p_preview_root_title",
                    oldBundle.getString("p_preview_root_title")
                )
            }

            1007 -> {
                val dirList = oldBundle.getStringArrayList("P_PATH_LIST")
                // With no paths, nothing more is copied. Several paths are passed as the list, and
                // a single path as the current directory; both cases set the OTG title string.
                if (dirList.isNullOrEmpty()) {
                    return
                }
                if (dirList.size > 1) {
                    newBundle.putStringArrayList("P_PATH_LIST", dirList)
                    newBundle.putString(
                        "P_TITLE",
                        MyApplication.getContext().getString(CommonR.string.storage_otg)
                    )
                } else {
                    newBundle.putString("CurrentDir", dirList[0])
                    newBundle.putString(
                        "P_TITLE",
                        MyApplication.getContext().getString(CommonR.string.storage_otg)
                    )
                }
            }

            1009 -> {
                newBundle.putString(
                    "CurrentDir",
                    oldBundle.getString("CurrentDir")
                )
                newBundle.putString(
                    "TITLE",
                    getString(CommonR.string.storage_external)
                )
            }

            1006 -> {
                newBundle.putString(
                    "CurrentDir",
                    oldBundle.getString("CurrentDir")
                )
            }

            else -> {
                newBundle.putString(
                    "CurrentDir",
                    oldBundle.getString("CurrentDir")
                )
            }
        }
    }

    fun updateSingleFragmentMode(mode: Boolean) {
        if (isShowSingle) {
            singleLabelFragment?.handleLabelTipsVisible(mode)
        }
    }

    /**
     * A routed fragment is dismissed first: the whole back stack is popped, the category is reset
     * to 1012 and the list reference is dropped so that a fresh list is shown. An id of 0 hides
     * the detail pane and clears the back stack and references. Any other id shows the pane and
     * writes the title and "labelId" into the list's arguments before reloading it.
     */
    fun updateLabelFileList(name: String?, id: Long) {
        if (routedFragment != null) {
            routedFragment = null
            categoryType = 1012
            if (childFragmentManager.backStackEntryCount > 0
                && !childFragmentManager.isStateSaved
            ) {
                // The range bound childFragmentManager.backStackEntryCount is read once, before the loop starts.
                for (i in 0 until childFragmentManager.backStackEntryCount) {
                    // popBackStack is asynchronous, so each call queues one pop rather than
                    // removing an entry at once.
                    childFragmentManager.popBackStack()
                }
            }
            labelFileListFragment = null
        }
        if (id == 0L) {
            detailContainerLayout?.let { it.visibility = View.GONE }
            if (childFragmentManager.backStackEntryCount > 0
                && !childFragmentManager.isStateSaved
            ) {
                for (i in 0 until childFragmentManager.backStackEntryCount) {
                    childFragmentManager.popBackStack()
                }
            }
            routedFragment = null
            labelFileListFragment = null
            // Keeps 1011 when it was already set; every other value becomes 1012.
            categoryType = if(categoryType == 1011) {
                1011
            } else {
                1012
            }
        } else {
            detailContainerLayout?.let { it.visibility = View.VISIBLE }
            if (labelFileListFragment == null) {
                showLabelFileList()
            }
            labelFileListFragment?.let {
                it.arguments?.apply {
                    putString("P_TITLE", name)
                    putLong("labelId", id)
                }
                it.onResumeLoadData()
            }
        }
    }

    /**
     * Recomputes isShowSingle, then acts on the screen state value: 3 switches to the two-pane
     * layout, 4 to the one-pane layout, and any other value is only logged.
     */
    private fun onScreenConfigChanged() {
        checkIsShowSingle()
        when (UIConfigMonitor.getScreenStateValue()) {
            3 -> {
                Log.e(TAG, "switchFragment 小屏切换大屏")
                switchToLargeScreen()
            }

            4 -> {
                Log.e(
                    TAG, "switchFragment 大屏切换小屏 ${isShowPermissionEmptyView}"
                )
                // While the permission empty view shows, the pane switch is skipped. If the
                // combination list is empty, the single fragment is attached if missing and the
                // list reference is dropped.
                if (!isShowPermissionEmptyView) {
                    switchToDetailLayout()
                    if (combinationLabelFragment?.isListEmpty() == true) {
                        if (singleLabelFragment == null) {
                            attachSingleFragment()
                        }
                        labelFileListFragment = null
                    }
                }
                if ((activity as? MainActivity)?.shouldShowLabelRoot() == true) {
                    showSingleLabelRoot()
                }
                // In category 1011 the method stops before closing any panel. Otherwise each
                // active parent or master panel is hidden, its flag cleared, its fragment sent a
                // back press and its controller's listener removed.
                if (categoryType == 1011) {
                    Log.d(TAG, "switchFragment current is label fragment")
                    return
                }
                if (isMasterNavActive) {
                    activity?.let {
                        getDetailNavController().hideNavigation(it)
                    }
                    isMasterNavActive = false
                    singleLabelFragment?.pressBack()
                    getDetailNavController().setListener(null)
                }
                if (isParentNavActive) {
                    activity?.let {
                        getParentNavController().hideNavigation(it)
                    }
                    isParentNavActive = false
                    combinationLabelFragment?.pressBack()
                    getParentNavController().setListener(null)
                }
            }

            else -> {
                Log.e(TAG, "switchFragment")
            }
        }
    }

    /**
     * Clears the whole back stack when allowed, then always attaches the single fragment. Unlike
     * backToSingleLabel, it does not look for a fragment revealed by the pop.
     */
    fun showSingleLabelRoot() {
        if (childFragmentManager.backStackEntryCount > 0
            && !childFragmentManager.isStateSaved
        ) {
            for (i in 0 until childFragmentManager.backStackEntryCount) {
                childFragmentManager.popBackStack()
            }
        }
        attachSingleFragment()
        categoryType = 1011
        labelFileListFragment = null
        singleLabelFragment?.onResumeLoadData()
        (getBaseVMActivity() as? MainActivity)?.updateToolbar()
    }

    private fun checkIsShowSingle() {
        // Any screen state except 2 and 3 counts as one-pane.
        isShowSingle = UIConfigMonitor.getScreenStateValue().let {
            it != 2
                    && it != 3
        }
        Log.d(TAG, "checkIsShowSingle isShowSingle:$isShowSingle ")
    }

    /**
     * The list is pushed with a back-stack entry (replace false). It is loaded for a label only
     * when the single fragment has a selection.
     */
    fun resetToDefaultCategory() {
        categoryType = 1012
        showLabelFileList(false)
        val selectedLabel = singleLabelFragment?.getSelectedLabel()
        if (selectedLabel != null) {
            updateLabelFileList(
                selectedLabel.labelEntity.name,
                selectedLabel.labelEntity.id
            )
        }
        (getBaseVMActivity() as? MainActivity)?.updateToolbar()
    }

    private fun refreshLabelFragment() {
        combinationLabelFragment?.updateListPadding()
    }

    /**
     * Reloads the two label fragments but not the file list, which resumeLoadAllFragments below
     * also includes. Unlike onResumeLoadData, neither method checks storage permission.
     */
    fun resumeLoadMainFragments() {
        singleLabelFragment?.onResumeLoadData()
        combinationLabelFragment?.onResumeLoadData()
    }

    fun resumeLoadAllFragments(){
        singleLabelFragment?.onResumeLoadData()
        combinationLabelFragment?.onResumeLoadData()
        labelFileListFragment?.onResumeLoadData()
    }

    /**
     * A permissionState of 0 marks the permission empty view as shown. On large screens it also
     * switches to the master-only layout for 0 and to two panes otherwise, then forwards the state
     * to the combination fragment. On other screens only the flag changes.
     */
    override fun setPermissionEmptyVisible(permissionState: Int) {
        isShowPermissionEmptyView = permissionState == 0
        if (isLargeScreen(MyApplication.getContext())) {
            if (permissionState == 0) {
                switchToMasterLayout()
            } else {
                switchToDualPane()
            }
            combinationLabelFragment?.setPermissionEmptyVisible(permissionState)
        }
    }

    fun refreshFragmentLists() {
        // Only shows the floating buttons of the two label fragments; refreshFragments below only
        // hides them.
        singleLabelFragment?.showFloatingButton()
        combinationLabelFragment?.showFloatingButton()
    }

    fun refreshFragments() {
        singleLabelFragment?.hideFloatingButton()
        combinationLabelFragment?.hideFloatingButton()
    }

    fun updateCloudState() {
        // A missing context or cloud service counts as unsupported.
        val supportCloudDisk = context?.let { getCloudDriveService()?.isSupportBackgroundUpload(it) } ?: false
        Log.d(TAG, "changeCloudState -> supportCloudDisk = $supportCloudDisk")
        //菜单需要根据是否大屏和支持网盘返回值设置设置隐藏显示
        getParentNavController().updateCloudDiskMenu(!isShowSingle, supportCloudDisk)
        getDetailNavController().updateCloudDiskMenu(!isShowSingle, supportCloudDisk)
    }

    companion object {

        /**
         * Tags under which child fragments are found again after recreation; each tag must stay
         * distinct so that lookups return the right fragment.
         */
        private const val FILE_LABEL_COMBINATION_FRAGMENT_TAG = "main_label_combination_fragment"
        private const val FILE_LABEL_DETAIL_FRAGMENT_TAG = "label_file_fragment"
        private const val FILE_LABEL_SINGLE_FRAGMENT_TAG = "main_label_single_fragment"

        const val TAG = "MainLabelCombinationFragment"
    }
}
