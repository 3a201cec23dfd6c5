/*
 * Hosts a single CategoryRemoteFileFragment for browsing a remote device's files, and forwards
 * most of its callbacks to that fragment. initData reads the directory, title and remote-device
 * extras from the launching intent and passes them to the fragment as arguments. Menus, navigation
 * items, back presses, drags, refreshes and activity results are then delegated to the `fragment`
 * field. That field is null until setFragment has run, so every forwarding call before then uses a
 * safe call and does nothing. refreshCurrentPage closes the screen when a media-removal broadcast
 * concerns the storage holding the current directory.
 */
package com.oplus.filemanager.category.remotedevice

import app.screen.fold.ConfigEvent
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.DragEvent
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.controller.navigation.NavigationController
import com.velvatra.common.controller.navigation.NavigationType
import com.velvatra.common.dragselection.DragSelectionListener
import com.velvatra.common.utils.IntentExtras
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.StorageUtils
import com.velvatra.common.utils.StringResourceUtils
import com.velvatra.common.utils.ViewUtils
import com.oplus.encrypt.EncryptActivity
import app.callback.ActivityResultCallback
import app.callback.BackPressHandler
import app.callback.ColumnCountProvider
import app.callback.FileListCallback
import app.callback.ListActionCallback
import app.callback.PathChangeListener
import navigationview.NavigationViewListener
import navigation.NavigationInterface
import java.io.File

