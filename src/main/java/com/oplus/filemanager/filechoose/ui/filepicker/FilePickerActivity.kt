/*
 * Hosts one FilePickerFragment and forwards menu, navigation-item, config-change, refresh and
 * back-to-top events to it. initData reads the requested file type from the intent, gives it to
 * the fragment as its CATEGORY_TYPE argument and installs the fragment. Calls made before that
 * step see a null fileSelectFragment, so they do nothing or fall back to default handling. The
 * bottom navigation controller is built on first use and sized from the activity's bottom padding.
 * A permission failure closes the activity, and a permission success reloads the fragment's data.
 */
package com.oplus.filemanager.filechoose.ui.filepicker

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.screen.fold.ConfigEvent
import app.callback.ActivityResultCallback
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.controller.navigation.NavigationController
import com.velvatra.common.controller.navigation.NavigationType
import com.velvatra.common.utils.IntentExtras
import com.velvatra.common.utils.LogUtils
import com.oplus.encrypt.EncryptActivity
import navigation.NavigationInterface
import navigationview.NavigationViewListener
import resources.Id
import resources.Layout

class FilePickerActivity : EncryptActivity(), NavigationInterface,
    NavigationViewListener.ItemSelectedListener, BaseVMActivity.RefreshListener {
    /**
     * Assigned only in showFileSelectFragment.
     */
    var fileSelectFragment: FilePickerFragment? = null
    private var coordinatorLayout: ViewGroup? = null

    /**
     * Stays -1 when the intent has no selected_current_file_type, and that -1 is passed to the
     * fragment unchanged.
     */
    var currentFileType = -1
    private val navigationLazy = lazy {
        NavigationController(lifecycle, NavigationType.FILE_PICK, Id.navigation_tool)
    }

    override fun getLayoutId(): Int {
        return Layout.file_selection_activity
    }

    override fun setActionResultListener(actionActivityResultListener: ActivityResultCallback) {
    }

    override fun hideNavigation() {
        getNavigationController().detachActivity(this)
    }

    override fun initData() {
        // Paired with unregisterVmChangedReceiver in onDestroy.
        registerVmChangedReceiver(null)
        coordinatorLayout = findViewById(Id.coordinator_layout)
        currentFileType = IntentExtras.getIntExtra(
            intent, "selected_current_file_type", -1
        )
        LogUtils.d(TAG, "initData: mCurrentFileType: " + currentFileType)
        // Must come after currentFileType is read, because the fragment receives the type through
        // its arguments.
        showFileSelectFragment()
    }

    override fun initViews() {
    }

    override fun refreshCurrentPage(componentId: String?, methodName: String?) {
        fileSelectFragment?.onResumeLoadData()
    }

    private fun showFileSelectFragment() {
        // Reuses a fragment already held by the manager under this tag, such as one restored after
        // recreation, instead of adding a second copy; its arguments are still overwritten with
        // the current type.
        var fragment: Fragment? =
            supportFragmentManager.findFragmentByTag(TAG_FILE_SELECT_FRAGMENT)
        if (fragment == null) {
            fragment = FilePickerFragment()
        }
        val bundle = Bundle()
        bundle.putInt(CATEGORY_TYPE, currentFileType)
        fragment.arguments = bundle
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(Id.main_frame, fragment, TAG_FILE_SELECT_FRAGMENT)
        transaction.show(fragment)
        transaction.commit()
        fileSelectFragment = fragment as FilePickerFragment
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        fileSelectFragment?.onCreateOptionsMenu(menu, menuInflater)
        // Returning true keeps the menu shown even when no fragment exists yet.
        return true
    }

    override fun initViewModel() {
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterVmChangedReceiver()
    }

    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        // Without a fragment the item is reported as not consumed.
        return fileSelectFragment?.onNavigationItemSelected(menuItem) ?: false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return fileSelectFragment?.onMenuItemSelected(item) ?: super.onOptionsItemSelected(item)
    }

    override fun showNavigation() {
        getNavigationController().showNavigation(this)
        // Showing the navigation is followed by reapplying the bottom padding.
        refreshNavigation()
    }

    override fun onDataRefresh() {
        recheckPermission()
    }

    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        super.onUIConfigChanged(configList)
        fileSelectFragment?.onUIConfigChanged(configList)
    }

    override fun onPermissionFailed(isStart: Boolean) {
        super.onPermissionFailed(isStart)
        finish()
    }

    override fun onPermissionSuccess(isStart: Boolean?) {
        super.onPermissionSuccess(isStart)
        // The reload is posted to the layout's queue, so it runs after pending view work; if
        // coordinatorLayout was not found, nothing is posted and no reload happens.
        coordinatorLayout?.post { fileSelectFragment?.onResumeLoadData() }
    }

    override fun setNavigateItemAble(
        data: Boolean, menu: Boolean, navi: Boolean
    ) {
        // Only the data and menu flags reach the controller.
        getNavigationController().setNavigateItemAble(data, menu)
    }

    private fun getNavigationController() = navigationLazy.value

    override fun refreshNavigation() {
        getNavigationController().updateBottomPadding(getBottomPadding())
    }

    override fun backToTop() {
        super.backToTop()
        fileSelectFragment?.recyclerView?.scrollToTop()
    }

    companion object {
        private const val TAG = "FileSelectionActivity"
        private const val TAG_FILE_SELECT_FRAGMENT = "file_select_tag"
        private const val CATEGORY_TYPE = "CATEGORY_TYPE"
    }
}
