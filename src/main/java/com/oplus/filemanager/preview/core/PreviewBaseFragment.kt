/*
 * Base class for preview fragments that serve a file-browser host through FileBrowserCallback. The
 * host passes a file to shouldShowDialog, and the fragment loads it into a PreviewViewModel. If
 * the view is not created yet, the file waits in pendingFile until onViewCreated creates that
 * ViewModel. onViewCreated then sets up the optional operations bar through a
 * PreviewOperationsController, the file path item and the subclass views via bindViews, and
 * onDestroyView drops these view-bound references again. Listeners the host hands in are stored in
 * fields so that a controller built later still receives them. Screen-size config changes flow to
 * the controller, then onConfigListChanged, then the registered PreviewDataSink observers, in that
 * order.
 */
package com.oplus.filemanager.preview.core

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.annotation.IdRes
import androidx.annotation.MenuRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.velvatra.common.MyApplication
import com.velvatra.common.helper.uiconfig.UIConfigMonitor
import app.screen.fold.ConfigEvent
import com.velvatra.common.utils.FileManagerLog
import com.oplus.filemanager.preview.widget.PreviewFilePathItem
import com.oplus.filemanager.preview.widget.PreviewOperationsBar
import app.filelist.FileItem2
import app.filelist2.FileActionCallback
import app.fileop.FileBrowserCallback
import preview.factory.R

abstract class PreviewBaseFragment(layoutId: Int) : Fragment(layoutId), FileBrowserCallback {

    /**
     * Holds a file that shouldShowDialog accepted before the ViewModel existed. Only the latest
     * one is kept, and onViewCreated loads it and clears it.
     */
    private var pendingFile: FileItem2? = null

    /**
     * Null before onViewCreated and after onDestroyView. It is only assigned through setViewModel,
     * which also updates lastViewModel.
     */
    protected var viewModel: PreviewViewModel? = null
        private set
    private var operationsController: PreviewOperationsController? = null
    protected var operationsBar: PreviewOperationsBar? = null
        private set
    private var filePathItem: PreviewFilePathItem? = null
    private var filePathListener: FileBrowserCallback.ItemClickListener? = null
    private var operationListener: FileActionCallback.FileOperationListener? = null
    /**
     * operationListener and interceptor are kept here so initOperationsBar can attach them to a
     * controller created after the host called setViewCallback or setListener.
     */
    private var interceptor: FileActionCallback? = null

    /** 日志标签，同时用作 ViewModel 的 key **/
    abstract val logTag: String

    /** 业务模块 UI 的操作栏 id **/
    @get:IdRes
    protected abstract val operationsBarId: Int // 值为 -1 表示无操作栏

    /** 传给 PreviewOperationsController 的路径表 **/
    protected val pathsByKey = mutableMapOf<Int, List<String?>?>()

    /** 操作栏 Open 菜单的默认名称 **/
    @StringRes
    protected open val openMenuResId = com.velvatra.common.R.string.open

    /** 操作栏 More 菜单资源 **/
    @MenuRes
    protected open val moreMenuResId = R.menu.menu_preview_file_more_common

    /**
     * Reads lastViewModel instead of viewModel, so selected files are still reported after
     * onDestroyView has cleared viewModel. It returns an empty list if no ViewModel was ever set.
     */
    override fun getSelectedFiles(): List<FileItem2> =
        lastViewModel?.getSelectedFiles().orEmpty()
    private var lastViewModel: PreviewViewModel? = null // 最近一次非空的 ViewModel

    /**
     * ViewModel 对应的类型，用于创建 ViewModelProvider。
     */
    protected abstract fun getViewModelClass(): Class<out PreviewViewModel>

    /** 路径表中 key 为 12 的首个路径 **/
    override fun getCurrentPath(): String =
        pathsByKey[12]?.firstOrNull() ?: ""

    /**
     * Uses the first entry stored under key 13. It falls back to an empty string when the key is
     * absent, maps to null, holds an empty list or has a null first entry.
     */
    override fun getTitle(): String =
        pathsByKey[13]?.firstOrNull() ?: ""

