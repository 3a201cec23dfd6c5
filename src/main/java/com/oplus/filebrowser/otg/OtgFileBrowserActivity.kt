/*
 * Hosts browsing of OTG storage. From the OTG_LIST_PATH intent extra it shows either a
 * MoreStorageFragment listing several roots or a single OtgFileFragment opened at the only path.
 * currentFragment records which fragment is in front and routes back, menu and refresh calls to
 * it. otgFragment receives most file-list callbacks and is null while only the list is present,
 * which turns those callbacks into no-ops. navigateToPath pushes a file fragment over the list
 * with a back-stack entry, and backToMoreStorage pops it. Media-removal broadcasts close the
 * activity when currentDir lies on the removed volume.
 */
package com.oplus.filebrowser.otg

import android.content.Intent
import android.content.res.Configuration
import app.screen.fold.ConfigEvent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.DragEvent
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import app.callback.ActivityResultCallback
import app.callback.BackPressHandler
import app.callback.FileChangeListener
import app.callback.FileListCallback
import app.callback.ListActionCallback
import app.callback.PathChangeListener
import app.filelist.BaseVMFragment
import app.filelist.FileItem2
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.controller.navigation.NavigationController
import com.velvatra.common.dragselection.DragSelectionListener
import com.velvatra.common.utils.IntentExtras
import com.velvatra.common.utils.LogUtils
import com.oplus.encrypt.EncryptActivity
import com.oplus.filebrowser.R
import com.oplus.filebrowser.morestorage.MoreStorageFragment
import com.oplus.labelmanager.AddFileLabelController
import com.oplus.selectdir.SelectPathController
import navigation.NavigationInterface
import navigationview.NavigationViewListener
import java.io.File

