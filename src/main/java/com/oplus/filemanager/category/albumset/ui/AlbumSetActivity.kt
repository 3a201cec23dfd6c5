/*
 * Hosts the album set screen: it resolves a title from the launching intent, attaches an
 * AlbumSetFragment and forwards menu, back, drag, configuration and refresh events to it. It also
 * owns the optional ad object that AlbumSetAdapter fetches through getAdAd while binding ad rows.
 * Path and count dialogs go through a lifecycle-bound SelectPathController, and inserted items go
 * through a lazily built NormalFileOperateController. Forwarding from initData onward depends on
 * albumFragment, so any event that comes before addAlbumFragment is dropped.
 */
package com.oplus.filemanager.category.albumset.ui

import advert.AdSwitch
import filemanager.card.AlbumSetAd
import android.content.res.Resources
import android.view.DragEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import app.callback.BackPressHandler
import app.callback.FileListCallback
import app.callback.ListActionCallback
import app.screen.fold.ConfigEvent
import com.velvatra.common.MyApplication
import com.velvatra.common.R as CommonR
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.dragselection.DragDropSelectionViewModel
import com.velvatra.common.dragselection.DragSelectionListener
import com.velvatra.common.utils.FileManagerAppUtils
import com.velvatra.common.utils.IntentExtras
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.fileoperate.FileOperatorListener
import com.velvatra.fileoperate.NormalFileOperateController
import com.oplus.filemanager.category.albumset.R
import com.oplus.selectdir.SelectPathController

