/*
 * Runs a file picker. On start it lists the storage volumes. With at most one volume, it opens
 * SinglePickerFragment at the internal storage path inside a bottom sheet whose dismissal finishes
 * the activity. With more volumes, it puts MoreStorageFragment in the content container, and
 * showPickerAtPath later opens the same sheet at a chosen path. Permission success, refresh
 * callbacks and config changes are forwarded to whichever fragments exist, and back presses try
 * the current fragment first.
 */
package com.oplus.filemanager.filechoose.ui.singlepicker

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.FragmentTransaction
import app.callback.BackPressHandler
import app.callback.ColumnCountProvider
import app.filelist.BaseVMFragment
import app.helper.VolumeEnvironment
import cloudconfig.CloudConfigApi
import cloud.CloudDriveNotifier
import com.coui.appcompat.panel.COUIPanelFragment
import com.coui.appcompat.panel.COUIBottomSheetDialogFragment
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.IntentUtils
import com.velvatra.common.utils.Injector
import com.oplus.filebrowser.morestorage.MoreStorageFragment
import app.screen.fold.ConfigEvent
import resources.Id
import resources.Layout
import resources.Style

class SinglePickerActivity : BaseVMActivity(), ColumnCountProvider, BaseVMActivity.RefreshListener {

    /**
     * Kept so restoreFromMoreStorage can make the storage list current again.
     */
    private var moreStorageFragment: MoreStorageFragment? = null
    /**
     * Fragment in the content container; the shown code only ever sets it to MoreStorageFragment,
     * and it receives back presses, menu items and reloads.
     */
    private var currentFragment: BaseVMFragment<*>? = null
    private var markText: String? = null
    private var panelFragment: COUIBottomSheetDialogFragment? = null
    /**
     * Read from the launching intent in onCreate before super.onCreate runs, then passed to the
     * picker in its arguments.
     */
    private var supportMultipleSelection = false
    private var coordinatorLayout: View? = null

    /**
     * True when at most one volume path is listed; it also decides whether back presses may try
     * restoring the storage list.
     */
    private var isSingleStorage = false
    private var pickerFragment: SinglePickerFragment? = null

    /**
     * Resolved on first use, when showSinglePicker builds the picker arguments.
     */
    private val initialDir: String by lazy {
        VolumeEnvironment.getInternalSdPath(MyApplication.getContext())
    }

    override fun getLayoutId() = Layout.file_browser_activity

    override fun initViews() {
        showStorageChooser()
    }

    override fun initData() {
        // Paired with the unregister call in onDestroy.
        super.registerVmChangedReceiver(null)
        coordinatorLayout = findViewById(Id.coordinator_layout)
        markText = getString(StringRes.activity_mark)
        this.theme.applyStyle(Style.AppNoTitleThemeTranslucentInShareActivity, true)
    }

    override fun needCheckPermission() = false

    override fun getColumnCount() = 2

    /**
     * Reruns the permission check; on success, onPermissionSuccess reloads the fragments.
     */
    override fun onDataRefresh() {
        checkPermission()
    }

    private fun showStorageChooser() {
        val volumePath = VolumeEnvironment.listVolumePaths(false)
        // For example, one listed path opens the picker directly, while two paths show the storage
        // list.
        isSingleStorage = volumePath.size <= 1

        if (isSingleStorage) {
            showSinglePicker()
        } else {
            currentFragment = MoreStorageFragment()
            val bundle = Bundle()
            bundle.putStringArrayList("P_PATH_LIST", volumePath)
            bundle.putString("P_TITLE", markText)
            currentFragment?.arguments = bundle
            val fragmentTransaction: FragmentTransaction = supportFragmentManager.beginTransaction()
            moreStorageFragment = currentFragment as MoreStorageFragment
            // The tag lets restoreFromMoreStorage find this fragment again.
            fragmentTransaction.replace(Id.content, moreStorageFragment!!, "MoreStorageFragment")
            fragmentTransaction.show(moreStorageFragment!!).commit()
        }
    }

    fun showSinglePicker() {
        // If a sheet with this tag is already added, it is adopted instead of opening a second
        // one.
        val oldFragment = supportFragmentManager.findFragmentByTag("BottomSheetDialogFragment")
        if (oldFragment == null || !oldFragment.isAdded) {
            pickerFragment = SinglePickerFragment()
            val bundle = Bundle()
            bundle.putString("CurrentDir", initialDir)
            bundle.putBoolean("is single storage", isSingleStorage)
            bundle.putBoolean("SUPPORT_MULTIPLE_SELECTION", supportMultipleSelection)
            pickerFragment!!.arguments = bundle
            showPanelFragment(pickerFragment!!)
        } else {
            this.panelFragment = oldFragment as COUIBottomSheetDialogFragment
        }
    }