    /**
     * 各子类实现的 canPreview 工具方法
     **/
    abstract fun canPreview(context: Context, fileBean: FileItem2): Boolean

    /**
     * 业务可选覆写：响应 UIConfig 变化的业务内嵌回调。
     *
     * 由基类 [onUIConfigChanged] 在分发订阅者前调用；默认不做处理。
     */
    protected open fun onConfigListChanged(configList: Collection<*>) {}

    override fun getContext2(): Context {
        // Falls back to the application context while the fragment is not attached to an activity.
        return activity ?: MyApplication.appContext
    }

    override fun onItemsChanged(
        source: Int,
        selection: List<*>?
    ) {
        // Does nothing until initOperationsBar has built the controller, and again after
        // onDestroyView has dropped it.
        operationsController?.cacheSelectPaths(source, selection)
    }

    /** FileBrowserCallback */
    final override fun setViewCallback(listener: FileActionCallback.FileOperationListener) {
        operationListener = listener
        // The listener is stored first so a controller built later still gets it. This call only
        // covers a controller that already exists.
        operationsController?.addListener(listener)
    }

    /** FileBrowserCallback */
    final override fun setListener(interceptor: FileActionCallback) {
        this.interceptor = interceptor
        operationsController?.addInterceptor(interceptor)
    }

    /** FileBrowserCallback */
    final override fun shouldShowDialog(
        context: Context,
        fileBean: FileItem2
    ): Boolean {
        // 不支持预览时直接返回
        if (!canPreview(context, fileBean)) return false

        // 解决子类持有的 ViewModel 暂未创建的问题
        val viewModel = viewModel
        // Without a ViewModel the file is deferred to onViewCreated, and a second call before then
        // replaces the first file. In both branches the method returns true once canPreview
        // accepted the file.
        if (viewModel == null) {
            pendingFile = fileBean
        } else {
            loadFileIntoViewModel(viewModel, fileBean)
            pendingFile = null
        }
        return true
    }

    override fun pressBack(): Boolean = false

    /** FileBrowserCallback: the host lets go of the preview (PreviewCombineFragment.releasePreview). */
    override fun onRefresh() {}

    /**
     * 把文件加载进 ViewModel。默认 `openFile`；个别业务需多步加载时覆写。
     */
    protected open fun loadFileIntoViewModel(viewModel: PreviewViewModel, fileBean: FileItem2) {
        viewModel.openFile(fileBean)
    }

    /** 基类：注册数据源观察者，用于接收 [onUIConfigChanged] 的配置变更推送。 */
    fun addObserver(observer: PreviewDataSink) {
        // observers is a LinkedHashSet, so adding the same sink twice has no effect and dispatch
        // follows registration order.
        observers.add(observer)
    }

    /** 基类：移除数据源观察者。 */
    fun removeObserver(observer: PreviewDataSink) {
        observers.remove(observer)
    }

    // === UI Control ===

    fun setFilePathListener(listener: FileBrowserCallback.ItemClickListener?) {
        filePathListener = listener
        // Re-applies the current file's path so the path item picks up the new listener at once.
        // Nothing happens when no file is open or no path item has been found yet.
        applyFilePathIntoItem(viewModel?.getCurrentFile())
    }

    private fun applyFilePathIntoItem(fileItem: FileItem2?) {
        val filePath = fileItem?.path
        if (filePath != null) {
            filePathItem?.setFilePath(filePath, filePathListener)
        }
    }

    // === Lifecycle Callback ===

