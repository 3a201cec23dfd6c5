/*
 * Hosts one ShortcutFolderFragment that shows a shortcut folder. initData reads the title, path
 * and database id from the launching intent and hands them, plus a category type, to that fragment
 * as arguments. Menu, back, drag, refresh and file-change callbacks are then forwarded to the
 * fragment. Three lazily built controllers drive the bottom navigation bar, the path-selection
 * dialog and the label panel. shortcutFragment stays null until initData runs, so earlier
 * callbacks either do nothing or fall back to the superclass.
 */
package com.oplus.filemanager.shortcutfolder.ui

import android.content.Intent
import app.screen.fold.ConfigEvent
import android.os.Bundle
import android.view.DragEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import app.callback.ActivityResultCallback
import app.callback.BackPressHandler
import app.callback.ColumnCountProvider
import app.callback.FileChangeListener
import app.callback.FileListCallback
import app.callback.ListActionCallback
import app.callback.PathChangeListener
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.controller.navigation.NavigationController
import com.velvatra.common.dragselection.DragSelectionListener
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.IntentUtils
import com.oplus.encrypt.EncryptActivity
import com.oplus.labelmanager.AddFileLabelController
import com.oplus.selectdir.SelectPathController
import app.filelist.FileItem2
import navigation.NavigationInterface
import navigationview.NavigationViewListener
import shortcutfolder.R