class OtgFileBrowserActivity :
    EncryptActivity(),
    NavigationInterface,
    NavigationViewListener.ItemSelectedListener,
    FileListCallback,
    DragSelectionListener,
    FileChangeListener,
    ListActionCallback,
    PathChangeListener {

    /**
     * Set by the single-path branch of setFragment or by navigateToPath, and cleared by
     * backToMoreStorage. Callers use safe calls, so they do nothing while it is null.
     */
    var otgFragment: OtgFileFragment? = null
    /**
     * Set only when more than one path was given. backToMoreStorage restores it as
     * currentFragment.
     */
    private var moreStorageFragment: MoreStorageFragment? = null
    /**
     * initData finishes the activity when this is null or empty, which lets setFragment use !! on
     * it.
     */
    private var otgPaths: ArrayList<String>? = null
    /**
     * Its runtime type selects the branch in refreshCurrentFragment, onBackPressed,
     * onCreateOptionsMenu and onOptionsItemSelected.
     */
    private var currentFragment: BaseVMFragment<*>? = null
    private var actionResultListener: ActivityResultCallback? = null
    /**
     * Compared against the removed volume path in refreshCurrentPage to decide whether to finish.
     */
    var currentDir: String? = null
    private var fromDetail = false
    private var coordinatorLayout: ViewGroup? = null
    private var title: String? = ""

    /**
     * Created lazily and bound to the activity lifecycle, so it exists only once navigation is
     * first shown, hidden or updated.
     */
    private val navigationController by lazy {
        NavigationController(
            lifecycle,
            navViewId = R.id.navigation_tool
        )
    }

    private val selectPathController by lazy { SelectPathController(lifecycle) }

    private val addFileLabelController by lazy { AddFileLabelController(lifecycle) }

    /**
     * Requires otgPaths to be non-null and non-empty, which initData checks first. More than one
     * path shows the storage list; exactly one opens the file fragment directly.
     */
    private fun setFragment() {
        LogUtils.debugWithTag(TAG, "setFragment mOtgPaths ${otgPaths?.size}")
        if (otgPaths!!.size > 1) {
            var fragment = MoreStorageFragment()
            val bundle = Bundle()
            // The list's title is always the OTG storage string, not the title resolved from the
            // intent.
            bundle.putStringArrayList("P_PATH_LIST", otgPaths)
            bundle.putString(
                "P_TITLE",
                MyApplication.getContext().getString(StringRes.storage_otg)
            )
            fragment.arguments = bundle
            val fragmentManager = supportFragmentManager
            val transaction = fragmentManager.beginTransaction()
            // replace with no back-stack entry, so pressing back from the list leaves the
            // activity.
            transaction.replace(R.id.content, fragment, FILE_BROWSER_TAG)
            transaction.show(fragment)
            transaction.commit()
            moreStorageFragment = fragment
            currentFragment = fragment
        } else {
            // An existing fragment under the same tag is reused only if it is an OtgFileFragment;
            // otherwise a new one is created.
            var fragment = supportFragmentManager.findFragmentByTag(FILE_BROWSER_TAG)
            if (fragment == null || fragment !is OtgFileFragment) {
                fragment = OtgFileFragment()
            }
            val bundle = Bundle()
            // In single-path mode the only path becomes both the browsed directory and the
            // reference for removal checks.
            currentDir = otgPaths!![0]
            bundle.putString("CurrentDir", currentDir)
            bundle.putString("P_TITLE", title)
            bundle.putBoolean("fromDetail", fromDetail)
            fragment.arguments = bundle
            val fragmentManager = supportFragmentManager
            val transaction = fragmentManager.beginTransaction()
            transaction.replace(R.id.content, fragment, FILE_BROWSER_TAG)
            transaction.show(fragment)
            transaction.commit()
            otgFragment = fragment
            currentFragment = fragment
        }
    }

    override fun onFileRemoved(path: String) {
        // Forwards the removed path to the file fragment with status 1007. Nothing happens while
        // only the list is shown.
        otgFragment?.onStatusChanged(path, 1007)
    }

    override fun onFilesLoaded(fileList: ArrayList<*>) {
        // Non-FileItem2 entries are dropped before the label panel opens.
        addFileLabelController.showPanel(this.supportFragmentManager, ArrayList(fileList.filterIsInstance<FileItem2>()))
    }

    override fun onItemCountChanged(count: Int) {
        selectPathController.showDialog(supportFragmentManager, count)
    }

    override fun onItemsInserted(
        actionMode: Int,
        files: List<*>?
    ) {
        // The select-path controller is torn down before the inserted files are forwarded to the
        // file fragment.
        selectPathController.onDestroy()
        otgFragment?.onFilesChanged(actionMode, files?.filterIsInstance<FileItem2>())
    }

    override fun onPermissionSuccess(isNoLongerRemind: Boolean?) {
        super.onPermissionSuccess(isNoLongerRemind)
        refreshCurrentFragment()
    }

    /**
     * Dispatches on the type of currentFragment. A null or other fragment returns without
     * reloading.
     */
    fun refreshCurrentFragment() {
        when (currentFragment) {
            is OtgFileFragment -> {
                otgFragment?.onResumeLoadData()
            }
            is MoreStorageFragment -> {
                moreStorageFragment?.onResumeLoadData()
            }
            else -> return
        }
    }

    /**
     * A null event returns null without reaching the fragment.
     */
    override fun onDrag(event: DragEvent?) = event?.let {
        otgFragment?.handleDrag(it)
    }

    override fun backToTop() {
        super.backToTop()
        otgFragment?.getRecyclerView()?.scrollToTop()
    }

    override fun initViewModel() {}

    override fun onHeaderChanged(pos: Int, header: String?) {
        FileListCallback.DefaultImpls.onHeaderChanged(this, pos, header)
    }

    override fun getLayoutId(): Int {
        return R.layout.filebrowser_activity
    }

    /**
     * Finishes before any fragment is created when the intent is missing or has no paths. Title
     * resolution: TITLE_RES_ID above 0 wins, otherwise the TITLE string, otherwise the OTG storage
     * string. For example, a missing TITLE_RES_ID reads as -1, so TITLE is used, and an empty
     * TITLE falls back to storage_otg.
     */
    override fun initData() {
        setSupportActionBar(null)
        val intent = intent
        if (intent == null) {
            LogUtils.verboseWithTag(TAG, "intent null")
            finish()
            return
        }
        title = IntentExtras.getStringExtra(intent, "TITLE")
        otgPaths = IntentExtras.getStringArrayListExtra(intent, "OTG_LIST_PATH")
        if (otgPaths == null || otgPaths!!.isEmpty()) {
            LogUtils.verboseWithTag(TAG, "mOtgPaths isNullOrEmpty")
            finish()
            return
        }
        val titleResId = IntentExtras.getIntExtra(intent, "TITLE_RES_ID", -1)
        title = if (titleResId > 0) {
            getString(titleResId)
        } else {
            IntentExtras.getStringExtra(intent, "TITLE")
        }
        if (TextUtils.isEmpty(title)) {
            title = resources.getString(StringRes.storage_otg)
        }
        // Needed later by onMultiWindowModeChanged, which posts its refresh through this view.
        coordinatorLayout = findViewById(R.id.coordinator_layout)
        fromDetail = IntentExtras.getBooleanExtra(intent, "fromDetail", false)
        setFragment()
    }

    /**
     * Returns null while no file fragment exists.
     */
    override fun getSelectedPaths() = otgFragment?.getFileList()

    companion object {
        private const val TAG = "OtgFileBrowserActivity"
        private const val FILE_BROWSER_TAG = "file_browser_tag"
    }

    override fun onRefreshData() {
        LogUtils.debugWithTag(TAG, "onRefreshData")
        otgFragment?.onResumeLoadData()
    }

    override fun onItemUpdated(newName: String, file: FileItem2) {}

    override fun onFileModified(newName: String, modifyTime: Long) {}

    override fun onRefreshed() {
        otgFragment?.onResumeLoadData()
    }

    override fun refreshCurrentPage(action: String?, data: String?) {
        LogUtils.debugWithTag(TAG, "refreshCurrentPage ${action}-->${data} ; ${currentDir}")
        // Only these four media broadcasts can close the activity; other actions go straight to
        // the refresh.
        if (action == Intent.ACTION_MEDIA_BAD_REMOVAL || action == Intent.ACTION_MEDIA_REMOVED || action == Intent.ACTION_MEDIA_UNMOUNTED || action == Intent.ACTION_MEDIA_EJECT) {
            // A data string that fails to parse is logged and treated as null, which closes the
            // activity below.
            val removeDir = try {
                data?.let { Uri.parse(it).path }
            } catch (e: Exception) {
                LogUtils.warnWithTag(TAG, "refreshCurrentPage data err: ${e.message}")
                null
            }
            // A missing or empty removed path closes the activity, whatever directory is open.
            if (removeDir.isNullOrEmpty()) {
                finish()
                return
            }
            // This is a prefix check on whole path segments: a currentDir in or under the removed
            // path closes the activity.
            if (currentDir == removeDir || currentDir?.startsWith("$removeDir${File.separator}") == true) {
                // Example: a removeDir of /mnt/otg finishes for a currentDir of /mnt/otg or
                // /mnt/otg/a, but not for /mnt/otg2.
                finish()
                return
            }
        }
        // Reached for non-removal actions and for removal of an unrelated volume.
        refreshCurrentFragment()
    }

    override fun onPathChanged(path: String) {
        otgFragment?.onItemRemoved(path)
    }

    override fun exitSelectionMode() {
        otgFragment?.onReturn()
    }

    override fun setActionResultListener(actionActivityResultListener: ActivityResultCallback) {
        actionResultListener = actionActivityResultListener
    }

    override fun hideNavigation() {
        navigationController.detachActivity(this)
    }

    override fun showNavigation() {
        navigationController.showNavigation(this)
        // Bottom padding is reapplied after the navigation view is shown.
        refreshNavigation()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are forwarded to whichever listener setActionResultListener stored last; if none
        // was set, only the superclass handles them.
        actionResultListener?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * A current fragment implementing BackPressHandler gets the first chance to handle back;
     * returning true consumes the press.
     */
    override fun onBackPressed() {
        when (currentFragment) {
            is BackPressHandler -> {
                if ((currentFragment as BackPressHandler).pressBack()) {
                    return
                }
            }
            else -> {}
        }
        super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The front fragment fills the menu, and returning true keeps it visible.
        return when (currentFragment) {
            is OtgFileFragment -> {
                (currentFragment as OtgFileFragment).onCreateOptionsMenu(menu, menuInflater)
                true
            }
            is MoreStorageFragment -> {
                (currentFragment as MoreStorageFragment).onCreateOptionsMenu(menu, menuInflater)
                true
            }
            else -> super.onCreateOptionsMenu(menu)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after super.onDestroy, together with teardown of the select-path controller.
        unregisterVmChangedReceiver()
        selectPathController.onDestroy()
    }

    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        // Returns false while no file fragment exists.
        return otgFragment?.onNavigationItemSelected(menuItem) ?: false
    }

    /**
     * otgPaths is replaced even by a null or empty extra. Only the first path is navigated to, and
     * only if a file fragment already exists; no fragments are rebuilt when the number of paths
     * changes.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val paths = IntentExtras.getStringArrayListExtra(
            intent,
            "OTG_LIST_PATH"
        )
        otgPaths = paths
        if (!paths.isNullOrEmpty()) {
            otgFragment?.navigateTo(paths[0])
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (currentFragment) {
            is OtgFileFragment -> {
                (currentFragment as OtgFileFragment).onMenuItemSelected(item)
            }
            is MoreStorageFragment -> {
                (currentFragment as MoreStorageFragment).onMenuItemSelected(item)
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * popBackStackImmediate runs synchronously, so the pushed file fragment is gone before
     * currentFragment points back at the list. Clearing otgFragment makes the next navigateToPath
     * create a fresh fragment.
     */
    fun backToMoreStorage() {
        LogUtils.debugWithTag(TAG, "backToOTGMoreStorage")
        supportFragmentManager.popBackStackImmediate()
        otgFragment = null
        currentFragment = moreStorageFragment
    }

    /**
     * currentDir is always updated. A new fragment with the P_INIT_LOAD and fromOTGList flags is
     * added and pushed on the back stack only when none exists. An existing fragment, such as the
     * one from single-path mode, keeps its old arguments and is just shown and reloaded.
     */
    fun navigateToPath(currentPath: String?) {
        currentDir = currentPath
        val transaction = supportFragmentManager.beginTransaction()
        if (otgFragment == null) {
            otgFragment = OtgFileFragment()
            otgFragment?.arguments = Bundle().apply {
                putString("CurrentDir", currentDir)
                putString("P_TITLE", title)
                putBoolean("P_INIT_LOAD", true)
                putBoolean("fromOTGList", true)
            }
            transaction.add(
                R.id.content,
                otgFragment!!,
                FILE_BROWSER_TAG
            ).addToBackStack("category_otg_browser")
        }
        otgFragment?.let {
            // In single-path mode currentFragment is the same fragment, so it is hidden and then
            // shown again in the same transaction.
            currentFragment?.let { current ->
                transaction.hide(current)
            }
            transaction.show(it)
            transaction.commit()
            currentFragment = it
            // commit is asynchronous, so this reload is called before the transaction has
            // executed.
            otgFragment?.onResumeLoadData()
        }
    }

    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        super.onUIConfigChanged(configList)
        otgFragment?.onUIConfigChanged(configList)
        // Dialog height is recomputed for the new configuration after the fragment has been
        // notified.
        selectPathController.updateDialogHeight(supportFragmentManager)
    }

    override fun setNavigateItemAble(
        enable: Boolean,
        enableStatus: Boolean,
        enableCompress: Boolean
    ) {
        navigationController.setItemsEnabled(enable, enableStatus)
    }

    override fun initViews() {
    }

    override fun onPathNavigated(path: String?) {
        selectPathController.showDialogWithTitle(supportFragmentManager, path)
    }

    override fun getCurrentPath() = getCurrentPath2()

    fun getCurrentPath2(): String {
        // Uses the file fragment's title, or an empty string while only the list is shown.
        return otgFragment?.getTitle() ?: ""
    }

    override fun refreshNavigation() {
        navigationController.updateBottomPadding(getBottomPadding())
    }

    /**
     * Reports loading while either the select-path dialog or the label panel is visible.
     */
    override fun isLoading(): Boolean {
        return selectPathController.isDialogShowing()
                || addFileLabelController.isPanelShowing(supportFragmentManager)
    }

    override fun onMultiWindowModeChanged(isMultiWindow: Boolean, newConfig: Configuration) {
        super.onMultiWindowModeChanged(isMultiWindow, newConfig)
        // post defers the refresh to a later main-thread turn. If coordinatorLayout was not found,
        // no refresh happens.
        coordinatorLayout?.post {
            refreshCurrentFragment()
        }
    }

}
