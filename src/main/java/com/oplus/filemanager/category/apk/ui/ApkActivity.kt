/*
 * Hosts the APK category screen. initViews reads the query URI, SQL selection, title and temporary
 * sort settings from the launching intent and passes them as arguments to an ApkParentFragment,
 * reusing the one found by tag when present. Most menu, navigation, back, drag, refresh and
 * configuration callbacks are forwarded to that fragment. Path selection dialogs, the label panel
 * and bottom navigation go to three controllers that are bound to the lifecycle and built on first
 * access. isLoading is true while the path dialog or label panel is showing, and activity results
 * are relayed to the last registered ActivityResultCallback.
 */
package com.oplus.filemanager.category.apk.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.DragEvent
import android.view.Menu
import android.view.MenuItem
import app.callback.ActivityResultCallback
import app.callback.ColumnCountProvider
import app.callback.FileListCallback
import app.callback.ListActionCallback
import app.compat.MediaStoreCompat
import app.filelist.FileItem2
import app.screen.fold.ConfigEvent
import com.velvatra.common.MyApplication
import com.velvatra.common.controller.navigation.NavigationController
import com.velvatra.common.dragselection.DragSelectionListener
import com.velvatra.common.fileutils.UriHelper
import com.velvatra.common.utils.IntentUtils
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.StatisticsUtils
import com.oplus.encrypt.EncryptActivity
import com.oplus.filemanager.category.apk.R
import com.oplus.labelmanager.AddFileLabelController
import com.oplus.selectdir.SelectPathController
import navigationview.NavigationViewListener
import navigation.NavigationInterface

