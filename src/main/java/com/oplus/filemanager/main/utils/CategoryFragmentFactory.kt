/*
 * Chooses and switches the category page inside the main container according to the screen state
 * value from UIConfigMonitor. That value is read again on every call, so each decision follows the
 * current state rather than the state at creation time. createCategoryFragment returns a fresh
 * fragment for that state. switchCategoryType runs a state-specific sequence of
 * MainCombineFragment calls and then always refreshes the recent page. switchToCategoryFragment
 * reuses the tagged category child by popping the back stack, or puts a new MainCategoryFragment
 * into the detail container, and keeps mSecondFragment pointing at the result that
 * showCategoryInLargeScreen later reads.
 */
package com.oplus.filemanager.main.utils

import com.velvatra.common.utils.LogUtils
import com.velvatra.common.helper.uiconfig.UIConfigMonitor
import com.oplus.filemanager.main.ui.BaseMainFragment
import com.oplus.filemanager.main.ui.MainActivity
import com.oplus.filemanager.main.ui.category.MainCategoryFragment
import com.oplus.filemanager.parentchild.ui.MainCombineFragment
import com.oplus.filemanager.parentchild.ui.MainParentFragment
import container.R as ContainerR
import coui.R as CouiR

/**
 * 分类页面工厂类
 * 负责创建普通分类页面和父子分类页面实例
 */
object CategoryFragmentFactory {

    /**
     * 工厂方法
     * @return BaseMainFragment 普通分类页面或父子分类页面
     */
    fun createCategoryFragment(): BaseMainFragment {
        val currentMode: Int = UIConfigMonitor.getScreenStateValue()
        return when (currentMode) {
            // States 1 and 4, and any value not listed, all yield a plain MainCategoryFragment;
            // only states 2 and 3 yield the parent-child page.
            1, 4 -> {
                MainCategoryFragment()
            }
            2, 3 -> {
                // 1003 is the same value that switchCategoryType compares position against and
                // that showCategoryInLargeScreen passes to setCurrentChildFragment.
                MainParentFragment.newInstance(1003)
            }
            else -> {
                // 其他情况默认创建普通分类页面
                MainCategoryFragment()
            }
        }
    }

    /**
     * 切换控制分类父子分类类型
     */
    fun switchCategoryType(fragment: MainCombineFragment, position: Int, isSwitch: Boolean, showAddFragment: Boolean) {
        LogUtils.d("CategoryFragmentFactory", "switch categoryType $position isEdit $isSwitch showAddDialog $showAddFragment")
        // The three checks below test distinct values, so at most one branch runs; any other state
        // goes straight to switchRecentPage.
        val currentMode: Int = UIConfigMonitor.getScreenStateValue()
        if (currentMode == 4) {
            // Edit mode is left before the containers change; this state passes false, true to
            // updateContainerVisibility, while states 3 and 2 pass true, true.
            fragment.exitEditMode()
            fragment.updateContainerVisibility(false, true)

            // A switch or add request takes precedence and onPopupMenuShown receives isSwitch, so
            // a request with only showAddFragment passes false; position 1003 is checked only when
            // both flags are false.
            if (isSwitch || showAddFragment) {
                fragment.onPopupMenuShown(isSwitch)
            } else {
                if (position == 1003) {
                    LogUtils.e("CategoryFragmentFactory", "switch -> large screen to small screen and recent page")
                    fragment.onRegisterSharePermissionEvent()
                    fragment.restoreFragmentToolbarBottom()
                }
            }
            LogUtils.e("CategoryFragmentFactory", "switch 大屏切换为小屏")
        }

        if (currentMode == 3) {
            LogUtils.e("CategoryFragmentFactory", "switch 小屏切换为大屏")
            // showCategoryInLargeScreen reads mSecondFragment, so it acts on whatever the last
            // switchToCategoryFragment call stored there.
            fragment.hideParentChildFragment()
            fragment.updateContainerVisibility(true, true)
            showCategoryInLargeScreen(fragment)
            fragment.exitFromShortcutsToSetting()
            if (isSwitch) {
                fragment.openFromNormalSmallScreen()
            }
        }
        if (currentMode == 2) {
            LogUtils.e("CategoryFragmentFactory", "switch 从大屏启动")
            fragment.updateContainerVisibility(true, true)
        }
        // Runs for every state value, including those no branch above handled.
        fragment.switchRecentPage()
    }