    fun showPanelFragment(fragment: COUIPanelFragment) {
        FileManagerLog.debugWithTag(TAG, "showPanelFragment")
        // Only one sheet is held at a time; any previous one is dismissed before a new one is
        // built.
        panelFragment?.dismiss()
        panelFragment = COUIBottomSheetDialogFragment()
        panelFragment!!.setMainPanelFragment(fragment)
        panelFragment?.setIsShowInMaxHeight(true)
        panelFragment?.setCancelable(true)
        panelFragment?.show(supportFragmentManager, "BottomSheetDialogFragment")
        // Closing the sheet, by cancel or dismissPanel, ends the whole activity.
        panelFragment!!.setOnDismissListener {
            finish()
        }
    }

    override fun backToTop() {
        super.backToTop()
        // Only the picker's list is scrolled; does nothing before a picker exists.
        val recycler = pickerFragment?.getRecyclerView()
        if (recycler != null) {
            recycler.scrollToTop()
        }
    }

    /**
     * Returns true only when a tagged storage list exists and is not already current; it is then
     * shown again and the current fragment is hidden, all in one transaction.
     */
    fun restoreFromMoreStorage(): Boolean {
        if (currentFragment is MoreStorageFragment) {
            return false
        }

        val fragment = supportFragmentManager.findFragmentByTag("MoreStorageFragment")
        if (fragment != null) {
            val transaction = supportFragmentManager.beginTransaction()
            currentFragment?.let { transaction.hide(it) }
            transaction.show(fragment).commit()
            currentFragment = moreStorageFragment
            return true
        }
        return false
    }

    fun showPickerAtPath(currentPath: String) {
        val bundle = Bundle()
        // The first call creates the picker with the initial-load flag. Later calls reset its path
        // and replace its arguments with a bundle that holds only the new directory.
        if (pickerFragment == null) {
            pickerFragment = SinglePickerFragment()
            bundle.putBoolean("is single storage", isSingleStorage)
            bundle.putBoolean("P_INIT_LOAD", true)
        } else {
            pickerFragment!!.resetCurrentPath()
        }
        bundle.putString("CurrentDir", currentPath)
        pickerFragment!!.arguments = bundle
        pickerFragment?.onResumeLoadData()
        pickerFragment?.let { showPanelFragment(it) }
    }

    override fun onPermissionSuccess(isFromScopedFragment: Boolean?) {
        super.onPermissionSuccess(isFromScopedFragment)
        // Posted to the view, so the injection and reloads run later on the main thread rather
        // than inside this callback.
        coordinatorLayout?.post {
            // The injected instance may be null when injection fails
            val cloudConfigApi = Injector.injectFactory<CloudConfigApi>()
            CloudDriveNotifier.onInjected(cloudConfigApi)
            // Both fragments reload, because the picker lives in the sheet and not in the content
            // container.
            currentFragment?.onResumeLoadData()
            pickerFragment?.onResumeLoadData()
        }
    }

    override fun onPermissionFailed(isFromNeverAsk: Boolean) {
        super.onPermissionFailed(isFromNeverAsk)
        finish()
    }

    fun dismissPanel() {
        panelFragment?.dismiss()
    }

    override fun initViewModel() {
    }

    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        super.onUIConfigChanged(configList)
        pickerFragment?.onUIConfigChanged(configList)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate so the flag is set for setup that super.onCreate may trigger.
        supportMultipleSelection = IntentUtils.getBooleanExtra(intent, "SUPPORT_MULTIPLE_SELECTION", false)
        super.onCreate(savedInstanceState)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the storage list is offered menu items; anything it doesn't consume falls back to
        // the default handling.
        val result = (currentFragment as? MoreStorageFragment)?.onMenuItemSelected(item) == true
        return if (result) {
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun refreshCurrentPage(fromPath: String?, toPath: String?) {
        currentFragment?.onResumeLoadData()
        pickerFragment?.onResumeLoadData()
    }

    override fun onDestroy() {
        super.unregisterVmChangedReceiver()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Order: the fragment's own back handling, then restoring the storage list (multi-storage
        // only), then the default behavior.
        val result = (currentFragment as? BackPressHandler)?.pressBack() == true
        if (result) {
            return
        }

        // Skipped in single-storage mode, where no storage list was ever added.
        if (!isSingleStorage && restoreFromMoreStorage()) {
            return
        }
        super.onBackPressed()
    }

    companion object {
        private const val TAG = "FolderPickerActivity"
    }
}