class ShortcutFolderActivity :
    EncryptActivity(),
    NavigationInterface,
    NavigationViewListener.ItemSelectedListener,
    FileListCallback,
    ColumnCountProvider,
    BaseVMActivity.RefreshListener,
    DragSelectionListener,
    FileChangeListener,
    PathChangeListener,
    ListActionCallback {

    private var title: String = ""

    private var filePath: String = ""

    private var dbId: Long = 0

    private val navigationController by lazy {
        NavigationController(lifecycle, navViewId = R.id.navigation_tool)
    }

    private val selectPathController by lazy {
        SelectPathController(lifecycle)
    }

    private val addFileLabelController by lazy {
        AddFileLabelController(lifecycle)
    }

    private var shortcutFragment: ShortcutFolderFragment? = null

    private var actionResultListener: ActivityResultCallback? = null

    private var coordinatorLayout: ViewGroup? = null

    /**
     * Reuses a fragment already registered under the tag, for example one restored after
     * recreation, or else creates one. In both cases its arguments are overwritten with the
     * current intent values before it replaces whatever is in R.id.content.
     */
    private fun addShortcutFolderFragment() {
        val tempFragment = supportFragmentManager.findFragmentByTag("TAG_SHORTCUT_FOLDER")
        val shortcutFolderFragment =
            if (tempFragment == null || tempFragment !is ShortcutFolderFragment) {
                ShortcutFolderFragment()
            } else {
                tempFragment
            }
        val bundle = Bundle()
        bundle.putString("P_TITLE", title)
        bundle.putString("file_path", filePath)
        bundle.putLong("db_id", dbId)
        // The category type is copied straight from the intent and becomes -1 when the extra is
        // absent.
        bundle.putInt(
            "DIDE_CATEGORY_TYPE",
            IntentUtils.getIntExtra(intent, "DIDE_CATEGORY_TYPE", -1)
        )
        shortcutFolderFragment.arguments = bundle
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(
            R.id.content,
            shortcutFolderFragment,
            "TAG_SHORTCUT_FOLDER"
        )
        fragmentTransaction.show(shortcutFolderFragment)
        fragmentTransaction.commit()
        // Kept so that every forwarding callback below reaches this same instance.
        shortcutFragment = shortcutFolderFragment
    }

    override fun initViews() {

        FileManagerLog.debugWithTag(TAG, "initData")
    }

    override fun initViewModel() {

        FileManagerLog.debugWithTag(TAG, "startObserve")
    }

    /**
     * With no intent the activity finishes before any fragment is added, so all forwarding calls
     * become no-ops.
     */
    override fun initData() {
        if (intent == null) {
            FileManagerLog.verboseWithTag(TAG, "intent null")
            finish()
            return
        }
        // Missing extras fall back to an empty title, an empty path and database id 0.
        title = IntentUtils.getStringExtra(intent, "P_TITLE") ?: ""
        filePath = IntentUtils.getStringExtra(intent, "file_path") ?: ""
        dbId = IntentUtils.getLongExtra(intent, "db_id", 0L)
        // Held only so that the reload after a permission grant can be posted to the view's queue.
        coordinatorLayout = findViewById<ViewGroup>(R.id.coordinator_layout)
        addShortcutFolderFragment()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_shortcut_folder
    }

    override fun setActionResultListener(actionActivityResultListener: ActivityResultCallback) {
        this.actionResultListener = actionActivityResultListener
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        this.actionResultListener?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // The fragment gets the first chance to consume back. Default back handling runs only when
        // the fragment is absent, does not implement BackPressHandler, or returns false.
        if (shortcutFragment is BackPressHandler && (shortcutFragment as BackPressHandler).pressBack()) {
            return
        }
        super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // When a fragment exists, it inflates the menu and apply returns true from this method.
        // The superclass is reached only while the fragment is null.
        shortcutFragment?.apply {
            onCreateOptionsMenu(menu, menuInflater)
            return true
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // While the fragment exists, its answer alone decides whether the item was handled.
        shortcutFragment?.apply {
            return onMenuItemSelected(item)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Reports the item as not handled when no fragment is attached.
        return shortcutFragment?.onNavigationItemSelected(item) ?: false
    }

    override fun getSelectedPaths() = shortcutFragment?.getFileList()

    /**
     * The reported current path is the fragment's title, not the filePath read from the intent.
     */
    override fun getCurrentPath(): String? {
        return getFragmentTitle()
    }

    fun getFragmentTitle(): String? {
        return shortcutFragment?.getTitle()
    }

    override fun onItemsInserted(id: Int, list: List<*>?) {
        // The path-selection controller is torn down before the inserted items reach the fragment.
        selectPathController.onDestroy()
        shortcutFragment?.onFilesChanged(id, list)
    }

    /**
     * Returns null when either the event or the fragment is null.
     */
    override fun onDrag(event: DragEvent?): Boolean? {
        return event?.let {
            shortcutFragment?.handleDrag(it)
        }
    }

    /**
     * The grid column count is fixed at 2 regardless of screen configuration.
     */
    override fun getColumnCount(): Int {
        return 2
    }

    override fun showNavigation() {
        // Attaching first means the padding update in refreshNavigation applies to the bar that is
        // now shown.
        navigationController.showNavigation(this)
        refreshNavigation()
    }

    override fun setNavigateItemAble(
        share: Boolean,
        add: Boolean,
        more: Boolean
    ) {
        navigationController.setItemsEnabled(share, add, more)
    }

    override fun refreshNavigation() {
        navigationController.updateBottomPadding(getBottomPadding())
    }

    override fun isLoading(): Boolean {
        // Counts as loading while the path dialog or the label panel is open.
        return selectPathController.isDialogShowing() || addFileLabelController.isPanelShowing(
            supportFragmentManager
        )
    }

    override fun onHeaderChanged(headerIndex: Int, faceList: String?) =
        FileListCallback.DefaultImpls.onHeaderChanged(this, headerIndex, faceList)

    override fun onPathNavigated(path: String?) {
        selectPathController.showDialogWithTitle(supportFragmentManager, path)
    }

    override fun hideNavigation() {
        navigationController.detachActivity(this)
    }

    override fun onItemCountChanged(count: Int) {
        selectPathController.showDialog(supportFragmentManager, count)
    }

    override fun onFilesLoaded(fileList: ArrayList<*>) {
        // Only FileItem2 elements are kept; any other element type is dropped before the label
        // panel opens.
        addFileLabelController.showPanel(supportFragmentManager, ArrayList(fileList.filterIsInstance<FileItem2>()))
    }

    override fun onFileModified(
        newName: String,
        lastModified: Long
    ) {
    }

    /**
     * onRefreshData, onRefreshed and refreshCurrentPage all trigger the same fragment reload.
     */
    override fun onRefreshData() {
        shortcutFragment?.onResumeLoadData()
    }

    override fun onRefreshed() {
        shortcutFragment?.onResumeLoadData()
    }

    override fun refreshCurrentPage(action: String?, data: String?) {
        shortcutFragment?.onResumeLoadData()
    }

    override fun onPermissionSuccess(hasPermission: Boolean?) {
        super.onPermissionSuccess(hasPermission)
        // Posting defers the reload until the view's message queue runs it. If coordinatorLayout
        // is still null, no reload is scheduled.
        coordinatorLayout?.post {
            shortcutFragment?.onResumeLoadData()
        }
    }

    override fun onItemUpdated(
        newName: String,
        file: FileItem2
    ) {
    }

    override fun onFileRemoved(path: String) {
        // Removal is forwarded as a status change carrying the fixed code 4000000.
        shortcutFragment?.onStatusChanged(path, 4000000)
    }

    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        super.onUIConfigChanged(configList)
        shortcutFragment?.onUIConfigChanged(configList)
        // The dialog height is recomputed after the fragment has handled the configuration change.
        selectPathController.updateDialogHeight(supportFragmentManager)
    }

    override fun onPathChanged(path: String) {
        // A path change is treated as removal of that path from the fragment's list.
        shortcutFragment?.onItemRemoved(path)
    }

    override fun onDataRefresh() {
        // Fresh data means the permission empty view is hidden.
        shortcutFragment?.setPermissionEmptyVisible(View.GONE)
    }

    override fun exitSelectionMode() {
        // Leaving selection mode is delegated to the fragment's return handling.
        shortcutFragment?.onReturn()
    }

    companion object {

        private const val TAG = "ShortcutFolderActivity"
    }
}