class CategoryRemoteFileActivity : EncryptActivity(), NavigationInterface,
    NavigationViewListener.ItemSelectedListener, FileListCallback, ColumnCountProvider,
    BaseVMActivity.RefreshListener, DragSelectionListener, ListActionCallback, PathChangeListener {
    /**
     * Built lazily on first access with this activity's lifecycle, the REMOTE_MAC navigation type
     * and the navigation_tool view id.
     */
    private val navigationController: NavigationController by lazy {
        NavigationController(lifecycle, NavigationType.REMOTE_MAC, R.id.navigation_tool)
    }

    /**
     * Returns the same lazy instance, so both names always refer to one controller.
     */
    private val mNavigationController: NavigationController get() = navigationController

    private var mCoordinatorLayout: ViewGroup? = null
    private var mTitle: String?="" ;
    private var mIsInternalPath = false;
    private var mFromDetail = false;
    private var mRemoteDeviceId: String? = "";
    private var mRemoteDeviceName: String? = "";
    /**
     * The defaults 0 and 2 match the fallbacks used when initData reads these extras.
     */
    private var mRemoteDeviceStatus: Int =0;
    private var mSameAccountStatus: Int =2;
    private var mActionResultListener: ActivityResultCallback? = null
    private var mCurrentDir: String? = null
    /**
     * Assigned only at the end of setFragment, and never reset to null afterwards.
     */
    private var fragment: CategoryRemoteFileFragment? = null;


    override fun initViewModel() {}

    override fun initViews() {


    }

    /**
     * The receiver is registered before the intent check, so it is registered even when the
     * activity finishes at once; onDestroy unregisters it. A missing CurrentDir extra becomes "",
     * so the internal-path check then sees only the separator.
     */
    override fun initData() {
        registerVmChangedReceiver(null)
        val intent = intent ?: run {
            LogUtils.verboseWithTag("CategoryRemoteFileActivity", "intent null")
            finish()
            return
        }
        val currentDir = getCurrentDirFromIntent(intent)
        this.mCurrentDir = currentDir
        this.mTitle = getTitleFromIntent(intent)
        this.mIsInternalPath =
            StorageUtils.isInternalPath(this, this.mCurrentDir + File.separator)
        this.mFromDetail = IntentExtras.getBooleanExtra(intent, "fromDetail", false)
        this.mRemoteDeviceId = IntentExtras.getStringExtra(intent, "P_REMOTE_DEVICE_ID")
        this.mRemoteDeviceName = IntentExtras.getStringExtra(intent, "P_REMOTE_DEVICE_NAME")
        this.mRemoteDeviceStatus = IntentExtras.getIntExtra(intent, "P_REMOTE_DEVICE_STATUS",0)
        this.mSameAccountStatus = IntentExtras.getIntExtra(intent, "P_REMOTE_DEVICE_SAME_ACCOUNT",2)
        this.mCoordinatorLayout = findViewById<ViewGroup>(R.id.coordinator_layout);
        setFragment()
    }

    /**
     * A fragment already registered under the tag is reused if it has the right type; otherwise a
     * new one is created. In both cases its arguments are replaced by a fresh bundle built from
     * the current fields.
     */
    private fun setFragment() {
        val mFragmentManager = supportFragmentManager
        var myFragment = mFragmentManager.findFragmentByTag("remote_fragment_tag")
        // The `!is` test is also true for null, so any non-matching or absent fragment leads to a
        // new instance.
        val fragment: Fragment? = if (myFragment == null||myFragment !is CategoryRemoteFileFragment) {
            CategoryRemoteFileFragment()
        } else {
            myFragment
        }
        val bundle = Bundle()
        bundle.putString("P_TITLE", mTitle)
        bundle.putBoolean("fromDetail", mFromDetail)
        bundle.putString("P_REMOTE_DEVICE_ID",mRemoteDeviceId)
        bundle.putString("P_REMOTE_DEVICE_NAME",mRemoteDeviceName)
        bundle.putInt("P_REMOTE_DEVICE_STATUS",mRemoteDeviceStatus)
        bundle.putInt("P_REMOTE_DEVICE_SAME_ACCOUNT",mSameAccountStatus)
        // Both branches above yield a non-null fragment, so this assertion cannot fail.
        fragment!!.arguments = bundle
        val beginTransaction = mFragmentManager.beginTransaction()
        LogUtils.debugWithTag(
            "CategoryRemoteFileActivity",
            "setFragment $mRemoteDeviceId, mRemoteDeviceName $mRemoteDeviceName"
        )
        beginTransaction.replace(
            R.id.content,
            fragment,
            "remote_fragment_tag"
        )
        beginTransaction.show(fragment)
        beginTransaction.commit()
        // Both branches produce a CategoryRemoteFileFragment, so this cast always succeeds.
        this.fragment = fragment as CategoryRemoteFileFragment
    }

    fun getCurrentDirFromIntent(intent: Intent): String {
        val currentDir = IntentExtras.getStringExtra(intent, "CurrentDir")
        LogUtils.debugWithTag("CategoryRemoteFileActivity", "currentPath = $currentDir")
        return currentDir ?: ""
    }

    /**
     * A positive TITLE_RES_ID takes precedence over the string extra. For example, an absent id
     * gives -1, so the TITLE string is used; if that is also missing, the result is "".
     */
    fun getTitleFromIntent(intent: Intent): String {
        var titleResId = IntentExtras.getIntExtra(intent, "TITLE_RES_ID", -1);
        return (if (titleResId > 0) {
            StringResourceUtils.getStringSafely(this, titleResId)
        } else {
            IntentExtras.getStringExtra(intent, "TITLE")
        }) ?: ""
    }


    fun onRefreshedPlaceholder() {

    }

    override fun getLayoutId(): Int {
        return R.layout.remote_file_list_activity
    }

    /**
     * 获取列数
     *
     * @return 列数
     */
    override fun getColumnCount(): Int {
        // The column count is fixed at 2, whatever the screen size.
        return 2;
    }

    /**
     * Only one listener is kept, so a later call replaces the earlier one; onActivityResult passes
     * results on to it.
     */
    override fun setActionResultListener(actionActivityResultListener: ActivityResultCallback) {
        this.mActionResultListener = actionActivityResultListener
        return;
    }

    override fun onPermissionSuccess(isNoLongerRemind: Boolean?) {
        LogUtils.debugWithTag("CategoryRemoteFileActivity", "onPermissionSuccess");
        super.onPermissionSuccess(isNoLongerRemind)

    }

    /**
     * 获取选中文件path列表
     *
     * @return 选中文件path列表
     */
    override fun getSelectedPaths(): ArrayList<out Any?>? {
        // Returns null when no fragment has been attached yet.
        return this.fragment?.getFileList()
    }

    override fun onItemsInserted(position: Int, list: List<Any?>?) {
        this.fragment?.onFilesChanged(position, list)
    }

    override fun onItemCountChanged(position: Int) {


    }

    /**
     * A path change is handled by removing that path's item from the fragment's list.
     */
    override fun onPathChanged(path: String) {
        this.fragment?.onItemRemoved(path)

    }
    override fun onRefreshData() {
        LogUtils.debugWithTag("CategoryRemoteFileActivity", "onRefreshData")
        this.fragment?.reloadData();
    }

    override fun onRefreshed() {

    }

    override fun exitSelectionMode() {

        this.fragment?.onReturn()

    }


    /**
     * Refresh current page
     */
    override fun refreshCurrentPage(action: String?, uri: String?) {
        LogUtils.debugWithTag(
            "CategoryRemoteFileActivity",
            "refreshCurrentPage  $action-->$uri ;  $mCurrentDir"
        )
        if ("android.intent.action.MEDIA_SCANNER_FINISHED" == action) {
            return
        }
        // Any one of these four removal actions sets the flag; all other actions leave it false.
        val isRemovalAction =
            if ("android.intent.action.MEDIA_BAD_REMOVAL" == action || "android.intent.action.MEDIA_REMOVED" == action || "android.intent.action.MEDIA_UNMOUNTED" == action || "android.intent.action.MEDIA_EJECT" == action) {
                true
            } else {
                false
            }
        if (this.mCurrentDir != null && this.mIsInternalPath && isRemovalAction) {
            var path: String? = null
            // If parsing throws, the failure is logged and path stays null, which leads to the
            // finish below.
            runCatching {
                path = uri?.let { Uri.parse(it).path }
            }.exceptionOrNull()?.let {
                LogUtils.warnWithTag(
                    "CategoryRemoteFileActivity", "refreshCurrentPage data err: ${it.message}"
                )
            }
            if (path == null || path!!.isEmpty()) {
                finish()
                return
            }
            // This is a substring match. For example, a uri path of "/storage/X" with a current
            // directory of "/storage/X/Docs" closes the activity.
            if (mCurrentDir?.contains(path!!) == true) {
                finish()
                return
            }
        }
        // This is reached when no removal case matched, and reloads through the fragment's
        // onResumeLoadData.
        refreshFragmentData(this)
    }

    override fun showNavigation() {
        // The bottom padding is updated right after showing, so the navigation tool sits above the
        // system navigation bar.
        mNavigationController.showNavigation(this)
        refreshTitleBar()
    }

    override fun hideNavigation() {
        mNavigationController.hideNavigation(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The base handling runs first; the stored listener then receives the same codes and data.
        super.onActivityResult(requestCode, resultCode, data)
        this.mActionResultListener?.onActivityResult(requestCode, resultCode, data)
    }



    override fun onBackPressed() {
        // The fragment gets the first chance to consume Back, but only if it implements
        // BackPressHandler and returns true.
        if ((this.fragment as? BackPressHandler)?.pressBack() == true) {

            return
        }
        super.onBackPressed()
    }

    /**
     * 创建操作菜单
     *
     * @param menu 菜单
     * @return 返回true显示菜单
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        fragment?.let { it.onCreateOptionsMenu(menu, menuInflater) }
        // The menu is reported as shown whenever a fragment exists, even if the fragment added no
        // items.
        return if (fragment != null) true else super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // This undoes the registration made in initData.
        unregisterVmChangedReceiver()


    }

    /**
     * 当点击NavigationView item
     *
     * @param menuItem NavigationView Item
     * @return 是否有处理
     */
    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        // Returns false when there is no fragment to handle the item.
        return if (fragment != null) fragment!!.onNavigationItemSelected(menuItem) else false
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val currentDirFromIntent = getCurrentDirFromIntent(intent)
        LogUtils.debugWithTag(
            "CategoryRemoteFileActivity", "onNewIntent = $currentDirFromIntent"
        )
        this.mCurrentDir = currentDirFromIntent
        this.mIsInternalPath =
            StorageUtils.isInternalPath(this, currentDirFromIntent + File.separator)
        // Only the directory and its internal-path flag are updated here; the title and device
        // extras read in initData keep their earlier values.
        this.fragment?.navigateTo(currentDirFromIntent)
    }


    /**
     * 菜单选中响应事件
     *
     * @param item 菜单
     * @return 返回true处理菜单响应
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Once a fragment exists, its result is returned as is, and the base class is never
        // consulted.
        if (this.fragment != null) {
            return fragment!!.onMenuItemSelected(item)
        }
        return super.onOptionsItemSelected(item)
    }


    fun refreshListView() {
        val fileManagerRecyclerView = this.fragment?.getRecyclerView()
        // Redraws the whole adapter instead of single items; nothing happens if the fragment or
        // its adapter is missing.
        fileManagerRecyclerView?.adapter?.notifyDataSetChanged()

    }


    override fun onFilesLoaded(fileList: ArrayList<out Any?>) {

    }

    /**
     * 当UI配置变化
     *
     * @param configList 配置列表
     */
    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        super.onUIConfigChanged(configList)
        // The activity's base handling runs before the fragment receives the same config events.
        fragment?.apply {
            onUIConfigChanged(configList)
        }
    }

    /**
     * 当列表准备拖拽时回调
     *
     * @param event 拖拽DragEvent
     */
    override fun onDrag(event: DragEvent?): Boolean? {
        // Returns null either when the event is null or when no fragment is attached.
        event?.let {
            return this.fragment?.handleDrag(it)
        }
        return null
    }

    override fun setNavigateItemAble(
        show: Boolean, reset: Boolean, enableHorizontalScroll: Boolean
    ) {
        // Only the show and reset flags reach the controller.
        mNavigationController.setItemsEnabled(show, reset)
    }

    override fun onDataRefresh() {
        // Forwards the value 0 to the fragment's permission-empty view.
        this.fragment?.setPermissionEmptyVisible(0)
    }

    override fun getCurrentPath(): String? {
        // The reported path is the fragment's getTitle result, or "" when no fragment exists.
        return getFragmentCurrentPath()
    }

    fun refreshTitleBar() {
        mNavigationController.updateBottomPadding(ViewUtils.getNavigationBarHeight(this))
    }


    fun getFragmentCurrentPath():String{
        return this.fragment?.getTitle()?:""
    }

    /**
     * 是否正在加载
     *
     * @return 正在加载则true
     */
    override fun isLoading(): Boolean {
        // Always reports not loading.
        return false;
    }

    override fun onPathNavigated(path: String?) {

    }

    override fun onHeaderChanged(headerIndex: Int, faceList: String?) {
    }
    companion object{
        /**
         * This is declared in the companion but operates on the given activity. Because it is
         * inside the class, it can read the private fragment field; with no fragment, it does
         * nothing.
         */
        private fun refreshFragmentData(activity:CategoryRemoteFileActivity){
            with(activity){
                /* 如果非空就刷新 */
                fragment?.onResumeLoadData();
            }
        }
    }
}
