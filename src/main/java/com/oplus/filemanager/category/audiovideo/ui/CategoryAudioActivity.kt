/*
 * Shows an audio or video category list. initViews reads the launch intent (data URI, EXTERNALURI,
 * SQL, category or card type, title and temporary sort) and resolves a URI and a title.
 * setupFragment then passes these as arguments to one CategoryAudioFragment kept under the tag
 * "category_audio_tag". Nearly every later callback (menu, navigation, back, drag, refresh,
 * selection) is forwarded through the fragment field, so these callbacks do nothing until
 * setupFragment has run. The path dialog and label panel controllers are built lazily on first
 * use, are bound to the lifecycle, and are what isLoading reports on.
 */
package com.oplus.filemanager.category.audiovideo.ui

import advert.AdSwitch
import filemanager.card.AlbumSetAd
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.DragEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import app.callback.ActivityResultCallback
import app.callback.BackPressHandler
import app.callback.FileListCallback
import app.callback.ListActionCallback
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.controller.navigation.NavigationController
import com.velvatra.common.dragselection.DragSelectionListener
import com.velvatra.common.fileutils.UriHelper
import com.velvatra.common.utils.FileManagerAppUtils
import com.velvatra.common.utils.IntentExtras
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.StatisticsUtils
import com.oplus.encrypt.EncryptActivity
import com.oplus.filemanager.category.audiovideo.R
import com.oplus.labelmanager.AddFileLabelController
import com.oplus.selectdir.SelectPathController
import app.filelist.FileItem2
import navigation.NavigationInterface
import navigationview.NavigationViewListener
import app.screen.fold.ConfigEvent

