/*
 * Hosts a single CompressParentFragment and links it to three controllers for the bottom panels
 * and navigation bar. Menu, back, drag, navigation-item and refresh callbacks are handed to the
 * fragment. Path picking, the label panel and the bottom navigation bar are driven here through
 * the controllers. The fragment is created or reused in initViews, and each forwarding method
 * handles a null fragment by returning a default or doing nothing. Activity results go to the last
 * ActivityResultCallback registered, and a launch intent naming a source app adds one-off sort
 * values to the fragment's arguments.
 */
package com.velvatra.categorycompress.ui

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.DragEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import app.filelist.FileItem2
import app.callback.ActivityResultCallback
import app.callback.FileListCallback
import app.callback.ListActionCallback
import com.velvatra.categorycompress.R
import com.velvatra.common.MyApplication
import com.velvatra.common.base.BaseVMActivity
import app.screen.fold.ConfigEvent
import com.velvatra.common.controller.navigation.NavigationController
import com.velvatra.common.dragselection.DragSelectionListener
import com.velvatra.common.utils.IntentUtils
import com.velvatra.common.utils.StatisticsUtils
import com.oplus.encrypt.EncryptActivity
import com.oplus.labelmanager.AddFileLabelController
import com.oplus.selectdir.SelectPathController
import navigation.NavigationInterface
import navigationview.NavigationViewListener

/**
 * CategoryCompressActivity：压缩文件分类列表 Activity
 *
 * - extends EncryptActivity，获得加密页基础行为
 * - 持有 CompressParentFragment，并将菜单、导航、拖拽等事件转发给它
 */