class AlbumSetActivity :
    BaseVMActivity(),
    FileListCallback,
    BaseVMActivity.RefreshListener,
    DragSelectionListener,
    ListActionCallback {
    companion object {
        private const val TAG = "AlbumActivity"
        private const val TITLE = "TITLE"
        private const val TITLE_RES_ID = "TITLE_RES_ID"
        private const val FRAGMENT_TAG_ALBUM_SET_FRAGMENT = "album_fragment_tag"
    }

    private var albumFragment: AlbumSetFragment? = null
    private var title: String? = ""
    private var coordinatorLayout: ViewGroup? = null
    private val selectPathController by lazy { SelectPathController(lifecycle) }
    /**
     * Stays null unless all three checks in initViews pass, and the adapter then skips loading
     * ads.
     */
    private var adAd: AlbumSetAd? = null

    /**
     * Built on first use only, and the same selection model is shared by the controller and its
     * operation listener.
     */
    private val fileOperateController: NormalFileOperateController by lazy {
        val selectionViewModel = DragDropSelectionViewModel()
        NormalFileOperateController(
            lifecycle,
            1,
            selectionViewModel,
            9,
        ).apply {
            setOperationListener(FileOperatorListener(selectionViewModel))
        }
    }

    override fun getLayoutId(): Int = R.layout.album_set_activity

    override fun initViews() {
        // All three conditions must hold, and only the first one is also checked by the adapter at
        // bind time.
        if (AdSwitch.isEnabled() && AlbumSetAd.isSupportAlbumSetAd() && FileManagerAppUtils.isAvailable(MyApplication.instance)) {
            adAd = AlbumSetAd(lifecycle)
        }

        val intent = intent
        val clickCardType = IntentExtras.getStringExtra(intent, "cardType")
        val appName = IntentExtras.getStringExtra(intent, "sourceAppName")
        // The click event is recorded only when both the card type and the source app name are
        // non-empty.
        if (!clickCardType.isNullOrEmpty() && !appName.isNullOrEmpty()) {
            StatisticsUtils.statisticsCommonEvent(MyApplication.instance, "recent_file_card_click")
        }
    }

    override fun onDataRefresh() {
        albumFragment?.setPermissionEmptyVisible(View.VISIBLE)
    }

    override fun onPermissionSuccess(event: Boolean?) {
        super.onPermissionSuccess(event)
        // Posting runs the reload on a later main-thread pass, and nothing loads if the
        // coordinator layout has not been found yet.
        coordinatorLayout?.post {
            albumFragment?.onResumeLoadData()
        }
    }

    override fun refreshCurrentPage(
        type: String?,
        value: String?,
    ) {
        albumFragment?.onResumeLoadData()
    }

    override fun initViewModel() {}

    override fun initData() {
        registerVmChangedReceiver(null)
        val intent = intent
        if (intent == null) {
            LogUtils.w(TAG, "intent null")
            // Without an intent there is no title source, so the screen closes before any fragment
            // is added.
            finish()
            return
        } else {
            val titleRes = IntentExtras.getIntExtra(intent, TITLE_RES_ID, -1)
            try {
                // The title is resolved in order: a positive resource id, then the TITLE string
                // extra, then the shared photos string. For example, id -1 with no TITLE extra
                // ends up as the photos string. A missing resource is logged, and the string
                // fallbacks still apply.
                title = if (titleRes > 0) getString(titleRes) else ""
            } catch (e: Resources.NotFoundException) {
                LogUtils.e(TAG, "Resources.NotFoundException resId = $titleRes")
            }

            if (title.isNullOrEmpty()) {
                title = IntentExtras.getStringExtra(intent, TITLE)
            }

            if (title.isNullOrEmpty()) {
                title = MyApplication.instance.getString(CommonR.string.string_photos)
            }
        }

        coordinatorLayout = findViewById(R.id.coordinator_layout)
        addAlbumFragment()
    }

    private fun addAlbumFragment() {
        var fragment =
            supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_ALBUM_SET_FRAGMENT)
        if (fragment == null) {
            fragment = AlbumSetFragment()
        }

        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.main_frame, fragment, FRAGMENT_TAG_ALBUM_SET_FRAGMENT)
        transaction.show(fragment)
        transaction.commit()
        if (fragment is AlbumSetFragment) {
            // The title is set on the instance directly because commit runs later, and this call
            // does not wait for it.
            fragment.setTitle(title)
            albumFragment = fragment
        }
    }

    override fun onBackPressed() {
        // The activity's default back handling runs only when the fragment is not a
        // BackPressHandler or returns false.
        if ((albumFragment as? BackPressHandler)?.pressBack() == true) {
            return
        }
        super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        albumFragment?.onCreateOptionsMenu(menu, menuInflater)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterVmChangedReceiver()
        selectPathController.onDestroy()
    }

    override fun onRefreshed() {
        LogUtils.d(TAG, "onUpdatedLabel")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        // A null fragment falls back to the default handling.
        return albumFragment?.onMenuItemSelected(item) ?: super.onOptionsItemSelected(item)
    }

    override fun onPathNavigated(path: String?) {
        selectPathController.showDialogWithTitle(supportFragmentManager, path)
    }

    override fun onItemCountChanged(itemCount: Int) {
        selectPathController.showDialog(supportFragmentManager, itemCount)
    }

    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        super.onUIConfigChanged(configList)
        albumFragment?.onUIConfigChanged(configList)
        selectPathController.updateDialogHeight(supportFragmentManager)
    }

    override fun onFilesLoaded(fileList: ArrayList<*>) {
        LogUtils.d(TAG, "showEditLabelFragmentDialog")
    }

    override fun onItemsInserted(
        itemCount: Int,
        uriList: List<*>?,
    ) {
        selectPathController.onDestroy()
        fileOperateController.onSelectionChanged(this, itemCount, uriList?.filterIsInstance<String>())
    }

    /**
     * A null event, or a missing fragment, yields null rather than false.
     */
    override fun onDrag(event: DragEvent?): Boolean? = event?.let { albumFragment?.handleDrag(it) }

    override fun getSelectedPaths(): ArrayList<*>? = null

    override fun getCurrentPath(): String? = null

    override fun exitSelectionMode() {}

    /**
     * Reports loading while the select-path dialog is showing.
     */
    override fun isLoading(): Boolean = selectPathController.isDialogShowing()

    override fun backToTop() {
        super.backToTop()
        albumFragment?.getRecyclerView()?.scrollToTop()
    }

    /**
     * Read by AlbumSetAdapter when it binds an ad row, and null when ads are unavailable.
     */
    fun getAdAd(): AlbumSetAd? = adAd
}