class CategoryAudioActivity : EncryptActivity(),
    NavigationInterface,
    FileListCallback,
    NavigationViewListener.ItemSelectedListener,
    BaseVMActivity.RefreshListener,
    DragSelectionListener,
    ListActionCallback {
    /**
     * Built on first use with the R.id.navigation_tool view. hideNavigation detaches it.
     * showNavigation shows it and then reapplies the bottom padding through refreshNavigation.
     */
    private val navigationController: NavigationController by lazy {
        NavigationController(
            this.lifecycle,
            navViewId = R.id.navigation_tool
        )
    }
    /**
     * Resolved in initViews from the intent data, or else from the parsed EXTERNALURI extra, or
     * else from UriHelper.getMediaUri for the category type.
     */
    private var uri: Uri? = null
    private var externalUri: String? = null
    private var sqlQuery: String? = null
    /**
     * False only when the intent has no data URI but does carry EXTERNALURI.
     */
    private var needFilter = false
    /**
     * Comes from CATEGORY_TYPE, or from cardType when that extra is -1. A value of 2 selects the
     * audio default title; any other value selects the videos title.
     */
    private var categoryType = 0
    private var actionResultListener: ActivityResultCallback? = null
    private var title: String? = ""
    private var coordinatorLayout: ViewGroup? = null
    private var fragment: CategoryAudioFragment? = null
    /**
     * Stays -1 when the intent has no TEMP_SORT_TYPE. It is always passed to the fragment, even as
     * -1.
     */
    private var tempSortType = -1

    private val selectPathController: SelectPathController by lazy {
        SelectPathController(this.lifecycle)
    }

    private val addFileLabelController: AddFileLabelController by lazy {
        AddFileLabelController(
            this.lifecycle
        )
    }

    /**
     * Anyone can read it, but only initData sets it. It stays null when any of the three checks
     * there fails.
     */
    var albumSetAd: AlbumSetAd? = null
        private set

    override fun getLayoutId(): Int {
        return R.layout.category_audio_activity
    }

    override fun setActionResultListener(actionActivityResultListener: ActivityResultCallback) {
        this.actionResultListener = actionActivityResultListener
    }

    override fun hideNavigation() {
        this.navigationController.detachActivity(this)
    }

    override fun initData() {
        if (!AdSwitch.isEnabled()) return
        if (!AlbumSetAd.isSupportAudioAd() || !FileManagerAppUtils.isAvailable(MyApplication.getAppContext())) return
        this.albumSetAd = AlbumSetAd(this.lifecycle)
    }

    override fun initViews() {
        // Paired with unregisterVmChangedReceiver in onDestroy.
        this.registerVmChangedReceiver(null)
        val intent = this.intent
        if (intent == null) {
            LogUtils.v(TAG, "intent null")
            // Finishing here leaves uri, title and fragment unset, so every forwarding callback
            // becomes a no-op.
            finish()
            return
        }
        uri = intent.data
        this.externalUri = IntentExtras.getStringExtra(this.intent, "EXTERNALURI")
        // Example: with no data and EXTERNALURI "x", needFilter is false and uri is parsed from
        // "x". With a data URI, needFilter is true whatever EXTERNALURI holds. With neither,
        // needFilter is true and uri is filled later from the category type.
        if (uri != null || this.externalUri == null) {
            this.needFilter = true
        } else {
            this.needFilter = false
            uri = Uri.parse(this.externalUri)
        }
        this.sqlQuery = IntentExtras.getStringExtra(this.intent, "SQL")
        this.categoryType = IntentExtras.getIntExtra(this.intent, "CATEGORY_TYPE", -1)
        if (this.categoryType == -1) {
            // Opened from a card: the category comes from the card type
            val cardType = IntentExtras.getStringExtra(this.intent, "cardType")
            // cardType must be a numeric string, because toInt() throws on anything else.
            if (!cardType.isNullOrEmpty()) {
                this.categoryType = cardType.toInt()
                val sourceAppName = IntentExtras.getStringExtra(this.intent, "sourceAppName")

                if (!sourceAppName.isNullOrEmpty()) {
                    StatisticsUtils.statisticsCommonEvent(
                        MyApplication.getAppContext(),
                        "recent_file_card_click"
                    )
                }

                // Written back into the same intent because setupFragment reads the sort extras
                // from it, so card launches pass this fixed sort to the fragment.
                intent.putExtra("TEMP_SORT_TYPE", 9)
                intent.putExtra("TEMP_SORT_DESC", 0)
            }
        }
        // Title precedence: a positive resource id, then the TITLE extra, then the audio or videos
        // string. Example: with TITLE_RES_ID missing, id is -1, the title becomes "" and falls
        // through to TITLE.
        val id = IntentExtras.getIntExtra(this.intent, "TITLE_RES_ID", -1)
        this.title = if (id > 0) getString(id) else ""
        if (this.title.isNullOrEmpty()) {
            this.title = IntentExtras.getStringExtra(this.intent, "TITLE")
        }
        if (this.title.isNullOrEmpty()) {
            this.title = if (this.categoryType == 2) {
                MyApplication.getContext().getString(StringRes.string_audio)
            } else {
                MyApplication.getContext().getString(StringRes.string_videos)
            }
        }
        // Reached only when there was neither a data URI nor EXTERNALURI.
        if (uri == null) {
            uri = UriHelper.getMediaUri(this.categoryType)
        }
        // onSupportNavigateUp and onPermissionSuccess both depend on this view being found.
        this.coordinatorLayout = findViewById(R.id.coordinator_layout)
        setupFragment()
    }

    private fun setupFragment() {
        // An existing fragment under the tag is reused, but its arguments are replaced and it is
        // placed into main_frame again. The cast below assumes that tag only ever holds a
        // CategoryAudioFragment.
        var categoryAudioFragment =
            this.supportFragmentManager.findFragmentByTag("category_audio_tag")
        if (categoryAudioFragment == null) {
            categoryAudioFragment = CategoryAudioFragment()
        }
        val categoryFragmentBundle = Bundle()
        categoryFragmentBundle.putString("URI", this.uri.toString())
        categoryFragmentBundle.putString("SQL", this.sqlQuery)
        categoryFragmentBundle.putInt("CATEGORY_TYPE", this.categoryType)
        categoryFragmentBundle.putBoolean("IS_NEED_FILTER", this.needFilter)
        this.tempSortType = IntentExtras.getIntExtra(this.intent, "TEMP_SORT_TYPE", -1)
        categoryFragmentBundle.putInt("TEMP_SORT_TYPE", this.tempSortType)
        val tempSortDesc = IntentExtras.getIntExtra(this.intent, "TEMP_SORT_DESC", -1)
        // TEMP_SORT_DESC is added only when present, so the fragment can detect its absence from
        // the missing key.
        if (tempSortDesc != -1) {
            categoryFragmentBundle.putInt("TEMP_SORT_DESC", tempSortDesc)
        }
        categoryAudioFragment.setArguments(categoryFragmentBundle)
        val beginTransaction = this.supportFragmentManager.beginTransaction()
        beginTransaction.replace(R.id.main_frame, categoryAudioFragment, "category_audio_tag")
        beginTransaction.show(categoryAudioFragment)
        // commit() is asynchronous, so the title and the fragment field are set on the instance
        // before the transaction has necessarily run.
        beginTransaction.commit()
        val audioFragment = categoryAudioFragment as CategoryAudioFragment
        audioFragment.setTitle(this.title)
        this.fragment = audioFragment
    }

    override fun onFilesLoaded(fileList: ArrayList<Any>) {
        // Only FileItem2 entries are kept. Any other element type in the list is dropped before
        // the label panel opens.
        this.addFileLabelController.showPanel(this.supportFragmentManager, ArrayList(fileList.filterIsInstance<FileItem2>()))
    }

    override fun onItemCountChanged(count: Int) {
        this.selectPathController.showDialog(this.supportFragmentManager, count)
    }

    override fun onItemsInserted(pasteTo: Int, fileVos: MutableList<Any?>) {
        // The path controller is shut down before the fragment is told where the items were
        // pasted.
        this.selectPathController.onDestroy()
        this.fragment?.onFilesChanged(pasteTo, fileVos)
    }

    override fun onDrag(dragEvent: DragEvent?): Boolean? {
        // Returns null when the event or the fragment is null.
        return dragEvent?.let { this.fragment?.handleDrag(it) }
    }

    override fun backToTop() {
        super.backToTop()
        val fileManagerRecyclerView = this.fragment?.getRecyclerView()
        fileManagerRecyclerView?.scrollToTop()
    }

    override fun onDataRefresh() {
        this.fragment?.setPermissionEmptyVisible(View.VISIBLE)
    }

    override fun onSupportNavigateUp(): Boolean {
        // With no coordinator layout, the activity finishes directly and still reports the event
        // as handled.
        if (this.coordinatorLayout != null) {
            return super.onSupportNavigateUp()
        } else {
            finish()
        }
        return true
    }

    override fun showNavigation() {
        this.navigationController.showNavigation(this)
        this.refreshNavigation()
    }

    override fun getSelectedPaths(): ArrayList<FileItem2>? {
        return this.fragment?.getSelectedFiles()
    }

    /**
     * onRefreshData, onRefreshed and refreshCurrentPage all reload the same way.
     * refreshCurrentPage ignores both path arguments.
     */
    override fun onRefreshData() {
        this.fragment?.onResumeLoadData()
    }

    override fun onRefreshed() {
        this.fragment?.onResumeLoadData()
    }

    override fun refreshCurrentPage(startPath: String?, endPath: String?) {
        this.fragment?.onResumeLoadData()
    }

    override fun exitSelectionMode() {
        this.fragment?.onReturn()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the listener set last through setActionResultListener gets the result, after the
        // superclass has handled it.
        super.onActivityResult(requestCode, resultCode, data)
        actionResultListener?.onActivityResult(requestCode, resultCode, data)
    }

    fun onSelectionStart() {
    }

    override fun onBackPressed() {
        // The fragment gets the first chance to handle back. The default behaviour runs only if
        // the fragment is not a BackPressHandler or pressBack returns false.
        val backPressHandler = this.fragment as? BackPressHandler
        if (backPressHandler != null && backPressHandler.pressBack()) {
            return
        }
        super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.fragment?.onCreateOptionsMenu(menu, menuInflater)
        // Always returns true, so the menu is shown even before a fragment exists.
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        this.unregisterVmChangedReceiver()
        this.selectPathController.onDestroy()
    }

    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        // Returns false when there is no fragment.
        return this.fragment?.onNavigationItemSelected(menuItem) ?: false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The superclass handles the item only when the fragment call yields null, which includes
        // the case where there is no fragment.
        return this.fragment?.onMenuItemSelected(item) ?: super.onOptionsItemSelected(item)
    }

    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        super.onUIConfigChanged(configList)
        this.fragment?.onUIConfigChanged(configList)
        // The dialog height is recomputed after the fragment has adapted to the new configuration.
        this.selectPathController.updateDialogHeight(this.supportFragmentManager)
    }

    override fun onPermissionSuccess(empty: Boolean?) {
        super.onPermissionSuccess(empty)
        // The reload is posted to the view's queue instead of running inline. It is skipped
        // entirely when the coordinator layout is null.
        this.coordinatorLayout?.post {
            this.fragment?.onResumeLoadData()
        }
    }

    override fun setNavigateItemAble(visible: Boolean, enable: Boolean, isSelectAll: Boolean) {
        // isSelectAll is not used; only visibility and enablement reach the controller.
        this.navigationController.setItemsEnabled(visible, enable)
    }

    override fun onPathNavigated(path: String?) {
        this.selectPathController.showDialogWithTitle(this.supportFragmentManager, path)
    }

    override fun isLoading(): Boolean {
        // True while either the path dialog or the label panel is showing.
        return this.selectPathController.isDialogShowing() || this.addFileLabelController.isPanelShowing(
            this.supportFragmentManager
        )
    }

    override fun getCurrentPath(): String? {
        // Always null here.
        return null
    }

    override fun initViewModel() {
    }

    override fun refreshNavigation() {
        // Recomputed from getBottomPadding on each call, including every showNavigation.
        this.navigationController.updateBottomPadding(getBottomPadding())
    }

    companion object {
        private const val TAG = "CategoryAudioActivity"
    }
}