    override fun onStart() {
        super.onStart()
        // A default listener is installed only when a path item exists and no listener has been
        // set, so a listener supplied from outside is kept.
        if (filePathItem != null && filePathListener == null) {
            FileManagerLog.debugWithTag(logTag, "onStart: create default click file path listener")
            val activity = activity
            if (activity != null) {
                setFilePathListener(PreviewOnClickFilePathImpl(activity))
            }
            if (activity == null) {
                FileManagerLog.errorWithTag(logTag, "onStart: ERROR! Activity is null")
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the listener here means the next onStart installs a default one again if a path
        // item is present.
        setFilePathListener(null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The ViewModel is scoped to this fragment and looked up under logTag, so the same
        // instance comes back when the view is recreated.
        val viewModel = ViewModelProvider(this).get(logTag, getViewModelClass())
        // 解决子类持有的 ViewModel 暂未创建的问题
        pendingFile?.let {
            // The deferred file is loaded before setViewModel and before the views are bound.
            loadFileIntoViewModel(viewModel, it)
            pendingFile = null
        }

        setViewModel(viewModel)
        operationsBar = initOperationsBar(view, viewModel)
        filePathItem = findFilePathItem(view)
        // Keeps the path item in step with every file change for as long as the view lifecycle
        // lasts.
        viewModel.observeWhenReady(viewLifecycleOwner, ::applyFilePathIntoItem)
        bindViews(view, viewModel)
    }

    /**
     * 绑定业务视图。
     * 基类负责 ViewModel 创建与 Operations/FilePath 的状态绑定。
     */
    protected abstract fun bindViews(view: View, viewModel: PreviewViewModel)

    override fun onDestroyView() {
        super.onDestroyView()
        operationsBar?.release()
        operationsBar = null
        operationsController = null
        filePathItem = null
        // Only viewModel is cleared; lastViewModel keeps the instance for getSelectedFiles.
        // Clearing observers stops sinks of the old view from receiving further config pushes.
        setViewModel(null)
        observers.clear()
    }

    protected fun setViewModel(viewModel: PreviewViewModel?) {
        this.viewModel = viewModel
        if (viewModel != null) {
            lastViewModel = viewModel // 缓存 SelectionViewModel
        }
    }

    // === Internal ===

    private fun initOperationsBar(
        view: View,
        viewModel: PreviewViewModel,
    ): PreviewOperationsBar? {
        // 不需要操作栏时跳过初始化
        if (operationsBarId == -1) return null

        // The bar must exist in the inflated layout under operationsBarId, because it is passed on
        // to bindOperationsBar.
        val operationsBar = view.findViewById<PreviewOperationsBar>(operationsBarId)
        val controller = createOperationsController(viewModel)

        // Listeners the host supplied before the view existed are attached here.
        operationListener?.let { controller.addListener(it) }
        interceptor?.let { controller.addInterceptor(it) }

        controller.bindOperationsBar(operationsBar, openMenuResId, moreMenuResId)
        operationsController = controller
        return operationsBar
    }

    /** 子类返回页面中的路径展示控件。 */
    protected abstract fun findFilePathItem(view: View): PreviewFilePathItem?

    /** 创建操作栏控制器，子类可按需覆写。 */
    open fun createOperationsController(viewModel: PreviewViewModel): PreviewOperationsController {
        // The controller receives this same map object, not a copy, so later changes to pathsByKey
        // are visible to it.
        return PreviewOperationsController(this, viewModel, pathsByKey)
    }

    // === 统一配置变更与数据分发 ===

    /** 注册到基类的数据源观察者列表（用于配置变更时的推送）。 */
    private val observers = LinkedHashSet<PreviewDataSink>()

    /**
     * 唯一的配置变更回调入口：由基类处理操作栏配置；业务内嵌逻辑经
     * [onConfigListChanged]；最后推给已注册 observers。
     */
    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        // Returns early unless the screen size changed, so other config events reach neither the
        // controller nor onConfigListChanged nor the observers.
        if (!UIConfigMonitor.isScreenSizeChanged(configList)) return

        // 操作栏随配置变化更新（由基类处理）
        operationsController?.onConfigurationChanged(context?.resources?.configuration)

        // 业务内嵌处理（各业务自行按需覆写）
        onConfigListChanged(configList)

        // 向已注册的数据源观察者分发
        observers.forEach { it.setItems(configList) }
    }
}
