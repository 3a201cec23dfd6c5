/*
 * Hosts one parent fragment for a category screen and passes menu, back, navigation, drag,
 * permission and refresh callbacks on to it. initData reads the title and path extras and reuses
 * the fragment found under its tag, or creates a new one. It records in the fragment's arguments
 * whether the all-files permission is held, then puts the fragment in the container. A lazily
 * built navigation controller drives the bottom bar, and a select-path controller shows and sizes
 * a path dialog and is destroyed in onDestroy. Many interface callbacks forward to the parent
 * fragment through safe calls, and several are left empty.
 */
package com.oplus.filemanager.categorydfm.ui

import android.content.Intent
import android.view.DragEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import app.callback.ActivityResultCallback
import app.callback.FileListCallback
import app.callback.ListActionCallback
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.base.BaseVMActivity.RefreshListener
import com.velvatra.common.controller.navigation.NavigationController
import com.velvatra.common.controller.navigation.NavigationType
import com.velvatra.common.dragselection.DragSelectionListener
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.IntentUtils
import com.velvatra.common.utils.PermissionUtils
import com.oplus.filemanager.categorydfm.LayoutIds
import com.oplus.filemanager.categorydfm.ViewIds
import app.screen.fold.ConfigEvent
import com.oplus.selectdir.SelectPathController
import navigation.NavigationInterface
import navigationview.NavigationViewListener.ItemSelectedListener
import java.util.ArrayList