class ApkActivity : EncryptActivity(),
    NavigationInterface,
    NavigationViewListener.ItemSelectedListener,
    FileListCallback, ColumnCountProvider,
    DragSelectionListener,
    ListActionCallback {

    /**
     * Built on first access, so the controller binds to the lifecycle only when navigation is
     * used; the two controllers below follow the same pattern.
     */
    private val navigationControllerLazy = lazy {
        NavigationController(this.lifecycle, navViewId = R.id.navigation_tool)
    }

    private val navigationController: NavigationController get() = navigationControllerLazy.value

    private val selectPathControllerLazy = lazy {
        SelectPathController(this.lifecycle)
    }
    private val selectPathController get() = selectPathControllerLazy.value

    private val addFileLabelControllerLazy = lazy {
        AddFileLabelController(this.lifecycle)
    }
    private val addFileLabelController get() = addFileLabelControllerLazy.value

    /**
     * Selection handed to the fragment; initViews fills it from the SQL extra, or from the
     * category count SQL when that extra is missing.
     */
    private var sqlFilter: String? = null
    /**
     * Intent data first, then the EXTERNALURI extra, then the category media URI.
     */
    private var uri: Uri? = null
    private var title: String? = null
    /**
     * False only when the URI came from the EXTERNALURI extra.
     */
    private var fromInternalUri = false
    private var actionResultListener: ActivityResultCallback? = null
    private var parentFragment: ApkParentFragment? = null

    override fun onFilesLoaded(fileList: java.util.ArrayList<Any>) {
        // Only FileItem2 entries reach the label panel; other objects in the list are dropped.
        addFileLabelController.showPanel(supportFragmentManager, ArrayList(fileList.filterIsInstance<FileItem2>()))
    }

    override fun onItemCountChanged(totalCount: Int) {
        // The path dialog opens only once the fragment has a view model.
        if (parentFragment?.getViewModel() != null) {
            selectPathController.showDialog(supportFragmentManager, totalCount)
        }
    }

    override fun onItemsInserted(operationType: Int, fileList: MutableList<Any?>) {
        // The path controller is torn down before the fragment applies the file operation.
        selectPathController.onDestroy()
        parentFragment?.getCurrentFragment()?.handleFileOperation(operationType, fileList)
    }

    override fun onDrag(event: DragEvent?): Boolean? {
        // Yields null rather than false when there is no event or no fragment.
        return if (event != null) parentFragment?.handleDrag(event) else null
    }

    override fun backToTop() {
        super.backToTop()
        parentFragment?.hideLoading()
    }

    override fun showNavigation() {
        navigationController.showNavigation(this)
        refreshNavigation()
    }

    override fun getLayoutId() = R.layout.apk_activity

    override fun getColumnCount(): Int {
        return 1
    }

    override fun setActionResultListener(actionActivityResultListener: ActivityResultCallback) {
        this.actionResultListener = actionActivityResultListener
    }

    override fun hideNavigation() {
        navigationController.detachActivity(this)
    }

    override fun initData() {
    }

    override fun initViews() {
        registerVmChangedReceiver(null)
        // Reusing the tagged fragment keeps the instance restored after recreation; a new one is
        // built only when none is registered.
        parentFragment = supportFragmentManager.findFragmentByTag("apk_parent_fragment")
            as? ApkParentFragment ?: ApkParentFragment()
        supportFragmentManager.beginTransaction().replace(
            R.id.fragment_container_view,
            parentFragment ?: return,
            "apk_parent_fragment"
        ).commit()
        // Intent data wins. The EXTERNALURI extra is used only when data is null, and
        // fromInternalUri is true in every other case, including when both are null.
        uri = intent.data
        val externalUri = IntentUtils.getStringExtra(intent, "EXTERNALURI")
        if (uri == null && externalUri != null) {
            fromInternalUri = false
            uri = Uri.parse(externalUri)
        } else {
            fromInternalUri = true
        }
        // With no URI from either source the category media URI is used, and the activity finishes
        // if that is also null.
        if (uri == null) {
            uri = UriHelper.getMediaUri(16)
        }
        if (uri == null) {
            LogUtils.verboseWithTag(TAG, "mUri null")
            finish()
            return
        }
        // Removes the hidden-path clause from the incoming selection so paths containing "/." are
        // no longer excluded by it; only an exact match of that text is removed.
        sqlFilter = IntentUtils.getStringExtra(intent, "SQL")?.replace(" AND _data NOT LIKE '%/.%'", "")
        // Title order: the string resource when TITLE_RES_ID is positive, then the TITLE extra,
        // then the default APK string. For example, TITLE_RES_ID -1 with no TITLE extra gives the
        // default.
        var titleResId = IntentUtils.getIntExtra(intent, "TITLE_RES_ID", -1)
        title = if (titleResId > 0) getString(titleResId) else ""
        if (title.isNullOrEmpty()) {
            title = IntentUtils.getStringExtra(intent, "TITLE")
        }
        if (title.isNullOrEmpty()) {
            title = MyApplication.getAppContext().getString(com.velvatra.common.R.string.string_apk)
        }
        // After this the fragment always receives a non-null selection.
        if (sqlFilter == null) {
            sqlFilter = MediaStoreCompat.getMediaCountSql(16)
        }
        val sourceAppName = IntentUtils.getStringExtra(intent, "sourceAppName")
        // A launch carrying sourceAppName writes sort type 9 and sort desc 0 into the intent so
        // the reads below pick them up, and logs a statistics event.
        if (!sourceAppName.isNullOrEmpty()) {
            intent.putExtra("TEMP_SORT_TYPE", 9)
            intent.putExtra("TEMP_SORT_DESC", 0)
            StatisticsUtils.statisticsCommonEvent(MyApplication.getAppContext(), "recent_file_card_click")
        }
        val bundle = Bundle()
        bundle.putString("URI", this.uri.toString())
        bundle.putString("SQL", sqlFilter)
        bundle.putInt("TITLE_RES_ID", titleResId)
        bundle.putString("TITLE", title)
        // Sort type is always put, as -1 when absent, while sort desc is put only when present, so
        // its key is missing when no value was given.
        val sortType = IntentUtils.getIntExtra(
            intent, "TEMP_SORT_TYPE", -1
        )
        bundle.putInt("TEMP_SORT_TYPE", sortType)
        val sortDesc = IntentUtils.getIntExtra(
            intent, "TEMP_SORT_DESC", -1
        )
        if (sortDesc != -1) {
            bundle.putInt("TEMP_SORT_DESC", sortDesc)
        }
        parentFragment?.arguments = bundle
    }

    override fun getSelectedPaths() = parentFragment?.getFileList()

    override fun onRefreshData() {
        parentFragment?.onResumeLoadData()
    }

    override fun onRefreshed() {
        parentFragment?.dismissDialogs()
    }

    override fun refreshCurrentPage(selectKey: String?, target: String?) {
        parentFragment?.loadCurrentData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        actionResultListener?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // The fragment gets the back press first; the activity handles it only when the fragment
        // returns false or is absent.
        if (parentFragment?.pressBack() == true) {
            return
        }
        super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        parentFragment?.onCreateOptionsMenu(menu, menuInflater)
        // Returns true even without a fragment, so the options menu is always displayed.
        return true
    }

    override fun onDestroy() {
        // Undoes the registerVmChangedReceiver call made in initViews.
        unregisterVmChangedReceiver()
        selectPathController.onDestroy()
        super.onDestroy()
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        return parentFragment?.onNavigationItemSelected(item) ?: false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Framework handling is used only when no fragment exists.
        return if (parentFragment != null) parentFragment!!.onOptionsItemSelected(item) else super.onOptionsItemSelected(item)
    }

    override fun onPathNavigated(reqKey: String?) {
        selectPathController.showDialogWithTitle(supportFragmentManager, reqKey)
    }

    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        super.onUIConfigChanged(configList)
        parentFragment?.onUIConfigChanged(configList)
        // Dialog height is recalculated after the fragment has handled the configuration change.
        selectPathController.updateDialogHeight(supportFragmentManager)
    }

    override fun setNavigateItemAble(item: Boolean, delete: Boolean, others: Boolean) {
        navigationController.setItemsEnabled(item, delete)
    }

    override fun initViewModel() {
    }

    override fun refreshNavigation() {
        navigationController.updateBottomPadding(getBottomPadding())
    }

    override fun onPermissionSuccess(changed: Boolean?) {
        super.onPermissionSuccess(changed)
        parentFragment?.refreshView()
    }

    override fun isLoading(): Boolean {
        return (selectPathController.isDialogShowing() || addFileLabelController.isPanelShowing(supportFragmentManager))
    }

    override fun exitSelectionMode() {
        parentFragment?.onReturn()
    }

    override fun getCurrentPath(): String? {
        // This category list reports no current path.
        return null
    }

    override fun onHeaderChanged(headerCount: Int, headerContent: String?) {
        // Calls the FileListCallback implementation specifically rather than another supertype's.
        super<FileListCallback>.onHeaderChanged(headerCount, headerContent)
    }

    companion object {
        private const val TAG = "ApkActivity"
    }
}
