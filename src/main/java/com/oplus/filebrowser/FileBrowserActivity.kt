/*
 * Hosts a single FileBrowserFragment and relays nearly every callback it receives (menu, back
 * press, drag, refresh, file and path changes) to that fragment. initData reads the launch intent
 * into fields, then attachBrowserFragment copies those fields into the fragment's arguments, so
 * the fields must be set before the fragment is attached. Two lazily built controllers, one for
 * the path-selection dialog and one for the label panel, are driven from the list callbacks, and
 * isLoading reports whether either is showing. Storage broadcasts arrive in refreshCurrentPage,
 * which closes the page when the storage holding the current directory goes away and otherwise
 * reloads the fragment.
 */
package com.oplus.filebrowser

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.DragEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.velvatra.common.MyApplication
import com.velvatra.common.back.PredictiveBackUtils
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.controller.navigation.NavigationController
import com.velvatra.common.dragselection.DragSelectionListener
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.InjectorUtils
import com.velvatra.common.utils.IntentUtils
import com.velvatra.common.utils.NetworkUtils
import com.velvatra.common.utils.StorageUtils
import com.velvatra.common.utils.ViewUtils
import com.oplus.encrypt.EncryptActivity
import com.oplus.labelmanager.AddFileLabelController
import com.oplus.selectdir.SelectPathController
import cloud.CloudDriveNotifier
import app.screen.fold.ConfigEvent
import predictiveback.BackHandler
import app.filelist.FileItem2
import app.callback.ActivityResultCallback
import app.callback.BackPressHandler
import app.callback.FileListCallback
import app.callback.PathChangeListener
import app.callback.ColumnCountProvider
import app.callback.FileChangeListener
import app.callback.ListActionCallback
import service.CloudDriveService
import advert.AdSwitch
import filemanager.card.AlbumSetAd
import navigation.NavigationInterface
import navigationview.NavigationViewListener
import java.io.File

