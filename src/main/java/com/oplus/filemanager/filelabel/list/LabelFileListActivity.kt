/*
 * Hosts a label's file list. initData reads the title, label id and flags from the intent, lets an
 * optional JSON extra override them, and hands them to a single list fragment through its
 * arguments. Most menu, back-press, drag, refresh and file callbacks are forwarded to that
 * fragment, held in listFragment, and do nothing or fall back while it is null. Three lazily built
 * controllers, tied to the activity lifecycle, handle the bottom navigation, the path picker
 * dialog and the add-label panel. isLoading reports true while either the dialog or the panel is
 * on screen.
 */
package com.oplus.filemanager.filelabel.list

import android.content.Intent
import android.os.Bundle
import android.view.DragEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import app.callback.ActivityResultCallback
import app.callback.BackPressHandler
import app.callback.ColumnCountProvider
import app.callback.FileChangeListener
import app.callback.FileListCallback
import app.callback.ListActionCallback
import app.callback.PathChangeListener
import com.velvatra.common.base.BaseVMActivity
import app.screen.fold.ConfigEvent
import com.velvatra.common.controller.navigation.NavigationController
import com.velvatra.common.dragselection.DragSelectionListener
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.IntentUtils
import com.velvatra.common.utils.PreferenceUtils
import com.oplus.encrypt.EncryptActivity
import com.oplus.labelmanager.AddFileLabelController
import com.oplus.selectdir.SelectPathController
import app.filelist.FileItem2
import navigation.NavigationInterface
import navigationview.NavigationViewListener
import org.json.JSONException
import org.json.JSONObject
import resources2.IdResources
import resources2.LayoutResources

