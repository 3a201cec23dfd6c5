/*
 * Reads file paths from the launching intent or, after recreation, from the saved state, shows the
 * add-label panel through AddFileLabelController, and finishes when the panel is dismissed. On a
 * fresh start the panel needs privacy agreement and storage permission and is shown at most once
 * per instance. After recreation the panel is not rebuilt; only a dismiss listener is attached to
 * the restored one. Missing or unusable files end the activity with a toast.
 */
package com.oplus.labelmanager

import android.os.Bundle
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.controller.PrivacyPolicyController
import com.velvatra.common.utils.IntentExtras
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.PermissionUtils
import com.velvatra.common.utils.ToastUtils
import com.velvatra.common.StringRes

class AddLabelPanelActivity : BaseVMActivity(), BaseVMActivity.RefreshListener {

    companion object {
        private const val TAG = "AddLabelPanelActivityTag"
        private const val FROM_SAVE_INSTANCE = "fromSaveInstance"
        private const val EXTRA_KEY_FILES = "files"
    }

    private val model: AddLabelPanelModel by lazy { AddLabelPanelModel() }

    //文件路径列表
    private var files: ArrayList<String>? = null

    //{@link fromSaveInstance} 界面异常杀死
    private var fromSaveInstance: Boolean = false

    //权限是否被拒绝
    private var permissionRejected = false

    //初始化面板两次调用，只展示一次
    private var hasShowPanel = false

    private val controller: AddFileLabelController by lazy {
        AddFileLabelController(lifecycle)
    }

    private fun restoreFiles(savedInstanceState: Bundle?) {
        // A bundle without the FROM_SAVE_INSTANCE flag, or no bundle at all, counts as a fresh
        // launch and reads the intent's "files" extra.
        files = if (savedInstanceState == null || !savedInstanceState.getBoolean(FROM_SAVE_INSTANCE)) {
            fromSaveInstance = false
            IntentExtras.getStringArrayListExtra(intent, EXTRA_KEY_FILES)
        } else {
            fromSaveInstance = true
            savedInstanceState.getStringArrayList(EXTRA_KEY_FILES)
        }
    }

    private fun showAddLabelPanel() {
        if (!fromSaveInstance) {
            // Returns without finishing, so a later onPermissionSuccess can call this again.
            if (!canShowAddLabelPanel()) {
                LogUtils.debugWithTag(TAG, "can not show add Label panel")
                return
            }
            val files = files
            if (files.isNullOrEmpty()) {
                LogUtils.debugWithTag(TAG, "files is null")
                ToastUtils.show(StringRes.toast_file_not_exist)
                finish()
                return
            }
            // Directories and missing paths are dropped here, so a non-empty path list such as one
            // folder path can still yield no items.
            val fileList = model.buildFileBeans(files)
            if (fileList.isEmpty()) {
                LogUtils.debugWithTag(TAG, "fileBean is null")
                ToastUtils.show(StringRes.toast_file_not_exist)
                finish()
                return
            }
            LogUtils.debugWithTag(TAG, "showAddLabelPanel")
            controller.showPanel(
                supportFragmentManager,
                fileList
            ) { this.finishOnPanelDismiss() }
            // Once true, canShowAddLabelPanel rejects any later fresh-start attempt in this
            // instance.
            hasShowPanel = true
        } else {
            LogUtils.debugWithTag(TAG, "showAddLabelPanel reset DismissListener")
            // If no fragment with the tag is found, no listener is attached.
            controller.setDismissListener(supportFragmentManager) {
                this.finishOnPanelDismissReset()
            }
            hasShowPanel = controller.isPanelShowing(supportFragmentManager)
            LogUtils.debugWithTag(TAG, "showAddLabelPanel hasShowPanel = $hasShowPanel")
        }
    }

    private fun canShowAddLabelPanel(): Boolean {
        LogUtils.debugWithTag(TAG, "canShowAddLabelPanel ${PrivacyPolicyController.isPolicyAgreed()}, ${PermissionUtils.hasStoragePermission(this)}, ${!hasShowPanel}")
        return PrivacyPolicyController.isPolicyAgreed() && PermissionUtils.hasStoragePermission(this) && !hasShowPanel
    }

    override fun onPermissionSuccess(granted: Boolean?) {
        LogUtils.debugWithTag(TAG, "onPermissionSuccess hasShowPanel = ${!hasShowPanel}")
        showAddLabelPanel()
    }

    override fun onPermissionFailed(granted: Boolean) {
        LogUtils.debugWithTag(TAG, "onPermissionReject")
        // Recorded so that onDataRefresh stops calling recheckPermission after a refusal.
        permissionRejected = true
        finish()
    }

    override fun onDataRefresh() {
        LogUtils.debugWithTag(TAG, "handleNoStoragePermission")
        if (!permissionRejected) {
            recheckPermission()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.add_label_activity
    }

    override fun getNavigationOffset(): Int? {
        return 2
    }

    override fun initViews() {
        LogUtils.debugWithTag(TAG, "initData")
    }

    override fun initData() {
        showAddLabelPanel()
    }

    private fun finishOnPanelDismiss() {
        LogUtils.debugWithTag(TAG, "onDismiss, ${!this.isDestroyed}")

        // Skipped once the activity is destroyed, so a dismiss during teardown does not call
        // finish.
        if (!this.isDestroyed) {
            finish()
        }
    }

    private fun finishOnPanelDismissReset() {
        LogUtils.debugWithTag(TAG, "onDismiss, ${!this.isDestroyed}")
        if (!isDestroyed) {
            finish()
        }
    }

    override fun finish() {
        super.finish()
        // Zero for both animations closes the activity without a transition.
        overridePendingTransition(0, 0)
    }

    override fun initViewModel() {
        LogUtils.debugWithTag(TAG, "startObserve")
    }

    override fun refreshCurrentPage(extra: String?, someData: String?) {
        LogUtils.debugWithTag(TAG, "refreshCurrentPage")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils.debugWithTag(TAG, "onCreate $this")
        // files and fromSaveInstance are set before super.onCreate, so they are ready if initData
        // runs during it.
        restoreFiles(savedInstanceState)
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        LogUtils.debugWithTag(TAG, "onDestroy")
        controller.onDestroy()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils.debugWithTag(TAG, "onSaveInstanceState $this, $files")
        super.onSaveInstanceState(outState)
        // The flag is always written and the list is stored even when null, so the next onCreate
        // reads from the bundle.
        outState.putBoolean(FROM_SAVE_INSTANCE, true)
        outState.putStringArrayList(EXTRA_KEY_FILES, files)
    }
}
