/*
 * Connects a preview screen's bottom operations bar to a file-operation controller.
 * bindOperationsBar registers the object as a lifecycle observer, computes the bar's hidden "more"
 * menu items on a background coroutine, and wires click listeners. Clicks are routed through
 * private action methods to normalController. Page selections are written into a caller-supplied
 * map keyed by page number. Any "more" menu click clears that whole map before dispatching.
 */
package com.oplus.filemanager.preview.core

import android.content.res.Configuration
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloudconfig.CloudConfigApi
import com.velvatra.common.controller.MoreItemController
import com.velvatra.common.utils.FeatureFlags
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.StorageUtils
import com.oplus.filemanager.preview.widget.PreviewOperationsBar
import app.filelist2.FileActionCallback
import app.filelist.FileItem2
import app.thumbnail2.fileCacheKey
import app.filemanager.ops.FileOperations
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import preview.R

/**
 * The default normalController comes from the injected FileOperations factory, so construction
 * throws UnsupportedOperationException when no factory is injected or it returns null.
 * selectPathsCache belongs to the caller and is written and cleared here.
 */
open class PreviewOperationsController(
    private val fragment: Fragment,
    val previewModel: PreviewViewModel,
    private val selectPathsCache: MutableMap<Int, List<String?>?>,
    val normalController: FileActionCallback = Injector.injectFactory<FileOperations>()
        ?.createNormalFileOperate(fragment.lifecycle, -1001, previewModel, null)
        ?: throw UnsupportedOperationException("Require FileOperate module!"),
) : DefaultLifecycleObserver {
    /**
     * Stays null until bindOperationsBar runs, so onResume and actionSend do nothing with it, or
     * pass a null rect, before binding.
     */
    var operationsBar: PreviewOperationsBar? = null

    /**
     * Returns without caching when the fragment has no activity. Non-String and null entries are
     * dropped, so listOf("a", null, 3) stores ["a"], while a null list stores null for that page.
     * The same filtered list is passed on to the controller.
     */
    fun cacheSelectPaths(pageNum: Int, selectedItems: List<*>?) {
        val context = fragment.activity ?: return
        val paths = selectedItems?.filterIsInstance<String>()
        selectPathsCache[pageNum] = paths
        normalController.onSelectionChanged(context, pageNum, paths)
    }

    /**
     * Each availability check needs both its config flag and a MoreItemController check on the
     * selection to be true, so one false value hides the item.
     */
    class MoreMenuState(val selectList: MutableList<FileItem2>, cloudDiskSupported: Boolean) {
        private val config: MoreItemController.SupportConfig

        init {
            // Encryption and shortcut are turned off when the restriction applies to the selection
            val restricted = FeatureFlags.isReady() && StorageUtils.hasDynamicBeans(selectList)
            config = MoreItemController.SupportConfig(false, cloudDiskSupported, !restricted, !restricted)
        }

        fun isCloudDiskAvailable() = config.isSupportCloudDisk && MoreItemController.isCloudAvailable(selectList)

        fun isEncryptionAvailable() = config.isSupportEncryption && MoreItemController.isEncryptionAvailable(selectList)

        fun isShortcutAvailable() = config.isSupportShortCut && MoreItemController.isSingleNonSpecialFile(selectList)
    }

    /**
     * Runs on Dispatchers.IO inside the fragment's lifecycleScope, so it is cancelled if the
     * fragment is destroyed. Every item whose check fails is added to the hidden set. Example: if
     * cloud is unsupported, the set holds the cloud item id. Only the widget update switches back
     * to Main.
     */
    private fun prepareMoreMenu(widget: PreviewOperationsBar, pageNum: Int) {
        fragment.lifecycleScope.launch(Dispatchers.IO) {
            // A missing CloudConfigApi counts as unsupported, so the cloud item is hidden.
            val cloudDiskSupported = Injector.injectFactory<CloudConfigApi>()?.isCloudSupported() ?: false
            // The selection is read once here, so the menu reflects the files selected when
            // binding ran.
            val menuState = MoreMenuState(previewModel.getSelectedFiles(), cloudDiskSupported)
            val hiddenMenuItems = mutableSetOf<Int>()

            if (menuState.isCloudDiskAvailable()) {
                FileManagerLog.debugWithTag(TAG, "prepareMoreMenu: cloud disk item is available")
            } else {
                hiddenMenuItems.add(R.id.preview_operation_cloud_belrafen)
            }

            if (menuState.isEncryptionAvailable()) {
                FileManagerLog.debugWithTag(TAG, "prepareMoreMenu: encryption item is available")
            } else {
                hiddenMenuItems.add(R.id.preview_operation_encryption)
            }

            if (menuState.isShortcutAvailable()) {
                FileManagerLog.debugWithTag(TAG, "prepareMoreMenu: short cut item is available")
            } else {
                hiddenMenuItems.add(R.id.preview_operation_shortcut)
            }

            withContext(Dispatchers.Main) {
                widget.updateMoreMenu(pageNum, hiddenMenuItems)
            }
        }
    }

    fun addInterceptor(interceptor: FileActionCallback) {
        normalController.addInterceptor(interceptor)
    }

    /**
     * Whether this replaces an earlier listener depends on the controller's setOperationListener.
     */
    fun addListener(listener: FileActionCallback.FileOperationListener) {
        normalController.setOperationListener(listener)
    }

    private fun actionCloudDisk() {
        // Like each action below, it returns silently if the fragment is detached and logs the
        // current file's cache key, which may be null.
        val context = fragment.activity ?: return
        FileManagerLog.debugWithTag(TAG, "actionCloudDisk: ${previewModel.getCurrentFile()?.fileCacheKey()}")
        normalController.onBackKeyPressed(context)
    }

    private fun actionCopy() {
        val context = fragment.activity ?: return
        FileManagerLog.debugWithTag(TAG, "actionCopy: ${previewModel.getCurrentFile()?.fileCacheKey()}")
        normalController.canRename(context)
    }

    private fun actionDelete() {
        val context = fragment.activity ?: return
        FileManagerLog.debugWithTag(TAG, "actionDelete: ${previewModel.getCurrentFile()?.fileCacheKey()}")
        normalController.canCreate(context)
    }

    private fun actionDetail() {
        val context = fragment.activity ?: return
        FileManagerLog.debugWithTag(TAG, "actionDetail: ${previewModel.getCurrentFile()?.fileCacheKey()}")
        normalController.canDelete(context)
    }

    private fun actionEncryption() {
        val context = fragment.activity ?: return
        FileManagerLog.debugWithTag(TAG, "actionEncryption: ${previewModel.getCurrentFile()?.fileCacheKey()}")
        normalController.canCut(context)
    }

    private fun actionLabel() {
        val context = fragment.activity ?: return
        FileManagerLog.debugWithTag(TAG, "actionLabel: ${previewModel.getCurrentFile()?.fileCacheKey()}")
        normalController.canSelectAll(context)
    }

    private fun actionMove() {
        val context = fragment.activity ?: return
        FileManagerLog.debugWithTag(TAG, "actionMove: ${previewModel.getCurrentFile()?.fileCacheKey()}")
        normalController.canMove(context)
    }

    /**
     * Unlike the other actions, it does nothing when no current file exists, and it goes through
     * openFile so subclasses can change the behaviour.
     */
    private fun actionOpen() {
        val context = fragment.activity ?: return
        previewModel.getCurrentFile()?.let {
            FileManagerLog.debugWithTag(TAG, "actionOpen: ${it.fileCacheKey()}")
            openFile(context, it)
        }
    }

    /**
     * Overridable hook. By default it forwards the file to the controller's onFileClick with a
     * null third argument.
     */
    open fun openFile(context: FragmentActivity, fileBean: FileItem2) {
        normalController.onFileClick(context, fileBean, null)
    }

    private fun actionRename() {
        val context = fragment.activity ?: return
        FileManagerLog.debugWithTag(TAG, "actionRename: ${previewModel.getCurrentFile()?.fileCacheKey()}")
        normalController.canCopy(context)
    }

    private fun actionSend() {
        val context = fragment.activity ?: return
        FileManagerLog.debugWithTag(TAG, "actionSend: ${previewModel.getCurrentFile()?.fileCacheKey()}")
        // The send button's on-screen rect is passed along, or null if no bar has been bound.
        normalController.onDrawerRectChanged(context, operationsBar?.getSendButtonRect())
    }

    /**
     * Called because bindOperationsBar adds this object as an observer. It refreshes the bar state
     * on each resume.
     */
    override fun onResume(owner: LifecycleOwner) {
        operationsBar?.updateState()
    }

    private fun actionShortcut() {
        val context = fragment.activity ?: return
        FileManagerLog.debugWithTag(TAG, "actionShortcut: ${previewModel.getCurrentFile()?.fileCacheKey()}")
        normalController.onActivityStop(context)
    }

    /**
     * Steps run in order: register for lifecycle events, set the initial selection, start the
     * asynchronous menu preparation, attach listeners, then store the bar. Open, label and send
     * are wired directly, while "more" items go through dispatchOperation.
     */
    fun bindOperationsBar(bottomOperationsBar: PreviewOperationsBar, defaultSelectedId: Int, pageIndex: Int) {
        fragment.lifecycle.addObserver(this)
        bottomOperationsBar.initOperations(defaultSelectedId)
        prepareMoreMenu(bottomOperationsBar, pageIndex)
        bottomOperationsBar.setOnOpenClickListener { actionOpen() }
        bottomOperationsBar.setOnLabelClickListener { actionLabel() }
        bottomOperationsBar.setOnSendClickListener { actionSend() }
        bottomOperationsBar.setOnMoreItemClickListener { menu -> dispatchOperation(menu.itemId) }
        operationsBar = bottomOperationsBar
    }

    private fun dispatchOperation(menuItemId: Int) {
        // The cache for every page is cleared on each "more" menu click, including ids no branch
        // matches. Open, label and send clicks leave the cache unchanged.
        selectPathsCache.clear()
        when (menuItemId) {
            R.id.preview_operation_move -> actionMove()
            R.id.preview_operation_delete -> actionDelete()
            R.id.preview_operation_copy -> actionCopy()
            R.id.preview_operation_rename -> actionRename()
            R.id.preview_operation_detail -> actionDetail()
            R.id.preview_operation_cloud_belrafen -> actionCloudDisk()
            R.id.preview_operation_encryption -> actionEncryption()
            R.id.preview_operation_shortcut -> actionShortcut()
        }
    }

    /**
     * Not driven by the lifecycle observer, so the host must call it when the configuration
     * changes.
     */
    fun onConfigurationChanged(newConfig: Configuration?) {
        normalController.onConfigurationChanged(newConfig)
    }

    companion object {
        private const val TAG = "PreviewOperationsController"
    }
}
