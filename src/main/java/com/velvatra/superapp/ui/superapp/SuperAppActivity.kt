/*
 * Hosts a single SuperAppParentFragment and acts as its bridge to the activity: it turns the
 * launch intent into fragment calls or arguments, and forwards menu, back, drag, refresh and
 * selection callbacks to it. initData creates or reuses the fragment, and initViews then feeds it
 * the intent. All forwarding uses null-safe calls, so callbacks that arrive before the fragment
 * exists do nothing. The bottom navigation, path-selection dialog and file-label panel are
 * controllers created lazily on first use and bound to the activity lifecycle. isLoading reports
 * true while the dialog or the panel is on screen.
 */
package com.velvatra.superapp.ui.superapp

import android.content.Intent
import android.os.Bundle
import android.view.DragEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import app.callback.ActivityResultCallback
import app.callback.FileListCallback
import app.callback.ListActionCallback
import app.filelist.FileItem2
import app.screen.fold.ConfigEvent
import com.velvatra.common.MyApplication
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.controller.navigation.NavigationController
import com.velvatra.common.dragselection.DragSelectionListener
import com.velvatra.common.utils.IntentUtils
import com.velvatra.common.utils.LogUtils
import com.velvatra.superappsource.helper.SuperAppHelper
import com.oplus.encrypt.EncryptActivity
import com.oplus.labelmanager.AddFileLabelController
import com.oplus.selectdir.SelectPathController
import navigation.NavigationInterface
import navigationview.NavigationViewListener
import superappres.SuperAppIds
import superappres.SuperAppLayouts

