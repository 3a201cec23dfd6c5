/*
 * Hosts the recycle bin screen: one RecycleBinNewFragment under a fixed tag, plus two bottom
 * navigation controllers, a normal one and an edit one, of which showNavigation keeps one
 * attached. initData works in order: it registers the receiver, reads the title from the intent,
 * finds the root layout, then shows the fragment. The fragment needs that order because its title
 * and arguments come from the fields handleIntentData sets. Menu, back, scroll and navigation-item
 * events are forwarded to the current fragment, with fallbacks when there is none.
 */
package com.velvatra.recyclebin.ui

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.callback.ActivityResultCallback
import app.callback.BackPressHandler
import com.velvatra.common.MyApplication
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.controller.navigation.NavigationController
import com.velvatra.common.controller.navigation.NavigationType
import com.velvatra.common.dragselection.DragSelectionListener
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.IntentUtils
import com.velvatra.common.utils.StatisticsUtils
import navigation.NavigationInterface
import navigationview.NavigationViewListener
import resources.Ids
import resources.Layouts

class RecycleBinActivity :
    BaseVMActivity(), NavigationInterface,
    NavigationViewListener.ItemSelectedListener, BaseVMActivity.RefreshListener,
    DragSelectionListener {
    private var titleResId = -1
    private var title: String? = null
    private var currentFragment: Fragment? = null
    private var rootLayout: ViewGroup? = null

    /**
     * Both controllers are created on first access and bound to the activity lifecycle, each with
     * its own navigation type and view id.
     */
    private val normalNavigationController by lazy {
        NavigationController(
            lifecycle,
            NavigationType.RECYCLE_NORMAL,
            Ids.navigation_def
        )
    }

    private val editNavigationController by lazy {
        NavigationController(
            lifecycle,
            NavigationType.RECYCLE_EDIT,
            Ids.navigation_tool
        )
    }

    override fun getLayoutId(): Int {
        return Layouts.activity_recycle_bin
    }

    override fun initViewModel() {
    }

    override fun initViews() {
        // Records one open event per call.
        StatisticsUtils.statisticsCommonEventWithId(MyApplication.getContext(), "recycle_bin_oepn_times", "2001609")
    }

    override fun initData() {
        registerVmChangedReceiver(null)
        handleIntentData()
        rootLayout = findViewById(Ids.root_layout)
        showMainFragment()
    }

    fun handleIntentData() {
        FileManagerLog.debugWithTag(TAG, "handleIntentData from router")
        val intent = intent
        // A positive resource id wins; otherwise, or if that resource string is empty, the "TITLE"
        // extra is used, so an id of -1 leaves the title as that extra, possibly null.
        titleResId = IntentUtils.getIntExtra(intent, "TITLE_RES_ID", -1 )
        title = if (titleResId > 0) {
            getString(titleResId)
        } else {
            ""
        }
        if (title.isNullOrEmpty()) {
            title =
                IntentUtils.getStringExtra(getIntent(), "TITLE")
        }
    }

    fun showMainFragment() {
        // Reuses a fragment already registered under the tag, such as one restored with the
        // activity, instead of adding a second one.
        val fragment =
            supportFragmentManager.findFragmentByTag(FRAGMENT_TAG)
                ?: RecycleBinNewFragment()

        if (fragment is RecycleBinNewFragment) {
            // A null title becomes "" here but stays null in the arguments bundle.
            fragment.setTitle(title ?: "")
        }
        val arguments = Bundle().apply {
            putString("TITLE", title)
            putInt("TITLE_RES_ID", titleResId)
        }
        fragment.setArguments(arguments)

        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(Ids.main_frame, fragment, FRAGMENT_TAG)
        transaction.show(fragment)
        transaction.commit()
        currentFragment = fragment
    }

    fun showNavigation(uiMode: Int) {
        // Mode 1 shows the normal bar and enables its items, and every other value shows the edit
        // bar; each branch first detaches the other bar so only one stays attached.
        if (uiMode == 1) {
            if (editNavigationController.isNavigationShowing()) {
                editNavigationController.detachActivity(this)
            }
            if (!normalNavigationController.isNavigationShowing()) {
                normalNavigationController.showNavigation(this)
            }
            this.normalNavigationController.setItemsEnabled(true, false)
        } else {
            if (this.normalNavigationController.isNavigationShowing()) {
                this.normalNavigationController.detachActivity(this)
            }
            if (!this.editNavigationController.isNavigationShowing()) {
                this.editNavigationController.showNavigation(this)
            }
        }
        // Bottom padding for both bars is refreshed after every switch.
        refreshNavigationState()
    }

    override fun showNavigation() {
        FileManagerLog.warnWithTag(TAG, "showNavigation not impl, please use showNavigation(uiMode: Int)")
        // The no-argument form always falls back to edit mode.
        showNavigation(2)
        refreshNavigationState()
    }

    override fun backToTop() {
        super.backToTop()
        val fragment = getCurrentRecycleBinFragment()
        fragment?.getRecyclerView()?.scrollToTop()
    }

    override fun onDataRefresh() {
        (currentFragment as? RecycleBinNewFragment)?.setPermissionEmptyVisible(View.VISIBLE)
    }

    override fun onPermissionSuccess(granted: Boolean?) {
        super.onPermissionSuccess(granted)
        // Posted so the reload runs after the current main-thread message; nothing is reloaded if
        // initData has not yet set rootLayout.
        rootLayout?.post { refreshFragmentData() }
    }

    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        // Returns false when no RecycleBinNewFragment is current, which leaves the item unhandled.
        return getCurrentRecycleBinFragment()?.onNavigationItemSelected(menuItem) ?: false
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        getCurrentRecycleBinFragment()?.apply {
            onCreateOptionsMenu(menu, menuInflater)
        }
        // Always true, so the menu is shown even when no fragment filled it.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return getCurrentRecycleBinFragment()?.onMenuItemSelected(item)
            ?: super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        val fragment = getCurrentRecycleBinFragment()
        // The fragment may consume back first; the activity handles it only if the fragment is not
        // a BackPressHandler or pressBack returns false.
        if (fragment is BackPressHandler && fragment.pressBack()) {
            return
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        FileManagerLog.debugWithTag(TAG, "onDestroy")
        // Balances the registration made in initData.
        unregisterVmChangedReceiver()
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        savedInstanceState.putBoolean("need_reload", true)
    }

    override fun setNavigateItemAble(isEnable: Boolean, hasDrm: Boolean, hasExternal: Boolean) =
        setNavigationItemEnable(isEnable, hasDrm, hasExternal)

    override fun hideNavigation() = toggleNavigationVisibility()

    /**
     * Only the edit bar's items change, and the third flag is not used.
     */
    fun setNavigationItemEnable(isEnable: Boolean, hasDrm: Boolean, vrfyLockNavi: Boolean) {
        FileManagerLog.debugWithTag(TAG, "setNavigateItemEnable isEnable = $isEnable mHasDrm = $hasDrm")
        editNavigationController.setItemsEnabled(isEnable, hasDrm)
    }

    fun refreshNavigationState() {
        editNavigationController.updateBottomPadding(getBottomPadding())
        normalNavigationController.updateBottomPadding(getBottomPadding())
    }

    /**
     * Each bar is detached when showing and otherwise passed to hideNavigation.
     */
    fun toggleNavigationVisibility() {
        if (editNavigationController.isNavigationShowing()) {
            editNavigationController.detachActivity(this)
        } else {
            editNavigationController.hideNavigation(this)
        }
        if (normalNavigationController.isNavigationShowing()) {
            normalNavigationController.detachActivity(this)
        } else {
            normalNavigationController.hideNavigation(this)
        }
    }

    override fun refreshCurrentPage(pageId: String?, subId: String?) {
        FileManagerLog.debugWithTag(
            TAG, "refreshCurrentPage"
        )
    }

    /**
     * Calling this creates the normal controller if it does not exist yet, so the result is never
     * null despite its type.
     */
    fun getNormalNavigation(): NavigationController? {
        return normalNavigationController
    }

    fun getCurrentRecycleBinFragment(): RecycleBinNewFragment? {
        return currentFragment as? RecycleBinNewFragment
    }

    private fun refreshFragmentData() {
        getCurrentRecycleBinFragment()?.onResumeLoadData()
    }

    private var actionResultListener: ActivityResultCallback? = null
    /**
     * Only the latest callback is kept; each call replaces the previous one.
     */
    override fun setActionResultListener(actionActivityResultListener: ActivityResultCallback) {
        actionResultListener = actionActivityResultListener
    }

    companion object {
        private const val TAG = "RecycleBinActivity"
        private const val FRAGMENT_TAG = "RecycleBinActivity"
    }
}