class FileBrowserActivity : EncryptActivity(), NavigationInterface,
        NavigationViewListener.ItemSelectedListener, FileListCallback, ColumnCountProvider, BaseVMActivity.RefreshListener, DragSelectionListener, FileChangeListener,
        ListActionCallback, PathChangeListener {

    /**
     * KEY_CURRENT_DIR and KEY_P_TITLE are the argument keys used in attachBrowserFragment; the
     * fragment tag lets an already added fragment be found again instead of adding a second one.
     */
    companion object {
        private const val TAG = "FileBrowserActivity"
        private const val KEY_CURRENT_DIR = "CurrentDir"
        private const val KEY_P_TITLE = "P_TITLE"
        private const val TAG_FRAGMENT_FILE_BROWSER = "file_browser_tag"
    }

    /**
     * 当前所在目录。
     */
    private var currentDir: String? = null
    /**
     * Resolved from the intent in initData and handed to the fragment only through its arguments.
     */
    private var pageTitle: String = ""
    /**
     * Null until attachBrowserFragment runs; every forwarder below uses a safe call, so callbacks
     * that arrive earlier do nothing.
     */
    private var fragment: FileBrowserFragment? = null

    /**
     * 判断当前路径是否外部路径。
     */
    private var isExternalPath: Boolean = false
    /**
     * Only used to post the deferred reload in onPermissionSuccess; if the view is missing, that
     * reload is skipped.
     */
    private var coordinatorLayout: ViewGroup? = null
    private val navigationController: NavigationController by lazy {
        NavigationController(lifecycle, navViewId = R.id.navigation_tool)
    }
    private val selectPathController: SelectPathController by lazy { SelectPathController(this.lifecycle) }
    private val addFileLabelController: AddFileLabelController by lazy { AddFileLabelController(this.lifecycle) }
    /**
     * Holds one listener at a time; each setActionResultListener call replaces the previous one.
     */
    private var actionResultListener: ActivityResultCallback? = null
    /**
     * Used by both initData and onNewIntent, so a first launch and a re-delivered intent resolve
     * their path the same way.
     */
    val intentParser: FileBrowserPathResolver by lazy { FileBrowserPathResolver(this) }
    private var fromDetail: Boolean = false
    private var disableExitAnimation = false
    private var fromShortcutFolder: Boolean = false
    /**
     * Stays null unless initViews finds all three ad conditions true.
     */
    var photoStorageAd : AlbumSetAd? = null
        private set

    /**
     * The lambda reads disableExitAnimation each time it runs, so it reflects the flag's value at
     * that moment; the handler is registered in onStart.
     */
    val dataSource: BackHandler by lazy {
        BackHandler { isExitAnimationEnabled() }
    }

    override fun setActionResultListener(actionActivityResultListener: ActivityResultCallback) {
        this.actionResultListener = actionActivityResultListener
    }


    override fun hideNavigation() {
        navigationController.detachActivity(this)
    }

    override fun onRefreshed() {
        fragment?.onResumeLoadData()
    }

    override fun exitSelectionMode() {
        fragment?.onReturn()
    }

    override fun onItemUpdated(newName: String, file: FileItem2) {
        // do nothing
    }

    override fun onFilesLoaded(fileList: ArrayList<*>) {
        // filterIsInstance drops any element that is not a FileItem2, and the result is copied
        // into a new ArrayList for the panel.
        addFileLabelController.showPanel(supportFragmentManager, ArrayList(fileList.filterIsInstance<FileItem2>()))
    }

    override fun onItemCountChanged(count: Int) {
        selectPathController.showDialog(supportFragmentManager, count)
    }

    override fun onFileRemoved(path: String) {
        val fragment = fragment ?: return
        // Passes the removed path on together with a fixed status code.
        fragment.onStatusChanged(path, 1006)
    }

    override fun onFileModified(newName: String, newTime: Long) {
        // do nothing
    }

    override fun initViews() {
        // The checks short-circuit left to right, so network availability is only queried once the
        // switch is open and the ad is supported.
        if (AdSwitch.isOpen() && AlbumSetAd.isSupportPhotoStorageAd() && NetworkUtils.isNetworkAvailable(MyApplication.appContext)) {
            photoStorageAd = AlbumSetAd(lifecycle)
        }
    }

    fun isFromShortcutFolder() = fromShortcutFolder

    /**
     * The fragment leaves shortcut mode first; the flag and intent extra are cleared next, and
     * only then is the directory reloaded.
     */
    fun clearShortcutFolderFlag() {
        fragment?.exitShortcutMode()
        fromShortcutFolder = false
        // This updates the intent's extras; the page switches back to normal mode through the
        // fragment calls.
        intent.putExtra("fromShortcutFolder", false)
        // 重新加载数据，恢复正常浏览模式
        fragment?.navigateTo(getCurrentDir())
    }

    override fun initData() {
        // Paired with unregisterVmChangedReceiver in onDestroy.
        registerVmChangedReceiver(null)
        val intent = intent
        if (intent == null) {
            FileManagerLog.verboseWithTag(TAG, "intent null")
            // With no intent there is no path to show, so the page closes before any fragment is
            // attached.
            finish()
            return
        }
        currentDir = intentParser.resolveCurrentPath(intent)
        pageTitle = intentParser.resolveTitle(intent)
        // The trailing separator makes the SD card test see the directory form of the path.
        isExternalPath = StorageUtils.isSdCardPath(this, "$currentDir${File.separator}")
        fromDetail = IntentUtils.getBooleanExtra(intent, "fromDetail", false)
        disableExitAnimation = IntentUtils.getBooleanExtra(intent, "disable_exit_alpha_animation", false)
        fromShortcutFolder = IntentUtils.getBooleanExtra(intent, "fromShortcutFolder", false)
        FileManagerLog.warnWithTag(TAG, "initView disable exit anim:$disableExitAnimation")
        coordinatorLayout = findViewById(R.id.coordinator_layout)
        // Runs last because it copies currentDir, pageTitle, fromDetail and fromShortcutFolder
        // into the fragment's arguments.
        attachBrowserFragment()
    }

    override fun initViewModel() {

    }

    /**
     * Returns the fragment's title rather than the currentDir field, and an empty string when no
     * fragment is attached yet.
     */
    fun getCurrentDir(): String {
        return fragment?.title ?: ""
    }

    fun attachBrowserFragment() {
        // Reuses a fragment already registered under the tag, for example one restored by the
        // fragment manager, rather than stacking a new instance.
        var fragment = supportFragmentManager.findFragmentByTag(TAG_FRAGMENT_FILE_BROWSER)
        fragment = if (fragment is FileBrowserFragment) {
            fragment
        } else {
            FileBrowserFragment()
        }
        val bundle = Bundle()
        bundle.putString(KEY_CURRENT_DIR, currentDir)
        bundle.putString(KEY_P_TITLE, pageTitle)
        bundle.putBoolean("fromDetail", fromDetail)
        bundle.putBoolean("fromShortcutFolder", fromShortcutFolder)
        // The arguments bundle is rebuilt on every call, so the fragment always sees the
        // activity's current field values.
        this.fragment = fragment.apply { arguments = bundle }
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.content, fragment, TAG_FRAGMENT_FILE_BROWSER)
        transaction.show(fragment)
        // commit is asynchronous; the fragment is not added at the moment this method returns.
        transaction.commit()
    }

    override fun refreshCurrentPage(action: String?, path: String?) {
        // 监听SD卡状态
        FileManagerLog.debugWithTag(TAG, "refreshCurrentPage  $action-->$path ;  $currentDir")
        // A finished media scan neither closes the page nor reloads it.
        if (Intent.ACTION_MEDIA_SCANNER_FINISHED == action) {
            return
        }
        // Only the four removal or unmount actions can close the page, and only while the current
        // directory was judged to be on external storage.
        if (currentDir != null && isExternalPath && (Intent.ACTION_MEDIA_BAD_REMOVAL == action || Intent.ACTION_MEDIA_REMOVED == action
                    || Intent.ACTION_MEDIA_UNMOUNTED == action || Intent.ACTION_MEDIA_EJECT == action)) {
            var storagePath: String? = null
            if (path != null) {
                try {
                    val uri = Uri.parse(path)
                    storagePath = uri.path
                } catch (e: Exception) {
                    FileManagerLog.warnWithTag(TAG, "refreshCurrentPage data err: " + e.message)
                }
            }
            // When the affected storage cannot be determined, the page closes rather than staying
            // on a path that may no longer exist.
            if (storagePath.isNullOrEmpty()) {
                finish()
                return
            }
            // This is a prefix test on whole path segments. A storage path of "/storage/ABCD"
            // matches a current dir of "/storage/ABCD/DCIM", so the page closes. The path is
            // non-empty because of the empty check above.
            if (currentDir == storagePath || currentDir?.startsWith("$storagePath${File.separator}") == true) {
                finish()
                return
            }
        }
        // Every other action, and any removal that does not cover the current directory, just
        // reloads the list.
        reloadFragmentData()
    }

    override fun setNavigateItemAble(rightEnable: Boolean, leftEnable: Boolean, setOutItemEnable: Boolean) {
        // setOutItemEnable is passed to the controller as its hasAndroidData argument.
        navigationController.setNavigateItemAble(rightEnable, leftEnable, hasAndroidData = setOutItemEnable)
    }

    override fun getLayoutId(): Int {
        return R.layout.filebrowser_activity
    }

    override fun onDataRefresh() {
        fragment?.setPermissionEmptyVisible(View.VISIBLE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The base class handles the result first, then the single registered listener receives
        // it.
        actionResultListener?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onPermissionSuccess(isCleanOperateEnable: Boolean?) {
        super.onPermissionSuccess(isCleanOperateEnable)
        // Both null and false take this branch; the reload is posted so it runs after the current
        // message rather than inside the permission callback.
        if (isCleanOperateEnable != true) {
            val cloudDriveApi = InjectorUtils.injectFactory<CloudDriveService>()
            CloudDriveNotifier.inject(cloudDriveApi)
            coordinatorLayout?.post { fragment?.onResumeLoadData() }
        }
    }

    override fun onDrag(event: DragEvent?): Boolean? {
        // A null event, or no fragment, yields null instead of a boolean.
        return event?.let { fragment?.handleDrag(it) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val fragment = this.fragment
        // With a fragment, it fills the menu and the method returns true so the menu is shown;
        // without one, the base class decides.
        return if (fragment != null) {
            menuInflater.also {
                fragment.onCreateOptionsMenu(menu, it)
            }
            true
        } else {
            super.onCreateOptionsMenu(menu)
        }
    }

    override fun onBackPressed() {
        // The fragment gets the first chance to consume back, for example to leave a nested state,
        // before the activity exits.
        if ((fragment as? BackPressHandler)?.pressBack() == true) return

        FileManagerLog.warnWithTag(TAG, "onBackPressed disable exitAnim: $disableExitAnimation")
        // finish is followed at once by overridePendingTransition, so the slide animations without
        // alpha replace the default exit transition.
        if (disableExitAnimation) {
            finish()
            overridePendingTransition(R.anim.coui_close_slide_enter_noalpha, R.anim.coui_close_slide_exit)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val newPath = intentParser.resolveCurrentPath(intent)
        FileManagerLog.debugWithTag(TAG, "onNewIntent = $newPath")
        // Only currentDir is updated here; the same fragment instance navigates in place instead
        // of being recreated.
        currentDir = newPath
        fragment?.navigateTo(newPath)
    }

    override fun onPathChanged(path: String) {
        fragment?.onItemRemoved(path)
    }

    override fun backToTop() {
        super.backToTop()
        fragment?.recyclerView?.scrollToTop()
    }

    override fun getCurrentPath() = getCurrentDir()

    fun updateBottomPadding() {
        navigationController.updateBottomPadding(ViewUtils.getNavigationBarHeight(this))
    }

    override fun getColumnCount(): Int {
        // The column count is a fixed 2 no matter what the layout or configuration is.
        return 2
    }

    private fun reloadFragmentData() {
        fragment?.onResumeLoadData()
    }

    private fun isExitAnimationEnabled() = !disableExitAnimation

    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        // Returns false, meaning not handled, when no fragment is attached.
        return fragment?.onNavigationItemSelected(menuItem) ?: false
    }

    override fun showNavigation() {
        navigationController.showNavigation(this)
        // Padding is recalculated from the navigation bar height after the navigation view is
        // shown.
        updateBottomPadding()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Falls back to the base class only when no fragment exists; the fragment's own false is
        // returned as is.
        return fragment?.onMenuItemSelected(item) ?: super.onOptionsItemSelected(item)
    }

    override fun onRefreshData() {
        FileManagerLog.debugWithTag(TAG, "onRefreshData")
        fragment?.onResumeLoadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterVmChangedReceiver()
        selectPathController.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // Registers the back handler each time the activity starts.
        PredictiveBackUtils.addBackChecker(dataSource)
    }

    override fun isLoading(): Boolean {
        // Reports loading while either the path dialog or the label panel is visible.
        return selectPathController.isDialogShowing() || addFileLabelController.isPanelShowing(supportFragmentManager)
    }

    override fun onItemsInserted(type: Int, item: List<*>?) {
        // The path-selection controller is torn down before the fragment processes the inserted
        // items.
        selectPathController.onDestroy()
        fragment?.onFilesChanged(type, item)
    }

    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        super.onUIConfigChanged(configList)
        fragment?.onUIConfigChanged(configList)
        // The dialog height is recomputed after the fragment has applied the configuration change.
        selectPathController.updateDialogHeight(supportFragmentManager)
    }

    /**
     * Null when no fragment is attached.
     */
    override fun getSelectedPaths() = fragment?.getFileList()

    /**
     * Uses FileListCallback's default implementation instead of custom behaviour.
     */
    override fun onHeaderChanged(headerIndex: Int, faceList: String?) =
        FileListCallback.DefaultImpls.onHeaderChanged(this, headerIndex, faceList)

    override fun onPathNavigated(title: String?) {
        // The dialog is shown with the navigated title, which may be null.
        selectPathController.showDialogWithTitle(supportFragmentManager, title)
    }
}