class LabelFileListActivity : EncryptActivity(), NavigationInterface, NavigationViewListener.ItemSelectedListener,
    FileListCallback, ColumnCountProvider, BaseVMActivity.RefreshListener, DragSelectionListener, FileChangeListener,
    ListActionCallback, PathChangeListener {

    companion object {
        private const val TAG = "LabelListActivity"
    }

    /**
     * Set by setActionResultListener. onActivityResult passes every result to it after the
     * superclass has handled it. Only the latest registration is kept.
     */
    private var actionActivityResultListener: ActivityResultCallback? = null

    /**
     * Looked up in initData. onPermissionSuccess posts its reload through this view, so no reload
     * happens while it is null.
     */
    private var coordinatorLayout: ViewGroup? = null
    /**
     * Obtained from ViewModelProvider in initData, so it survives configuration changes. Because
     * it is lateinit, reading it before initData throws.
     */
    private lateinit var mLabelFileListActivityViewModel: LabelViewCountViewModel
    /**
     * Only parseLabelCardData sets it to true. It reaches the fragment as show_add_file_dialog.
     */
    private var showAddFileDialog = false

    /**
     * Assigned only in showLabelListFragment. Every forwarding method treats null as a no-op or as
     * a default result.
     */
    private var listFragment: LabelFileListFragment? = null
    /**
     * Stays 0 when neither the labelId extra nor the JSON card data supplies one.
     */
    private var labelId: Long = 0

    private var title: String? = ""
    private var isFilter = false
    private var isFromSearch = false
    /**
     * Created on first use with the activity lifecycle. It drives the view with id
     * navigation_tool.
     */
    private val navigationController by lazy {
        NavigationController(lifecycle, navViewId = IdResources.navigation_tool)
    }
    private val selectPathController by lazy {
        SelectPathController(lifecycle)
    }
    private val addFileLabelController by lazy {
        AddFileLabelController(lifecycle)
    }

    /**
     * Reuses the fragment already registered under label_list_tag, for example after recreation,
     * and otherwise creates a new one. Its arguments are replaced with the current fields every
     * time. replace() then installs it in the content container under the same tag, so the next
     * lookup finds it again.
     */
    private fun showLabelListFragment() {
        val labelFileListFragment =
            supportFragmentManager.findFragmentByTag("label_list_tag") as? LabelFileListFragment
                ?: LabelFileListFragment()
        val bundle = Bundle()
        bundle.putString("P_TITLE", title)
        bundle.putLong("labelId", labelId)
        bundle.putBoolean("is_filter", isFilter)
        bundle.putBoolean("is_from_search", isFromSearch)
        bundle.putBoolean("show_add_file_dialog", showAddFileDialog)
        // Copied straight from the intent, and -1 when the extra is absent.
        bundle.putInt("DIDE_CATEGORY_TYPE", IntentUtils.getIntExtra(intent, "DIDE_CATEGORY_TYPE", -1))
        labelFileListFragment.arguments = bundle
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(IdResources.content, labelFileListFragment, "label_list_tag")
        fragmentTransaction.show(labelFileListFragment)
        fragmentTransaction.commit()
        // Stored right after commit(). commit() is asynchronous, so the fragment may not be
        // attached yet when callbacks first reach it.
        listFragment = labelFileListFragment
    }

    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        return listFragment?.onNavigationItemSelected(menuItem) ?: false
    }

    override fun onFileRemoved(path: String) {
    }

    override fun onFilesLoaded(fileList: ArrayList<*>?) {
        // A null list becomes empty. filterIsInstanceTo keeps only FileItem2 entries and drops the
        // rest before the panel is shown.
        addFileLabelController.showPanel(supportFragmentManager, fileList.orEmpty().filterIsInstanceTo(ArrayList<FileItem2>()))
    }

    override fun onItemCountChanged(count: Int) {
        selectPathController.showDialog(supportFragmentManager, count)
    }

    override fun onItemUpdated(newName: String, file: FileItem2) {
    }

    override fun onItemsInserted(insertStartPosition: Int, insertedItems: List<*>?) {
        selectPathController.onDestroy()
        listFragment?.onItemsInserted(insertStartPosition, insertedItems)
    }

    /**
     * Returns null, which is distinct from false, when there is no event or no fragment to scroll.
     */
    override fun onDrag(event: DragEvent?): Boolean? {
        if (event != null) {
            val labelFileListFragment = listFragment
            if (labelFileListFragment != null) {
                return labelFileListFragment.handleDragScroll(event)
            }
        }
        return null
    }

    override fun onFileModified(newName: String, modifyTime: Long) {
        listFragment?.onFileModified(newName, modifyTime)
    }

    fun reloadData() {
        listFragment?.onResumeLoadData()
    }

    override fun setActionResultListener(actionActivityResultListener: ActivityResultCallback) {
        this.actionActivityResultListener = actionActivityResultListener
    }

    override fun onPathChanged(path: String) {
        listFragment?.onPathChanged(path)
    }

    override fun onRefreshed() {
        listFragment?.onResumeLoadData()
    }

    override fun refreshCurrentPage(source: String?, destination: String?) {
        listFragment?.onResumeLoadData()
    }

    override fun exitSelectionMode() {
        listFragment?.exitSelectionMode()
    }

    /**
     * Fixed at two columns, whatever the screen width or configuration.
     */
    override fun getColumnCount(): Int {
        return 2
    }

    override fun getSelectedPaths(): ArrayList<View>? {
        return listFragment?.getSelectedItemView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        actionActivityResultListener?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The fragment gets the first chance only if it implements BackPressHandler. When pressBack
     * returns true, the press is consumed and the activity stays open.
     */
    override fun onBackPressed() {
        val backPressHandler = listFragment as? BackPressHandler
        if (backPressHandler != null && backPressHandler.pressBack()) {
            return
        }
        super.onBackPressed()
    }

    /**
     * When a fragment exists, it inflates the menu and true is returned so the menu is shown.
     * Before that, the default behaviour applies.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val labelFileListFragment = listFragment
        if (labelFileListFragment != null) {
            labelFileListFragment.onCreateOptionsMenu(menu, menuInflater)
            return true
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val labelFileListFragment = listFragment
        // If there is no fragment, or the fragment returns null, handling falls back to the
        // superclass.
        return labelFileListFragment?.onMenuItemSelected(item) ?: super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Saves the current title under label_name_file_list on every resume. The value saved is
        // whatever title holds now, which can be null.
        PreferenceUtils.putValue(key = "label_name_file_list", value = title)
    }

    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        super.onUIConfigChanged(configList)
        listFragment?.onUIConfigChanged(configList)
        // After the fragment has adapted to the new configuration, the path dialog's height is
        // recalculated.
        selectPathController.updateDialogHeight(supportFragmentManager)
    }

    override fun onHeaderChanged(positionType: Int, headerName: String?) {
        FileListCallback.DefaultImpls.onHeaderChanged(this, positionType, headerName)
    }

    override fun onDataRefresh() {
        listFragment?.setPermissionEmptyVisible(0)
    }

    override fun onRefreshData() {
        listFragment?.onResumeLoadData()
    }

    override fun onPermissionSuccess(fromRequestPermission: Boolean?) {
        super.onPermissionSuccess(fromRequestPermission)
        // Posting defers the reload to the view's message queue, so it runs after this permission
        // callback returns.
        coordinatorLayout?.post {
            listFragment?.onResumeLoadData()
        }
    }

    override fun showNavigation() {
        // refreshNavigation then sets the bar's bottom padding from getBottomPadding.
        navigationController.showNavigation(this)
        refreshNavigation()
    }

    override fun hideNavigation() {
        navigationController.detachActivity(this)
    }

    override fun onPathNavigated(targetPath: String?) {
        selectPathController.showDialogWithTitle(supportFragmentManager, targetPath)
    }

    override fun setNavigateItemAble(isEnable: Boolean, hasDrm: Boolean, hasExternal: Boolean) {
        // A DRM file can't be sent; a file the actions can't reach can't be copied or compressed.
        navigationController.setItemsEnabled(isEnable && !hasExternal, isEnable, send = isEnable && !hasDrm, compress = isEnable && !hasExternal)
    }

    override fun getCurrentPath(): String? {
        return null
    }

    override fun refreshNavigation() {
        navigationController.updateBottomPadding(getBottomPadding())
    }

    /**
     * True while the path picker dialog or the add-label panel is showing. False only when neither
     * is.
     */
    override fun isLoading(): Boolean {
        if (!selectPathController.isDialogShowing()) {
            if (!addFileLabelController.isPanelShowing(supportFragmentManager)) {
                return false
            }
        }
        return true
    }

    override fun initData() {
        // With no intent there is nothing to show, so the activity finishes before building
        // anything.
        if (intent == null) {
            FileManagerLog.v(TAG, "intent null")
            finish()
            return
        }
        title = IntentUtils.getStringExtra(intent, "TITLE")
        labelId = IntentUtils.getLongExtra(intent, "labelId", 0L)
        // Runs after the plain TITLE and labelId extras are read, so valid card JSON overrides
        // them. is_filter and is_from_search come only from the plain extras.
        parseLabelCardData()
        isFilter = IntentUtils.getBooleanExtra(intent, "is_filter", false)
        isFromSearch = IntentUtils.getBooleanExtra(intent, "is_from_search", false)
        coordinatorLayout = findViewById(IdResources.coordinator_layout)
        mLabelFileListActivityViewModel = ViewModelProvider(this).get(LabelViewCountViewModel::class.java)
        // Records a view of this title each time initData runs.
        mLabelFileListActivityViewModel.increaseViewCount(title)
        // Called last, so the fragment arguments carry every value read above.
        showLabelListFragment()
    }

    override fun initViews() {
        FileManagerLog.d(TAG, "initData")
    }

    override fun initViewModel() {
        FileManagerLog.d(TAG, "startObserve")
    }

    override fun getLayoutId(): Int {
        return LayoutResources.activity_label_list
    }

    /**
     * Reads title, label id and the add-file dialog flag passed as JSON by the label card.
     */
    fun parseLabelCardData() {
        val stringExtra = IntentUtils.getStringExtra(intent, "title_and_label_id")
        if (!stringExtra.isNullOrEmpty()) {
            try {
                // A missing key or malformed text throws JSONException, which is caught and
                // logged. Fields assigned before the failing key keep their new values. For
                // example, a payload with TITLE but no labelId changes only the title.
                val jsonObject = JSONObject(stringExtra)
                title = jsonObject.getString("TITLE")
                labelId = jsonObject.getLong("labelId")
                showAddFileDialog = jsonObject.getBoolean("show_add_file_dialog")
            } catch (e: JSONException) {
                FileManagerLog.d(TAG, "fromLabelCardData json $e")
            }
        }
        FileManagerLog.d(TAG, "fromLabelCardData title:$title  labelId:$labelId  paramsFromLabelCard:$stringExtra")
    }

    /**
     * Null until the fragment has been created.
     */
    fun getFragmentLabelId(): Long? {
        return listFragment?.getLabelId()
    }
}