class CategoryDfmActivity : BaseVMActivity(), NavigationInterface, ItemSelectedListener, RefreshListener, FileListCallback,
    DragSelectionListener, ListActionCallback {

    /**
     * Built on first use, for example from showNavigation or refreshNavigation, and bound to the
     * activity lifecycle.
     */
    val navigationController by lazy {
        NavigationController(lifecycle, NavigationType.DFM, ViewIds.navigation_tool)
    }
    private val selectPathController by lazy { SelectPathController(lifecycle) }

    private var title: String = ""
    private var currentPath: String = ""

    private var actionResultListener: ActivityResultCallback? = null

    /**
     * Assigned only in initData; every forwarding method uses a safe call, so callbacks that
     * arrive before then do nothing.
     */
    private var parentFragment: CategoryDfmParentFragment? = null

    override fun getLayoutId() = LayoutIds.activity_category_dfm

    override fun initViews() {
    }

    /**
     * Missing extras become empty strings, so createInstance never receives null for the title or
     * path.
     */
    private fun readIntentArgs() {
        title = IntentUtils.getStringExtra(intent, EXTRA_TITLE) ?: ""
        currentPath = IntentUtils.getStringExtra(intent, EXTRA_CURRENT_PATH) ?: ""
    }

    override fun initData() {
        // Registered before the fragment is built and unregistered again in onDestroy.
        super.registerVmChangedReceiver(null)
        readIntentArgs()

        // After a recreation the fragment manager may already hold the fragment under
        // FRAGMENT_TAG; looking it up first avoids creating a second instance.
        parentFragment =
            supportFragmentManager.findFragmentByTag(FRAGMENT_TAG) as? CategoryDfmParentFragment

        if (parentFragment == null) {
            parentFragment = CategoryDfmParentFragment.createInstance(title, currentPath)
        } else {
            // 没有重新创建，是复用
            // 在下面执行replace前先重置第一个Tab
            if (IntentUtils.getBooleanExtra(
                    intent,
                    JUMP_ALL_TAB,
                    false
                )
            ) {
                // For a reused fragment, the jump flag is removed from its arguments and the
                // fragment goes back to its first tab before the replace below.
                parentFragment?.arguments?.remove(JUMP_ALL_TAB)
                parentFragment?.resetToFirstTab()
            }
        }

        // This runs on every initData, so a reused fragment gets the current permission state
        // rather than the one it was created with; if the fragment has no arguments bundle,
        // nothing is stored.
        parentFragment?.arguments?.putBoolean(
            ARGUMENT_LOAD_DATA,
            PermissionUtils.hasAllFilesPermission()
        )
        // parentFragment is non-null here because both branches above leave it set; replace keeps
        // a single instance in the container.
        supportFragmentManager.beginTransaction()
            .replace(ViewIds.fragment_container_view, parentFragment!!, FRAGMENT_TAG)
            .commit()
    }

    override fun initViewModel() {
        FileManagerLog.debugWithTag(TAG, "startObserver")
    }

    override fun refreshNavigation() {
        navigationController.updateBottomPadding(getBottomPadding())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // When the fragment exists it alone decides, and a null result from the safe call counts
        // as not handled.
        return if (parentFragment != null) {
            parentFragment?.onOptionsItemSelected(item) == true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        // Back goes to the fragment first; the default handling runs only when there is no
        // fragment or pressBack returns false.
        if (parentFragment != null && parentFragment?.pressBack() == true) {
            return
        }
        super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return if (parentFragment != null) {
            val inflater = menuInflater
            parentFragment?.onCreateOptionsMenu(menu, inflater)
            // Returns true so the menu is shown whatever the fragment inflated.
            true
        } else {
            super.onCreateOptionsMenu(menu)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        FileManagerLog.debugWithTag(TAG, "onDestroy")
        unregisterVmChangedReceiver()
        this.selectPathController.onDestroy()
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        return parentFragment?.onNavigationItemSelected(item) == true
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        FileManagerLog.debugWithTag(TAG, "onNewIntent")
        // Unlike initData, this only resets the tab and leaves the fragment's arguments untouched.
        if (IntentUtils.getBooleanExtra(intent, JUMP_ALL_TAB, false)) {
            parentFragment?.resetToFirstTab()
        }
    }

    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        super.onUIConfigChanged(configList)
        parentFragment?.onUIConfigChanged(configList)
        // The dialog height is recalculated after every UI configuration change.
        this.selectPathController.updateDialogHeight(supportFragmentManager)
    }

    override fun exitSelectionMode() {
        parentFragment?.onReturn()
    }

    override fun setNavigateItemAble(enabled: Boolean, needMenuItem: Boolean, isMenuShowAlways: Boolean) {
        // isMenuShowAlways is not passed on.
        navigationController.setItemsEnabled(enabled, needMenuItem)
    }

    override fun showNavigation() {
        navigationController.showNavigation(this)
        refreshNavigation()
    }

    override fun setActionResultListener(actionActivityResultListener: ActivityResultCallback) {
        actionResultListener = actionActivityResultListener
    }

    override fun getCurrentPath(): String? {
        return null
    }

    override fun onRefreshed() {
    }

    override fun refreshCurrentPage(header: String?, footer: String?) {
        parentFragment?.loadCurrentFragmentData()
    }

    override fun onPathNavigated(path: String?) {
        selectPathController.showDialogWithTitle(supportFragmentManager, path)
    }

    override fun getSelectedPaths(): ArrayList<Any>? {
        // Null when there is no fragment; otherwise the fragment's list is cast to
        // ArrayList<Any>?.
        return parentFragment?.getFileList() as ArrayList<Any>?
    }

    override fun isLoading(): Boolean {
        // Loading is reported as whether the path dialog is currently showing.
        return selectPathController.isDialogShowing()
    }

    override fun backToTop() {
        super.backToTop()
        parentFragment?.hideLoading()
    }

    override fun onFilesLoaded(fileList: ArrayList<Any>) {
    }

    override fun onPermissionSuccess(isRefreshing: Boolean?) {
        super.onPermissionSuccess(isRefreshing)
        FileManagerLog.debugWithTag(TAG, "onPermissionSuccess")
        parentFragment?.onResumeLoadData()
    }

    override fun onDataRefresh() {
        FileManagerLog.debugWithTag(TAG, "handleNoStoragePermission")
        // Makes the fragment's permission empty view visible.
        parentFragment?.setPermissionEmptyVisible(View.VISIBLE)
    }

    override fun hideNavigation() {
        navigationController.detachActivity(this)
    }

    override fun onItemsInserted(refreshedCount: Int, summaryList: MutableList<Any?>) {
        // The select-path controller is torn down before the change is forwarded to the fragment.
        selectPathController.onDestroy()
        parentFragment?.onFilesChanged(refreshedCount, summaryList)
    }

    override fun onItemCountChanged(count: Int) {
        selectPathController.showDialog(supportFragmentManager, count)
    }

    override fun onDrag(event: DragEvent?): Boolean? {
        // A null event yields null rather than false, as does a missing fragment.
        if (event == null) {
            return null
        }
        return parentFragment?.handleDrag(event)
    }

    companion object {
        private const val TAG = "CategoryDfmActivity"
        private const val FRAGMENT_TAG = "dfmParentFragment"
        private const val EXTRA_TITLE = "P_TITLE"
        private const val EXTRA_CURRENT_PATH = "CurrentPath"
        private const val JUMP_ALL_TAB = "jump_all_tab"
        private const val ARGUMENT_LOAD_DATA = "loaddata"
    }
}