class SuperAppActivity : EncryptActivity(), NavigationInterface,
    NavigationViewListener.ItemSelectedListener, FileListCallback, BaseVMActivity.RefreshListener,
    DragSelectionListener, ListActionCallback {

    /**
     * Assigned in initData; stays null before that, and every forwarding call then becomes a
     * no-op.
     */
    var superAppFragment: SuperAppParentFragment? = null
    /**
     * Set by the fragment through setActionResultListener; it receives every activity result after
     * super has handled it.
     */
    private var actionResultListener: ActivityResultCallback? = null

    /**
     * Created on first access and bound to the lifecycle; it manages the view with id
     * navigation_tool.
     */
    private val navigationController by lazy {
        NavigationController(lifecycle, navViewId = SuperAppIds.navigation_tool)
    }

    private val selectPathController by lazy {
        SelectPathController(lifecycle)
    }

    private val addFileLabelController by lazy {
        AddFileLabelController(lifecycle)
    }

    override fun initViewModel() {
        // do nothing
    }

    override fun refreshNavigation() {
        // Recomputes the navigation bar's bottom padding; showNavigation calls this right after
        // attaching the bar.
        navigationController.updateBottomPadding(getBottomPadding())
    }

    override fun initData() {
        // Paired with unregisterVmChangedReceiver in onDestroy.
        registerVmChangedReceiver(null)
        // Reuses a fragment restored under the same tag after recreation, so replace() keeps a
        // single instance instead of stacking a new one.
        val oldFragment = supportFragmentManager.findFragmentByTag("superAppParentFragment")
        superAppFragment =
            if (oldFragment is SuperAppParentFragment) oldFragment else SuperAppParentFragment()
        // commit() schedules the transaction rather than running it at once, so the fragment may
        // not have its views yet when initViews calls into it.
        supportFragmentManager.beginTransaction()
            .replace(
                SuperAppIds.fragment_container_view,
                superAppFragment!!,
                "superAppParentFragment"
            )
            .commit()
    }

    override fun initViews() {
        LogUtils.debugWithTag(TAG, "initData -> action = ${intent.action}")
        // The two source actions load by source path; otherwise a "pkgName" extra loads by
        // package; anything else falls through to list parameters read from the extras.
        if (intent.action == "oplus.intent.action.filemanager.SOURCES_DOC" || intent.action == "oplus.intent.action.filemanager.SUPER_APP") {
            superAppFragment?.loadFromSourcePath(intent)
        } else if (intent.hasExtra("pkgName")) {
            superAppFragment?.loadFromPackageName(intent)
        } else {
            // Defaults to -1, and only a positive id is resolved, so 0 and -1 both fall back to
            // the "TITLE" string extra.
            val titleResId = IntentUtils.getIntExtra(intent, "TITLE_RES_ID", -1)

            // A var because a matching package lookup below can replace it.
            var title: String? = if (titleResId > 0) {
                getString(titleResId)
            } else {
                IntentUtils.getStringExtra(intent, "TITLE")
            }

            // Any exception while reading extras or looking up the package is logged, and the
            // fragment then gets no arguments or list parameters.
            try {
                val pathList = intent.getStringArrayExtra("P_SUPER_PATH_LIST")
                val deep = intent.getIntExtra("SUPER_DIR_DEPTH", 0)
                val pkg = intent.getStringExtra("P_PACKAGE")
                pkg?.let {
                    // For example, if P_PACKAGE matches a category item's packageName, that item's
                    // name replaces the title; with no match the earlier title stays.
                    SuperAppHelper.getCategoryItems(MyApplication.getAppContext()).find { item ->
                        item.packageName == it
                    }?.let { item -> title = item.name }
                }

                val filePath = intent.getStringExtra("file_path")
                val categoryType = IntentUtils.getIntExtra(intent, "DIDE_CATEGORY_TYPE", -1)

                // Mirrors the values read from the intent so the fragment can read them again from
                // its arguments.
                val arguments = Bundle().apply {
                    putString("TITLE", title)
                    putStringArray("P_SUPER_PATH_LIST", pathList)
                    putInt("SUPER_DIR_DEPTH", deep)
                    putString("P_PACKAGE", pkg)
                    putInt("TITLE_RES_ID", titleResId)
                    putInt("DIDE_CATEGORY_TYPE", categoryType)
                    putString("file_path", filePath)
                }
                superAppFragment?.arguments = arguments
                superAppFragment?.setListParams(title, pathList, deep, pkg, filePath)
            } catch (e: Exception) {
                LogUtils.errorWithTag(TAG, "initData: ${e.message}")
            }
        }
    }

    override fun getSelectedPaths(): ArrayList<String>? {
        return superAppFragment?.selectedPaths
    }

    override fun onRefreshData() {
        superAppFragment?.onResumeLoadData()
    }

    override fun onRefreshed() {
        superAppFragment?.onResumeLoadData()
    }

    override fun refreshCurrentPage(currentPath: String?, currentVolumeName: String?) {
        superAppFragment?.refreshCurrentFragment()
    }

    override fun getCurrentPath(): String? {
        // Always null here; this activity has no path of its own to report.
        return null
    }

    override fun onDataRefresh() {
        superAppFragment?.setPermissionEmptyVisible(View.VISIBLE)
    }

    override fun setNavigateItemAble(
        copy: Boolean, move: Boolean, detail: Boolean
    ) {
        // copy and move are passed positionally and detail by name.
        navigationController.setItemsEnabled(copy, move, detail = detail)
    }

    override fun hideNavigation() {
        navigationController.detachActivity(this)
    }

    override fun showNavigation() {
        navigationController.showNavigation(this)
        refreshNavigation()
    }

    override fun setActionResultListener(actionActivityResultListener: ActivityResultCallback) {
        actionResultListener = actionActivityResultListener
    }

    override fun onItemsInserted(position: Int, itemList: List<*>?) {
        // The select-path controller is told to close down before the fragment is notified of the
        // inserted items.
        selectPathController.onDestroy()
        // 通知 Fragment
        superAppFragment?.onItemsInserted(position, itemList)
    }

    override fun onItemCountChanged(count: Int) {
        // The dialog is shown with the item count it receives.
        selectPathController.showDialog(supportFragmentManager, count)
    }

    override fun onPathNavigated(path: String?) {
        selectPathController.showDialogWithTitle(supportFragmentManager, path)
    }

    override fun backToTop() {
        super.backToTop()
        superAppFragment?.refreshRecyclerView()
    }

    override fun onDrag(event: DragEvent?): Boolean? {
        return event?.let { superAppFragment?.handleDrag(it) }
    }

    override fun onPermissionSuccess(result: Boolean?) {
        super.onPermissionSuccess(result)
        // Posting to the decor view runs the refresh later on the UI thread, after the current
        // permission callback has returned.
        window.decorView.post {
            superAppFragment?.refreshCurrentFragment()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        superAppFragment?.onCreateOptionsMenu(menu, menuInflater)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Falls back to the default handling only when there is no fragment or it returns null.
        return superAppFragment?.onMenuItemSelected(item)
            ?: super.onOptionsItemSelected(item)
    }

    override fun getLayoutId(): Int {
        return SuperAppLayouts.super_app_activity
    }

    override fun onBackPressed() {
        // The fragment gets the first chance at back; default back runs when it returns false or
        // there is no fragment.
        if (!(superAppFragment?.pressBack() ?: false)) {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        actionResultListener?.onActivityResult(requestCode, resultCode, data)
    }

    fun getSuperPathList(): Array<String>? {
        return superAppFragment?.superPaths
    }

    override fun isLoading(): Boolean {
        // True while the select-path dialog or the file-label panel is showing.
        return selectPathController.isDialogShowing() ||
                addFileLabelController.isPanelShowing(supportFragmentManager)
    }

    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        super.onUIConfigChanged(configList)
        // Dialog height is updated before the fragment reacts to the same config change.
        selectPathController.updateDialogHeight(supportFragmentManager)
        superAppFragment?.onUIConfigChanged(configList)
    }

    override fun onFilesLoaded(fileList: ArrayList<*>) {
        // Only FileItem2 entries are kept; for example, a list of three with one other type opens
        // the panel with two items.
        addFileLabelController.showPanel(supportFragmentManager, fileList.filterIsInstanceTo(ArrayList<FileItem2>()))
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // With no fragment, the selection is reported as not handled.
        return superAppFragment?.onNavigationItemSelected(item) ?: false
    }

    override fun exitSelectionMode() {
        superAppFragment?.exitSelectionMode()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterVmChangedReceiver()
        // Releases the select-path controller after the receiver registered in initData is
        // removed.
        selectPathController.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent == null) return
        // Only the SOURCES_DOC action is handled on a new intent; the SUPER_APP action is not.
        if (intent.action == "oplus.intent.action.filemanager.SOURCES_DOC") {
            // A null result, including the case where there is no fragment, stops before
            // refreshAll.
            if (superAppFragment?.loadFromSourcePath(intent) == null) {
                return
            }
            superAppFragment?.refreshAll()
        }
    }

    companion object {
        private const val TAG = "SuperAppActivity"
    }
}