    /**
     * Delegates with unchanged arguments, so a fold change follows exactly the switchCategoryType
     * rules.
     */
    fun onScreenFoldChanged(fragment: MainCombineFragment, position: Int, isSwitch: Boolean, showAddFragment: Boolean) =
        switchCategoryType(fragment, position, isSwitch, showAddFragment)

    /**
     * isSwitch is passed through, so true here also suppresses the slide animations.
     */
    fun switchToSmallScreen(fragment: MainCombineFragment, isSwitch: Boolean) = switchToCategoryFragment(fragment, isSwitch)

    /**
     * 切换到分类页面
     * @param fragment 主容器Fragment
     * @param isSwitch 为true时不设置切换动画
     */
    fun switchToCategoryFragment(fragment: MainCombineFragment, isSwitch: Boolean) {
        // The same tag is used for the lookup and for the replace below, which is what lets a
        // later call find the fragment added here.
        val tag = fragment.getChildTagFor(2051)
        val fragmentManager = fragment.childFragmentManager
        val lastFragment = fragmentManager.findFragmentByTag(tag)
        LogUtils.e("CategoryFragmentFactory", "switchToCategoryFragment main:$fragment isEdit:$isSwitch")
        // Reuse needs the fragment both found by tag and still listed by the manager; the pop
        // happens only with a non-empty back stack and unsaved state, since popBackStack after
        // state is saved throws.
        if (lastFragment != null && fragmentManager.fragments.contains(lastFragment)) {
            if (fragmentManager.backStackEntryCount > 0 && !fragmentManager.isStateSaved) {
                LogUtils.e("CategoryFragmentFactory", "switchToCategoryFragment popBackStack")
                fragmentManager.popBackStack()
                // popBackStack is asynchronous, so mSecondFragment is updated before the pop has
                // actually run.
                fragment.mSecondFragment = lastFragment
                return
            }
            // The stale fragment with this tag is not reused; the replace below swaps in a new one
            // under the same tag.
            LogUtils.e("CategoryFragmentFactory", "switchToCategoryFragment MainCategory not in backStack")
        }

        val categoryFragment = MainCategoryFragment()
        val transaction = fragmentManager.beginTransaction()
        // When isSwitch is true, the transaction runs with no custom animations.
        if (!isSwitch) {
            transaction
                .setCustomAnimations(
                    CouiR.anim.coui_close_slide_enter,
                    CouiR.anim.coui_close_slide_exit,
                    CouiR.anim.coui_open_slide_enter,
                    CouiR.anim.coui_open_slide_exit
                )
        }
        // The previous second fragment is hidden in the same transaction; when it is null nothing
        // is hidden.
        fragment.mSecondFragment?.let {
            transaction.hide(it)
        }
        // replace clears whatever sits in the detail container, and the transaction is not added
        // to the back stack; unlike the pop above, it commits even after state is saved.
        transaction.replace(ContainerR.id.fragment_container_view_detail, categoryFragment, tag)
            .commitAllowingStateLoss()
        // The base fragment is updated at once, although commitAllowingStateLoss() applies the
        // transaction asynchronously.
        fragment.mSecondFragment = categoryFragment
    }

    /**
     * 当前页面为分类页面时切换到最近标签并刷新最近页面
     */
    fun showCategoryInLargeScreen(fragment: MainCombineFragment) {
        // Does nothing when no second fragment has been set yet.
        val baseAppFragment = fragment.mSecondFragment ?: return
        // Acts only when the current second fragment is a category page; if the host activity is
        // not a MainActivity, the refresh is skipped.
        if (baseAppFragment is MainCategoryFragment) {
            fragment.setCurrentChildFragment(1003, null)
            (fragment.activity as? MainActivity)?.refreshRecentFragment()
        }

    }
}
