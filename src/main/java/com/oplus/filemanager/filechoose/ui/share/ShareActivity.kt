/*
 * Hosts the save-from-share flow and hands nearly all of its work to a lazily created
 * ShareIntentHandler presenter. File list, refresh and panel callbacks are forwarded to that
 * presenter with little logic of their own. Once privacy is agreed, a one-shot global layout
 * listener asks the presenter to open its fragment after the first layout. Two flags hold local
 * state. needFinishIfReCreate is saved in the bundle so that a recreated instance finishes.
 * overlayAdded records that a mask was requested over the path dialog; isPanelOpen reports it and
 * onDestroy clears it.
 */
package com.oplus.filemanager.filechoose.ui.share

import android.os.Bundle
import android.os.Environment
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import app.callback.FileListCallback
import app.screen.fold.ConfigEvent
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.controller.PrivacyPolicyController
import com.velvatra.common.utils.AndroidVersion
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.SnackBarUtils
import com.oplus.selectdir.SelectPathDialogFragment
import resources.Layout

class ShareActivity : BaseVMActivity(), FileListCallback, BaseVMActivity.RefreshListener, SnackBarUtils.PanelHost {
    /**
     * Created on first use with this activity; onCreate touches it first, through restoreState,
     * before super.onCreate runs.
     */
    private val presenter by lazy { ShareIntentHandler(this) }

    /**
     * Becomes true only when onItemsInserted reports type 75. It is written to the saved state so
     * the next instance finishes itself on recreation.
     */
    private var needFinishIfReCreate = false

    // 是否有浮层
    private var overlayAdded = false

    companion object {
        /**
         * Resolved once and shared by all instances. It is passed to the presenter as the path
         * whenever the item count changes.
         */
        private val DOWNLOAD_PATH: String by lazy {
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath
        }
    }

    override fun getLayoutId() = Layout.share_activity


    override fun getNavigationOffset(): Int? {
        // Returns 2 only when the presenter reports the launch came from that document source,
        // otherwise null.
        return if (presenter.isFromOplusDocument()) {
            2
        } else {
            null
        }
    }

    override fun initViews() {
        FileManagerLog.debugWithTag("ShareActivity", "initData")
    }

    override fun initData() {
        // 注册全局布局监听器
        setupGlobalLayoutListener()
    }

    override fun initViewModel() {
        FileManagerLog.debugWithTag("ShareActivity", "startObserve")
    }

    override fun isLoading(): Boolean {
        // The loading state simply mirrors whether the presenter's path selector is showing.
        return presenter.isPathSelectorShowing()
    }


    //==================接口实现=====================
    override fun onPathNavigated(path: String?) {
        presenter.showPathDialog(path)
    }

    override fun onItemCountChanged(count: Int) {
        presenter.openFragment(count, DOWNLOAD_PATH)
    }

    override fun onItemsInserted(type: Int, list: MutableList<Any?>?) {
        // Only the first list element is forwarded, and only if it is a String. A null list, an
        // empty list or a non-String first element passes null.
        presenter.onSelect(type, list?.getOrNull(0) as? String)
        if (type == 75) {
            needFinishIfReCreate = true
        }
    }

    override fun onDataRefresh() {
        presenter.showSaveFileDialogIfNeed()
    }

    override fun onFilesLoaded(fileList: ArrayList<Any?>) {
        FileManagerLog.debugWithTag("ShareActivity", "showEditLabelFragmentDialog")
    }

    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        super.onUIConfigChanged(configList)
        presenter.attachController()
    }

    override fun onRefreshed() {
        FileManagerLog.debugWithTag("ShareActivity", "onUpdatedLabel")
    }

    override fun refreshCurrentPage(deleteType: String?, pageName: String?) {
        FileManagerLog.debugWithTag("ShareActivity", "refreshCurrentPage")
    }

    /**
     * 获取选择目录弹窗的父布局,并在其中添加一个铺满的可点击view
     */
    override fun getPanelView(): ViewGroup? {
        // If no fragment has this tag, or its view is not a ViewGroup, no mask is added. The
        // method then returns null but still sets overlayAdded.
        val fragment = supportFragmentManager.findFragmentByTag("SELECT_DIALOG_FRAGMENT_TAG")
        val view = (fragment as? SelectPathDialogFragment)?.view

        // A full-size clickable and focusable view placed on top of the dialog content to absorb
        // touches.
        val maskView = View(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            isClickable = true
            isFocusable = true
        }
        (view as? ViewGroup)?.addView(maskView)
        // This is set whether or not the mask was attached, and only onDestroy clears it.
        // isPanelOpen therefore stays true after the first call.
        overlayAdded = true
        return view as? ViewGroup
    }

    override fun isPanelOpen(): Boolean {
        return overlayAdded
    }

    //==================生命周期=====================
    override fun onCreate(savedInstanceState: Bundle?) {
        // finish() does not return early, so presenter restore, theming and super.onCreate still
        // run for an instance that is finishing.
        if (savedInstanceState?.getBoolean("needFinishIfReCreate") == true) {
            finish()
        }
        presenter.restoreState(savedInstanceState)
        presenter.applyThemeStyle()
        // On API 30 and above, translucency is requested before super.onCreate.
        if (AndroidVersion.isSdkAtLeast30()) {
            setTranslucent(true)
        }
        super.onCreate(savedInstanceState)
    }

    override fun onPermissionSuccess(isPre: Boolean?) {
        super.onPermissionSuccess(isPre)
        // 当授权存储成功时,重新打开弹窗
        presenter.showSaveFileDialogIfNeed()
    }

    override fun onDestroy() {
        FileManagerLog.debugWithTag("ShareActivity", "onDestroy")
        presenter.onDestroy()
        overlayAdded = false
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        FileManagerLog.debugWithTag("ShareActivity", "onKeyDown keyCode = $keyCode")
        return super.onKeyDown(keyCode, event)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The flag is written before super and before the presenter adds its own state to the same
        // bundle.
        outState.putBoolean("needFinishIfReCreate", needFinishIfReCreate)
        super.onSaveInstanceState(outState)
        presenter.saveState(outState)
    }

    override fun finish() {
        super.finish()
        // Zero for both animations removes the transition each time the activity finishes.
        overridePendingTransition(0, 0)
    }

    override fun isStatisticsEnabled(): Boolean {
        return false
    }

    private fun setupGlobalLayoutListener() {
        // 未同意隐私政策时不需要这个监听器
        if (!PrivacyPolicyController.isPrivacyAgreed()) return

        val decorView = window.decorView
        // The listener removes itself on the first layout pass, so openFragmentByAction runs once,
        // after the decor view has been laid out.
        decorView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // 只执行一次，移除监听器
                decorView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // 执行打开fragment的方法
                presenter.openFragmentByAction()
            }
        })
    }
}