class CategoryCompressActivity : EncryptActivity(), NavigationInterface,
    NavigationViewListener.ItemSelectedListener, FileListCallback,
    BaseVMActivity.RefreshListener, DragSelectionListener, ListActionCallback {

    // 底部操作面板控制器
    private val selectPathController by lazy { SelectPathController(lifecycle) }
    /**
     * Created lazily; shows the label panel for the files given to onFilesLoaded and also counts
     * toward isLoading.
     */
    private val addFileLabelController by lazy { AddFileLabelController(lifecycle) }
    /**
     * Bottom navigation bar bound to the navigation_tool view; showNavigation attaches it and
     * hideNavigation detaches it.
     */
    private val navigationController by lazy {
        NavigationController(lifecycle, navViewId = R.id.navigation_tool)
    }

    // 父 Fragment
    var parentFragment: CompressParentFragment? = null
        /**
         * Only this class assigns the fragment, in initViews; readers must handle null before
         * initViews has run.
         */
        private set

    // ActivityResultCallback（供 Fragment 层注册 Activity Result）
    private var actionResultListener: ActivityResultCallback? = null

    override fun getLayoutId(): Int = R.layout.category_compress_activity

    /**
     * Only one listener is kept, so a later registration replaces the earlier one;
     * onActivityResult forwards to it after the superclass has handled the result.
     */
    override fun setActionResultListener(actionActivityResultListener: ActivityResultCallback) {
        actionResultListener = actionActivityResultListener
    }

    override fun hideNavigation() {
        navigationController.detachActivity(this)
    }

    /**
     * Runs only when the launch intent carries a non-empty sourceAppName extra. It writes fixed
     * sort values into the intent and reads them back into the fragment's arguments, so the
     * fragment gets TEMP_SORT_TYPE 9 and TEMP_SORT_DESC 0; the -1 defaults cannot apply because
     * the extras were just put.
     */
    private fun handleSourceAppIntent() {
        val appName = IntentUtils.getStringExtra(intent, "sourceAppName").orEmpty()
        if (TextUtils.isEmpty(appName)) return
        intent.putExtra("TEMP_SORT_TYPE", 9)
        intent.putExtra("TEMP_SORT_DESC", 0)
        // Arguments are created when absent, because the safe-call putInt lines below would
        // otherwise be skipped.
        if (parentFragment?.arguments == null) {
            parentFragment?.arguments = Bundle()
        }
        parentFragment?.arguments?.putInt(
            "TEMP_SORT_TYPE", IntentUtils.getIntExtra(intent, "TEMP_SORT_TYPE", -1)
        )
        parentFragment?.arguments?.putInt(
            "TEMP_SORT_DESC", IntentUtils.getIntExtra(intent, "TEMP_SORT_DESC", -1)
        )
        // Recorded only on this source-app path, once for each initViews call that finds the
        // extra.
        StatisticsUtils.statisticsCommonEvent(
            MyApplication.getAppContext(),
            "recent_file_card_click"
        )
    }

    /**
     * Reuses the fragment found under the tag doc_parent_fragment or creates a new one, then
     * places it in the container under that same tag so the next lookup finds it.
     * handleSourceAppIntent must come after parentFragment is set, since it writes that fragment's
     * arguments; for a new fragment, commit() has only scheduled the transaction when this
     * happens.
     */
    override fun initViews() {
        registerVmChangedReceiver(null)
        parentFragment = (supportFragmentManager.findFragmentByTag("doc_parent_fragment")
            as? CompressParentFragment) ?: CompressParentFragment()
        // Non-null here because the line above falls back to a new instance.
        val doc = parentFragment!!
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container_view, doc, "doc_parent_fragment")
            .commit()
        handleSourceAppIntent()
    }

    override fun getSelectedPaths(): ArrayList<*>? {
        return parentFragment?.getFileList()
    }

    /**
     * Reloads through onResumeLoadData, while refreshCurrentPage and onDataRefresh both call
     * loadCurrentData and ignore their arguments.
     */
    override fun onRefreshData() {
        parentFragment?.onResumeLoadData()
    }

    override fun onRefreshed() {
        parentFragment?.dismissDialogs()
    }

    override fun refreshCurrentPage(action: String?, data: String?) {
        parentFragment?.loadCurrentData()
    }

    override fun exitSelectionMode() {
        parentFragment?.onReturn()
    }

    override fun getCurrentPath(): String? = null

    override fun setNavigateItemAble(deleteItem: Boolean, showMoreItem: Boolean, isHome: Boolean) {
        // Something selected, and whether it holds a DRM file (no send or compress); isHome is not used.
        navigationController.setNavigateItemAble(deleteItem, showMoreItem)
    }

    /**
     * Re-applies the padding from getBottomPadding to the bar; showNavigation calls this right
     * after attaching.
     */
    override fun refreshNavigation() {
        navigationController.updateBottomPadding(getBottomPadding())
    }

    /**
     * The dialog for fileCount items opens only while the parent fragment has a current child
     * fragment; with no fragment or no child nothing is shown.
     */
    override fun onItemCountChanged(fileCount: Int) {
        parentFragment?.getCurrentFragment() ?: return
        selectPathController.showDialog(supportFragmentManager, fileCount)
    }

    override fun onPathNavigated(currentPath: String?) {
        selectPathController.showDialogWithTitle(supportFragmentManager, currentPath)
    }

    /**
     * The path controller is torn down before the current child fragment gets the target id and
     * the copied entries.
     */
    override fun onItemsInserted(targetPathId: Int, copiedFiles: MutableList<Any?>) {
        selectPathController.onDestroy()
        parentFragment?.getCurrentFragment()?.onOperationFinished(targetPathId, copiedFiles)
    }

    override fun onFilesLoaded(fileList: ArrayList<Any>) {
        // Only FileItem2 entries reach the label panel; elements of any other type are dropped by
        // filterIsInstance, and a new ArrayList is built from the rest.
        addFileLabelController.showPanel(supportFragmentManager, ArrayList(fileList.filterIsInstance<FileItem2>()))
    }

    override fun isLoading(): Boolean {
        // Busy while either the path dialog or the label panel is on screen.
        return selectPathController.isDialogShowing() ||
                addFileLabelController.isPanelShowing(supportFragmentManager)
    }

    // DragSelectionListener：转发给 Fragment
    override fun onDrag(event: DragEvent?): Boolean? {
        // A null event gives null without asking the fragment; otherwise the fragment's answer is
        // returned, or null if there is no fragment.
        event ?: return null
        return parentFragment?.handleDrag(event)
    }

    // ─── 生命周期 ────────────────────────────────────────────────────────────

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the receiver registered in initViews and releases the path controller; the
        // other two controllers are not released here.
        unregisterVmChangedReceiver()
        selectPathController.onDestroy()
    }

    // ─── 导航菜单 ─────────────────────────────────────────────────────────────

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Unhandled (false) when no fragment exists.
        return parentFragment?.onNavigationItemSelected(item) ?: false
    }

    // ─── RefreshListener ─────────────────────────────────────────────────────

    override fun onPermissionSuccess(permissionType: Boolean?) {
        super.onPermissionSuccess(permissionType)
        // The current page is reloaded once the base permission handling has run.
        refreshCurrentPage()
    }

    override fun onDataRefresh() {
        parentFragment?.loadCurrentData()
    }

    override fun initData() {}

    override fun initViewModel() {}

    override fun onPermissionFailed(isRejectState: Boolean) {
        super.onPermissionFailed(isRejectState)
        // 权限丢失，显示空视图
        parentFragment?.setPermissionEmptyVisible(View.VISIBLE)
    }

    override fun showNavigation() {
        navigationController.showNavigation(this)
        refreshNavigation()
    }

    // ─── UIConfig ────────────────────────────────────────────────────────────

    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        // The base class sees the change first, then the fragment, and then the path dialog
        // recomputes its height.
        super.onUIConfigChanged(configList)
        parentFragment?.onUIConfigChanged(configList)
        selectPathController.updateDialogHeight(supportFragmentManager)
    }

    // ─── ActivityResult ───────────────────────────────────────────────────────

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        actionResultListener?.onActivityResult(requestCode, resultCode, data)
    }

    // ─── Activity lifecycle ──────────────────────────────────────────────────

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val frag = parentFragment
        // The fragment acts first: if pressBack returns true the event is consumed, otherwise the
        // default back handling runs.
        if (frag != null && frag.pressBack()) return
        super.onBackPressed()
    }

    // ─── Options menu ────────────────────────────────────────────────────────

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        parentFragment?.onCreateOptionsMenu(menu, menuInflater)
        // The menu is shown even when no fragment inflated anything into it.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The superclass is consulted only when the fragment is null; a false from the fragment is
        // returned as it is.
        return parentFragment?.onOptionsItemSelected(item) ?: super.onOptionsItemSelected(item)
    }
}
