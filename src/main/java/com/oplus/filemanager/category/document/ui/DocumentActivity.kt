package com.oplus.filemanager.category.document.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.DragEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import app.callback.ActivityResultCallback
import app.callback.FileListCallback
import app.callback.ListActionCallback
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.controller.navigation.NavigationController
import com.velvatra.common.dragselection.DragSelectionListener
import com.velvatra.common.fileutils.UriHelper
import com.velvatra.common.utils.AppState
import com.velvatra.common.utils.InjectorUtils
import com.velvatra.common.utils.IntentExtras
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.StatisticsUtils
import com.oplus.encrypt.EncryptActivity
import com.oplus.filemanager.category.document.R
import com.oplus.labelmanager.AddFileLabelController
import app.screen.fold.ConfigEvent
import app.filelist.FileItem2
import com.oplus.selectdir.SelectPathController
import extension.FileExtensionConfig
import navigation.NavigationInterface
import navigationview.NavigationViewListener

class DocumentActivity : EncryptActivity(),
    NavigationViewListener.ItemSelectedListener,
    NavigationInterface,
    FileListCallback,
    BaseVMActivity.RefreshListener,
    DragSelectionListener, ListActionCallback {

    companion object Companion

    private var uri: Uri? = null

    private var formatArray: ArrayList<String>? = null

    private var title: String? = null

    private var sql: String? = null

    private val navigationController by lazy {
        NavigationController(
            lifecycle, navViewId = R.id.navigation_tool
        )
    }

    private val selectPathController by lazy {
        SelectPathController(
            lifecycle
        )
    }

    private val addFileLabelController by lazy {
        AddFileLabelController(
            lifecycle
        )
    }

    private var actionResultListener: ActivityResultCallback? = null

    private fun getAddFileLabelController(): AddFileLabelController {
        return addFileLabelController
    }

    override fun initViewModel() {

    }

    private fun getNavigationController(): NavigationController {
        return navigationController
    }

    private fun getSelectPathController(): SelectPathController {
        return selectPathController
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_document
    }

    override fun initViews() {

    }

    private var parentFragment: DocParentFragment? = null
    override fun initData() {
        registerVmChangedReceiver(null)
        val fragment = supportFragmentManager.findFragmentByTag("doc_parent_fragment")
        val parentFragment = (fragment as? DocParentFragment) ?: DocParentFragment()
        this.parentFragment = parentFragment
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container_view, parentFragment, "doc_parent_fragment").commit()
        initIntentData(parentFragment)
    }

    private fun initIntentData(parentFragment: DocParentFragment): Boolean {
        sql = IntentExtras.getStringExtra(intent, "SQL")
        val titleResId = IntentExtras.getIntExtra(intent, "TITLE_RES_ID", -1)
        val localTitle = if (titleResId > 0) {
            getString(titleResId)
        } else {
            ""
        }
        title = localTitle
        if (TextUtils.isEmpty(title)) {
            title = IntentExtras.getStringExtra(intent, "TITLE")
        }
        if (TextUtils.isEmpty(title)) {
            title = MyApplication.getContext().getString(StringRes.string_documents)
        }
        val fileExtensionConfig = InjectorUtils.injectFactory<FileExtensionConfig>()
        intent.putStringArrayListExtra("document_format_array", fileExtensionConfig?.getDocumentFormat(this))
        formatArray = IntentExtras.getStringArrayListExtra(intent, "document_format_array")

        uri = intent.data
        externalUri = IntentExtras.getStringExtra(intent, "EXTERNALURI")
        var lastOpenTime = false
        val fromPackage = IntentExtras.getStringExtra(intent, "from_package")
        if (fromPackage == "com.coloros.smartsidebar") {
            lastOpenTime = true
        }
        LogUtils.debugWithTag(
            "DocumentActivity",
            "initIntentData mSql = $sql ,\n mTitle = $title \n mDocArray = $formatArray ,\n mUri = $uri ,\n mExternalUri = $externalUri \n fromPackage:$fromPackage"
        )
        if (sql == null) {
            val fileExtensionConfig = InjectorUtils.injectFactory<FileExtensionConfig>()
            sql = fileExtensionConfig?.getDocumentCountSqlQuery(this)
        }
        val sourceAppName = IntentExtras.getStringExtra(intent, "sourceAppName")
        if (!sourceAppName.isNullOrEmpty()) {
            StatisticsUtils.statisticsCommonEvent(MyApplication.getContext(), "recent_file_card_click")
            lastOpenTime = true
        }
        if (uri == null && externalUri != null) {
            AppState.setEnabled(false)
            uri = Uri.parse(externalUri)
        } else {
            AppState.setEnabled(true)
        }
        if (uri == null) {
            uri = UriHelper.getMediaUri(3)
        }
        if (uri == null && TextUtils.isEmpty(sql) && TextUtils.isEmpty(title)) {
            LogUtils.e("DocumentActivity", "initIntentData data(uri, sql, title) error")
            this@DocumentActivity.finish()
            return false
        } else {
            val args = Bundle()
            args.putString("SQL", sql)
            args.putString("TITLE", title)
            args.putStringArrayList("document_format_array", formatArray)
            args.putString("URI", uri.toString())
            args.putString("EXTERNALURI", externalUri)
            args.putBoolean("lastOpenTime", lastOpenTime)
            parentFragment.arguments = args
            return true
        }
    }

    private var externalUri: String? = null

    override fun getSelectedPaths(): ArrayList<*>? {
        return parentFragment?.getFileList()
    }

    override fun onRefreshData() {
        parentFragment?.onResumeLoadData()
    }

    override fun onRefreshed() {
        parentFragment?.dismissDialogs()
    }

    override fun isLoading(): Boolean {
        return getSelectPathController().isDialogShowing() || getAddFileLabelController().isPanelShowing(
            getSupportFragmentManager()
        )
    }

    override fun getCurrentPath(): String? {
        return null
    }

    override fun refreshCurrentPage(action: String?, data: String?) {
        parentFragment?.loadCurrentData()
    }

    override fun exitSelectionMode() {
        parentFragment?.onReturn()
    }

    override fun onPermissionSuccess(fromAlbum: Boolean?) {
        super.onPermissionSuccess(fromAlbum)
        parentFragment?.loadCurrentData()
    }

    override fun setNavigateItemAble(hasSelection: Boolean, pasteBarVisible: Boolean, canGoUp: Boolean) {
        getNavigationController().setNavigateItemAble(hasSelection, pasteBarVisible)
    }

    override fun refreshNavigation() {
        getNavigationController().updateBottomPadding(getBottomPadding())
    }

    override fun setActionResultListener(actionActivityResultListener: ActivityResultCallback) {
        actionResultListener = actionActivityResultListener
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean = parentFragment?.onNavigationItemSelected(item) ?: false

    override fun onPathNavigated(path: String?) {
        getSelectPathController().showDialogWithTitle(supportFragmentManager, path)
    }

    override fun showNavigation() {
        getNavigationController().showNavigation(this)
        refreshNavigation()
    }

    override fun hideNavigation() {
        getNavigationController().detachActivity(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        parentFragment?.onCreateOptionsMenu(menu, menuInflater)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        parentFragment?.onOptionsItemSelected(item) ?: super.onOptionsItemSelected(item)

    override fun onBackPressed() {
        if (parentFragment?.pressBack() == true) {
            return
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterVmChangedReceiver()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        actionResultListener?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onItemsInserted(position: Int, fileItems: MutableList<Any?>) {
        getSelectPathController().onDestroy()
        parentFragment?.currentFragment?.performOperation(position, fileItems)
    }

    override fun onItemCountChanged(position: Int) {
        if (parentFragment?.currentFragment?.getFragmentViewModel() == null) {
            return
        }
        getSelectPathController().showDialog(
            getSupportFragmentManager(),
            position
        )
    }

    override fun onFilesLoaded(fileList: ArrayList<Any>) {
        @Suppress("UNCHECKED_CAST")
        getAddFileLabelController().showPanel(getSupportFragmentManager(), fileList as ArrayList<FileItem2>)
    }

    override fun onDrag(event: DragEvent?): Boolean? =
        event?.let { parentFragment?.handleDrag(it) }

    override fun backToTop() {
        super.backToTop()
        parentFragment?.hideLoading()
    }

    override fun onDataRefresh() {
        parentFragment?.setPermissionEmptyVisible(View.VISIBLE)
    }

    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        super.onUIConfigChanged(configList)
        parentFragment?.onUIConfigChanged(configList)
        getSelectPathController().updateDialogHeight(getSupportFragmentManager())
    }

}
