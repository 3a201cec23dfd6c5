/*
 * Routes file-list actions from menus, popups and path pickers into concrete file actions and
 * reports how they end. Most entry points first return early if the activity is finishing or the
 * view model was cleared, then let an optional interceptor take over. After that they read the
 * view model's current selection and start an action, keeping its handle in currentAction or
 * deleteAction so that isShowDialog, configuration changes and destroy can reach it. Actions that
 * need a destination call showSelectPathDialog with a request code, and onSelectionChanged later
 * dispatches the chosen path by that code. Results flow back through observer classes to the
 * listener set by setOperationListener.
 */
package com.velvatra.fileoperate

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Rect
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import app.callback.FileListCallback
import com.velvatra.common.MyApplication
import com.velvatra.common.R
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.controller.BaseLifeController
import com.velvatra.common.controller.FileEncryptController
import com.velvatra.common.controller.MoreItemController
import com.velvatra.common.helper.uiconfig.UIConfigMonitor
import com.velvatra.common.utils.AndroidDataHelper
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.ResourceUtils
import com.velvatra.common.utils.ShortcutUtils
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.StorageUtils
import com.velvatra.common.utils.ToastUtils
import com.velvatra.fileoperate.clouddriver.FileActionCloudDriver
import com.velvatra.fileoperate.compress.CompressConfirmDialog
import com.velvatra.fileoperate.compress.CompressConfirmType
import com.velvatra.fileoperate.compress.FileActionCompress
import com.velvatra.fileoperate.copy.FileActionCopy
import com.velvatra.fileoperate.createdir.FileActionCreateDir
import com.velvatra.fileoperate.cut.FileActionCut
import com.velvatra.fileoperate.decompress.FileActionDecompress
import com.velvatra.fileoperate.detail.FileDetailAction
import com.velvatra.fileoperate.detail.FileDetailObserver
import com.velvatra.fileoperate.encrypt.FileActionEncrypt
import com.velvatra.fileoperate.encrypt.FileEncryptObserver
import com.velvatra.fileoperate.open.FileActionOpen
import com.velvatra.fileoperate.rename.FileActionRename
import com.velvatra.fileoperate.share.FileActionShare
import com.oplus.encrypt.EncryptActivity
import com.oplus.filemanager.interfaze.selronor.ISelroNor
import shortcut.ShortcutFolderApi
import dialog.ProgressDialogCompat
import app.fileaction.ActionNotifier as BaseFileAction
import fileaction.FileActionProvider as IFileActionDelete
import app.filelist.FileItem2
import app.filelist.SelectionViewModel
import app.helper.DisplayUtils
import app.helper.VolumeEnvironment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import app.filelist2.ActionCallback
import app.filelist2.ActionHandle
import app.filelist2.FileActionCallback
import app.fileinfo.DestPathHolder as PathInfo
import app.encrypt.EncryptChecker
import java.io.File
import androidx.lifecycle.LifecycleOwner
import com.velvatra.common.dragselection.DefaultDropListener
import com.velvatra.common.utils.FeatureFlags
import com.velvatra.fileoperate.clouddriver.CloudDriverBase
import com.velvatra.fileoperate.save.FileActionSave
import com.velvatra.fileoperate.share.FileShareObserver
import app.fileinfo.DestPathHolder
import feature.FeatureSupport
import kotlinx.coroutines.runBlocking

/**
 * The constructor checks sourceType against 1002, 1006, 1007, 2054 and -1001 to pick statistics,
 * save-path and cleanup branches. openMode is handed to the open-with action as its sort type.
 */
open class NormalFileOperateController constructor(
    lifecycle: Lifecycle,
    val sourceType: Int,
    viewModel: SelectionViewModel,
    internal val openMode: Int? = null
) : BaseLifeController, FileActionCallback {
    /**
     * Holds static helpers. They reach private controller state through the small accessor
     * functions here, do their background work in suspend functions, and switch to Main for any
     * UI.
     */
    companion object {
        /** The selection model [controller] acts on; null once it is destroyed. */
        fun getViewModel(controller: NormalFileOperateController): SelectionViewModel? = controller.mViewModel

        /**
         * 剪切动作完成结果回调处理
         * @param activity
         * @param destPath destPath is not null when result is true
         * @param sourceFiles
         * @param result
         */
        fun doOnCutActionDone(
            activity: ComponentActivity, destPath: String, sourceFiles: List<FileItem2>, result: Boolean
        ) {
            FileManagerLog.i("FileOperateController", "doOnCutActionDone result = $result")
            // Nothing happens on failure. On success the selection is cleared, open-time records
            // move from each old path to its new one, and a "cut" operation is reported with the
            // count, time and destination.
            if (result) {
                if (activity is BaseVMActivity) {
                    activity.deselectAllData()
                }
                // Both lists follow the order of sourceFiles, so entry i of oldPathList pairs with
                // entry i of newPathList. For example, /a/x.txt cut to /b becomes /b/x.txt.
                val oldPathList = ArrayList<String?>(sourceFiles.size)
                for (selectItem in sourceFiles) {
                    oldPathList.add(selectItem.path)
                }
                val newPathList = ArrayList<String>(sourceFiles.size)
                for (selectItem in sourceFiles) {
                    val newPath = "$destPath/${selectItem.displayName}"
                    newPathList.add(newPath)
                }
                // If no ISelroNor is injected the open-time update is skipped, but the statistics
                // are still reported.
                val iSelroNor = Injector.injectFactory<ISelroNor>()
                iSelroNor?.recordOpenTimes(oldPathList, newPathList)
                val seleteSize = sourceFiles.size.toString()
                val operationType = "cut"
                val currentTimeMillis = System.currentTimeMillis()
                val format = CommonUtils.getDateAndTimeFormat(activity, currentTimeMillis)
                val optionInfo = OptimizeStatisticsUtil.OperationInfo(seleteSize, operationType, format, destPath, sourceFiles)
                OptimizeStatisticsUtil.reportOperation(optionInfo)
            }
        }

        /**
         * These private accessors let the companion's suspend helpers read the controller's
         * members.
         */
        private fun getSourceType(controller: NormalFileOperateController): Int = controller.sourceType

        private fun getMoreItemController(controller: NormalFileOperateController): MoreItemController =
            controller.moreItemController

        /** Drops the progress dialog that may have shown while the popup's items were worked out. */
        private fun dismissSafely(controller: NormalFileOperateController) = controller.dismissProgressDialog()

        /**
         * 展示更多item弹窗
         */
        suspend fun showMoreItemPopupWindow(
            controller: NormalFileOperateController,
            activity: ComponentActivity,
            paths: List<FileItem2>
        ) {
            StatisticsUtils.statisticsCommonEvent(activity, "more_item")
            // inCategory is true only when the controller asked for a progress dialog, the feature
            // flags are ready and the selection holds dynamic beans.
            val inCategory = runBlocking {
                controller.isProgressDialogNeeded() &&
                    FeatureFlags.isReady() && StorageUtils.hasDynamicBeans(paths)
            }
            val sourceIsMedia = getSourceType(controller) == 2054
            // hideMoreItemPublic is true unless the source type is 2054 or inCategory holds. For
            // example, sourceType 1002 with inCategory false gives true.
            val hideMoreItemPublic = !sourceIsMedia && !inCategory
            // The SupportConfig arguments in order are: always true; whether an injected
            // FeatureSupport reports support (false when none is injected); hideMoreItemPublic;
            // and the inverse of inCategory.
            val supportConfig = MoreItemController.SupportConfig(
                true,
                Injector.injectFactory<FeatureSupport>()?.isSupported() == true,
                hideMoreItemPublic,
                !inCategory
            )
            // Showing the popup and dismissing the progress dialog both touch views, so both run
            // on the main thread, and the dialog goes away only after the popup is shown.
            withContext(Dispatchers.Main) {
                getMoreItemController(controller).showWithFileOperator(activity, paths, supportConfig, controller)
                dismissSafely(controller)
            }
        }

        /**
         * 保存拖入的文件
         */
        suspend fun collectDroppedFiles(
            activity: Activity,
            controller: NormalFileOperateController,
            destPath: String
        ) {
            // Dropped URIs, plain text and HTML are gathered into one list of paths. Text and HTML
            // are first written to new .txt and .html files, named by their index within their own
            // list.
            val data: ArrayList<String> = ArrayList<String>()
            val uriList = DefaultDropListener.getUriList()
            if (uriList != null && uriList.size > 0) {
                uriList.forEach { uri ->
                    data.add(
                        FileOperateUtil.getPathFromUri(
                            activity, uri
                        )
                    )
                }
            }
            val textList = DefaultDropListener.getTextList()
            if (textList != null && textList.size > 0) {
                textList.forEachIndexed { index, text ->
                    data.add(
                        FileOperateUtil.saveTextToFile(
                            text, activity, FileOperateUtil.buildFileName(
                                index, ".txt"
                            )
                        )
                    )
                }
            }
            val htmlList = DefaultDropListener.getHtmlList()
            if (htmlList != null && htmlList.size > 0) {
                htmlList.forEachIndexed { index, html ->
                    data.add(
                        FileOperateUtil.saveTextToFile(
                            html, activity, FileOperateUtil.buildFileName(
                                index, ".html"
                            )
                        )
                    )
                }
            }
            // If nothing was dropped, no save starts. Otherwise the save is built and executed on
            // the main thread and registered as the current action, so isShowDialog sees its
            // dialogs.
            if (data.size > 0) {
                withContext(Dispatchers.Main) {
                    val saveFiles = FileActionSave(
                        activity as LifecycleOwner, data.map { DestPathHolder(it) }, DestPathHolder(destPath)
                    )
                    controller.setCurrentAction(saveFiles.execute(CopyActionObserver(activity)))
                }
            }
        }
    }

    // ================== init ==================

    init {
        // Registers this controller as an observer of the lifecycle passed in.
        lifecycle.addObserver(this)
    }
    /**
     * This is nullable so onDestroy can release it. isActivityRecycled treats null as recycled,
     * which stops every guarded entry point.
     */
    private var mViewModel: SelectionViewModel? = viewModel

    /**
     * Built on first use. isShowDialog without an interceptor reads it unconditionally, which also
     * triggers its creation.
     */
    private val moreItemController: MoreItemController by lazy {
        MoreItemController(lifecycle)
    }

    /**
     * 拷贝动作完成结果回调处理
     * @param activity
     * @param destPath
     * @param sourceFiles
     * @param result
     */
    fun doOnCopyActionDone(
        activity: ComponentActivity, destPath: String, sourceFiles: List<FileItem2>, result: Boolean
    ) {
        FileManagerLog.i("FileOperateController", "doOnCopyActionDone result = $result")
        // Handled like a cut, but only on success. Old paths come from originalPath, and
        // onFileCopied receives the new list first and the old list second.
        if (result) {
            if (activity is BaseVMActivity) {
                activity.deselectAllData()
            }
            val newPathList = ArrayList<String>(sourceFiles.size)
            for (selectItem in sourceFiles) {
                val newPath = "$destPath/${selectItem.displayName}"
                newPathList.add(newPath)
            }
            val oldPathList = ArrayList<String?>(sourceFiles.size)
            for (selectItem in sourceFiles) {
                oldPathList.add(selectItem.originalPath)
            }
            val iSelroNor = Injector.injectFactory<ISelroNor>()
            iSelroNor?.onFileCopied(newPathList, oldPathList)
            val seleteSize = sourceFiles.size.toString()
            val operationType = "copy"
            val currentTimeMillis = System.currentTimeMillis()
            val format = CommonUtils.getDateAndTimeFormat(activity, currentTimeMillis)
            val optionInfo = OptimizeStatisticsUtil.OperationInfo(seleteSize, operationType, format, destPath, sourceFiles)
            OptimizeStatisticsUtil.reportOperation(optionInfo)
        }
    }

    private fun isActivityRecycled(activity: Activity): Boolean {
        // This is true once onDestroy has cleared the view model or once the activity is finishing
        // or destroyed. Callers then return true, which marks the event as handled without
        // starting anything.
        val result = mViewModel == null || activity.isFinishing || activity.isDestroyed
        if ( result ) {
            FileManagerLog.w("FileOperateController", "isRecycled: mViewModel=$mViewModel")
        }
        return result
    }

    // 压缩:选择保存目录
    private fun onEncyptSheetClick(activity: ComponentActivity) {
        if (activity is FileListCallback) {
            // Request code 5 comes back through onSelectionChanged and fills in the compress
            // sheet's save path.
            activity.showSelectPathDialog(5)
        }
    }

    // 解压:选择保存目录
    private fun onDecompressSheetClick(activity: ComponentActivity) {
        if (activity is FileListCallback) {
            // Request code 10 comes back through onSelectionChanged and fills in the decompress
            // sheet's save path.
            activity.showSelectPathDialog(10)
        }
    }

    // ============ FileActionCallback ============

    // ========== dialog impl ================
    private var interceptor: FileActionCallback? = null
    /**
     * Each sheet is kept so that a new one can dismiss the old one, onSelectionChanged can set its
     * save path, and onDestroy can dismiss it.
     */
    private var decompressSheet: CompressConfirmDialog? = null
    private var compressSheet: CompressConfirmDialog? = null
    /**
     * An archive to decompress outside the current selection. showDecompressDialog reads it for
     * the default path and name, onFileCreate decompresses and clears it, and dismissing the
     * decompress sheet also clears it.
     */
    internal var pendingFile: FileItem2? = null
    /**
     * Hears of action outcomes by op type: this class passes 12 for delete, 5 for encrypt, 9 for
     * share and 8 for cloud upload. In FileOperatorListener, 8 and 9 match no branch.
     */
    private var onActiontypeCallback: FileActionCallback.FileOperationListener? = null

    /**
     * Holds only the most recently started action; each new start replaces the reference.
     */
    private var currentAction: BaseFileAction? = null

    /** The action now running, which a dialog or a lifecycle change asks about. */
    fun setCurrentAction(action: BaseFileAction?) {
        currentAction = action
    }
    /**
     * Kept apart from currentAction, and set back to null in the delete callback once the action
     * is cancelled or done.
     */
    private var deleteAction: ActionHandle? = null
    /**
     * Kept so that configuration changes and onDestroy can reach the detail observer.
     */
    private var detailController: FileDetailObserver? = null
    /**
     * Passed to getStatisticsSource to name the page in statistics reports.
     */
    var optionPage = ""

    private var needShowDialog = false // 获取选中数据需要耗时，需要显示Dialog
    private var progressDialog: AlertDialog? = null
    private var mIsEditMode = false

    override fun isShowDialog(): Boolean {
        // An interceptor alone decides. Without one, the result is true if any of these is
        // showing: the running action, the delete action, the more popup, either sheet or the
        // progress dialog.
        interceptor?.let {
            FileManagerLog.d("FileOperateController", "isShowDialog interceptor not null")
            return it.isShowDialog()
        }
        return currentAction?.isShowDialog() == true
                || deleteAction?.isShowDialog() == true
                || moreItemController.isPopupShowing()
                || decompressSheet?.isShowing == true
                || compressSheet?.isShowing == true
                || progressDialog?.isShowing == true
    }

    private fun isNormalSourceType(): Boolean {
        // Returns false only for source types 1006 and 1007; the result is handed to
        // FileActionDecompress.
        return sourceType != 1006 && sourceType != 1007
    }

    /**
     * when return true will intercept operation
     */
    override fun canFinishActivity(activity: ComponentActivity): Boolean {
        if (isActivityRecycled(activity)) {
            return true
        }
        if (interceptor?.canFinishActivity(activity) == true) {
            return true
        }
        // Once past the guards, this opens the decompress sheet and reports the event as handled.
        showDecompressDialog(activity)
        return true
    }

    /**
     * Sets operation listener.
     *
     * @param listener the listener
     */
    override fun setOperationListener(listener: FileActionCallback.FileOperationListener) {
        onActiontypeCallback = listener
    }

    /**
     * Gets current listener.
     *
     * @return the current listener
     */
    open fun getCurrentListener(): FileActionCallback.FileOperationListener? {
        return onActiontypeCallback
    }

    fun setEditMode(isEdit: Boolean) {
        // The listener hears of the change only if it implements EditModeListener.
        mIsEditMode = isEdit
        (getCurrentListener() as? EditModeListener)?.onEditModeChanged(isEdit)
    }

    /**
     * 对标记进行逻辑处理
     */
    override fun canSelectAll(activity: ComponentActivity): Boolean {
        if (isActivityRecycled(activity)) {
            return true
        }
        if (interceptor?.canSelectAll(activity) == true) {
            return true
        }
        // An activity that is not a FileListCallback, or a cleared view model, ends here as
        // handled with no dialog.
        val listCallback = activity as? FileListCallback ?: return true
        val viewModel = mViewModel ?: return true
        listCallback.showAddLabelDialog(viewModel.getSelectedFiles())
        val seleteItems = viewModel.getSelectedFiles()
        FileManagerLog.i(
            "FileOperateController", "onAddLabel seleteItems size ${seleteItems.size}, seleteItems ${seleteItems}"
        )
        // This isRecent split recurs in every menu handler: for sourceType 1002 the report carries
        // the selected items, otherwise it carries only the page.
        val isRecent = sourceType == 1002
        if (isRecent) {
            OptimizeStatisticsUtil.reportMenuLabel(getStatisticsSource(activity), seleteItems, isRecent)
        } else {
            OptimizeStatisticsUtil.reportMenuLabel(getStatisticsSource(activity))
        }
        return true
    }

    override fun canCopy(activity: ComponentActivity): Boolean {
        if (isActivityRecycled(activity)) {
            return true
        }
        if (interceptor?.canCopy(activity) == true) {
            return true
        }
        // The non-null assertion holds because isActivityRecycled has just ruled out a null view
        // model; the same reasoning covers the later !! uses. Renaming needs exactly one file, so
        // zero or several selected files return false.
        val selectFiles = mViewModel!!.getSelectedFiles()
        val selectFilesSize = selectFiles.size
        if (selectFilesSize != 1) {
            FileManagerLog.d("FileOperateController", "onRename: select item size not only one [$selectFilesSize]")
            return false
        }
        val seleteItems = mViewModel?.getSelectedFiles() ?: emptyList()
        val isRecent = sourceType == 1002
        if (isRecent) {
            OptimizeStatisticsUtil.reportMenuRename(getStatisticsSource(activity), seleteItems, isRecent)
        } else {
            OptimizeStatisticsUtil.reportMenuRename(getStatisticsSource(activity))
        }
        // RenameActionObserver receives the selection and this controller so it can report back
        // when renaming ends.
        currentAction = FileActionRename(activity, selectFiles[0]).execute(
            RenameActionObserver(activity, selectFiles, this)
        )
        return true
    }

    /** Move: the bar's and the preview's name for it. */
    override fun canMove(activity: ComponentActivity): Boolean {
        if (isActivityRecycled(activity)) {
            return true
        }
        if (interceptor?.canMove(activity) == true) {
            return true
        }
        // Only a FileListCallback can show the picker. The chosen folder comes back to
        // onSelectionChanged with code 13 and goes on to onFolderSelect, which moves the
        // selection.
        if (activity !is FileListCallback) {
            return true
        }
        activity.showSelectPathDialog(13)
        val seleteItems = mViewModel?.getSelectedFiles() ?: emptyList()
        val isRecent = sourceType == 1002
        if (isRecent) {
            OptimizeStatisticsUtil.reportMenuCut(getStatisticsSource(activity), seleteItems, isRecent)
        } else {
            OptimizeStatisticsUtil.reportMenuCut(getStatisticsSource(activity))
        }
        return true
    }

    /** Copy: the name the bar, the "more" popup and the preview call. */
    override fun canRename(activity: ComponentActivity): Boolean {
        if (isActivityRecycled(activity)) {
            return true
        }
        if (interceptor?.canRename(activity) == true) {
            return true
        }
        if (activity !is FileListCallback) {
            return true
        }
        // Code 12 comes back through onSelectionChanged to onPathSelect, which copies the
        // selection into the chosen folder.
        activity.showSelectPathDialog(12)
        val selectFiles = mViewModel?.getSelectedFiles() ?: emptyList()
        val isRecent = sourceType == 1002
        if (isRecent) {
            OptimizeStatisticsUtil.reportMenuCopy(getStatisticsSource(activity), selectFiles, isRecent)
        } else {
            OptimizeStatisticsUtil.reportMenuCopy(getStatisticsSource(activity))
        }
        return true
    }

    override fun canCreate(activity: ComponentActivity): Boolean {
        if (isActivityRecycled(activity)) {
            return true
        }
        if (interceptor?.canCreate(activity) == true) {
            return true
        }
        val selectFilesNew = mViewModel!!.getSelectedFiles()
        // The delete action comes from an injected provider. The third argument is true when every
        // real file is selected, e.g. 5 of 5.
        deleteAction = Injector.injectFactory<IFileActionDelete>()?.getFileActionDelete(
            activity,
            selectFilesNew,
            selectFilesNew.size == mViewModel!!.getRealFileSize(),
            sourceType
        )
        deleteAction?.let { action ->
            StatisticsUtils.statisticsCommonEvent(activity, "delete_menu_pressed")
            val isRecent = sourceType == 1002
            if (isRecent) {
                OptimizeStatisticsUtil.reportMenuDelete(getStatisticsSource(activity), selectFilesNew, isRecent)
            } else {
                OptimizeStatisticsUtil.reportMenuDelete(getStatisticsSource(activity))
            }
            action.execute(object : ActionCallback {
                override fun onActionPreExecute(): Boolean {
                    return false
                }

                override fun onActionCancelled() {
                    deleteAction = null
                    onActiontypeCallback?.onActionCancelled(12)
                }

                override fun onActionDone(result: Boolean, data: Any?) {
                    deleteAction = null
                    onActiontypeCallback?.onActionDone(12, result, data)
                    // The activity's selection is cleared here only when the listener is not a
                    // FileOperationObserver.
                    if (onActiontypeCallback is FileActionCallback.FileOperationObserver) {
                        FileManagerLog.d("FileOperateController", "mListener is RecentOperatorListener")
                    } else {
                        if (activity is BaseVMActivity) activity.deselectAllData()
                    }
                    val seleteSize = selectFilesNew.size.toString()
                    val operationType = "delete"
                    val currentTimeMillis = System.currentTimeMillis()
                    val format = CommonUtils.getDateAndTimeFormat(activity, currentTimeMillis)
                    val optionInfo = OptimizeStatisticsUtil.OperationInfo(seleteSize, operationType, format, "", selectFilesNew)
                    OptimizeStatisticsUtil.reportOperation(optionInfo)
                }
            })
        }
        // A missing provider, or a provider that returns null, leaves nothing to run; the event
        // still counts as handled.
        if (deleteAction == null) {
            FileManagerLog.w("FileOperateController", "onDelete failed: action get null")
        }
        return true
    }

    override fun canShare(activity: ComponentActivity): Boolean {
        if (isActivityRecycled(activity)) {
            return true
        }
        if (interceptor?.canShare(activity) == true) {
            return true
        }

        val selectFilesNew = mViewModel!!.getSelectedFiles()
        val selectFilesSize = selectFilesNew.size
        // Open-with runs only for a single file; any other count returns false.
        if (selectFilesSize != 1) {
            FileManagerLog.d("FileOperateController", "onOpenByOther: select item size not only one [$selectFilesSize]")
            return false
        }
        // openMode is passed as the sort type and open-by-other-way is switched on. The observer
        // receives the selection for its report.
        currentAction = FileActionOpen.Companion.Builder(activity, selectFilesNew[0])
            .setSortType(openMode)
            .setOpenByOtherWay(true)
            .build()
            .execute(
                OpenWithObserverImpl(activity, this, selectFilesNew)
            )
        val seleteItems = mViewModel?.getSelectedFiles() ?: emptyList()
        val isRecent = sourceType == 1002
        if (isRecent) {
            OptimizeStatisticsUtil.reportMenuOpenWith(getStatisticsSource(activity), seleteItems, isRecent)
        } else {
            OptimizeStatisticsUtil.reportMenuOpenWith(getStatisticsSource(activity))
        }
        return true
    }

    override fun canDelete(activity: ComponentActivity): Boolean {
        if (isActivityRecycled(activity)) {
            return true
        }
        if (interceptor?.canDelete(activity) == true) {
            return true
        }
        // The observer is stored in detailController so configuration changes and onDestroy can
        // reach it. The details cover the whole selection.
        val observer = DetailObserverImpl(
            activity, this, sourceType
        )
        detailController = observer
        currentAction = FileDetailAction(
            activity, mViewModel!!.getSelectedFiles()
        ).execute(observer)
        val seleteItems = mViewModel?.getSelectedFiles() ?: emptyList()
        val isRecent = sourceType == 1002
        if (isRecent) {
            OptimizeStatisticsUtil.reportMenuDetail(getStatisticsSource(activity), seleteItems, isRecent)
        } else {
            OptimizeStatisticsUtil.reportMenuDetail(getStatisticsSource(activity))
        }
        return true
    }

    override fun onSelectionChanged(activity: ComponentActivity, code: Int, paths: List<String>?): Boolean {
        if (isActivityRecycled(activity)) {
            return true
        }
        if (interceptor?.onSelectionChanged(activity, code, paths) == true) {
            return true
        }

        // Only the first path serves as a destination; code 77 alone uses the whole list.
        val destPath = paths?.getOrNull(0)
        // check paths
        if (paths.isNullOrEmpty()) {
            return true
        }
        // Each code matches the request code passed to showSelectPathDialog. 5 comes from the
        // compress sheet, 10 from the decompress sheet, 12 from canRename (copy) and 13 from canMove
        // (move). The chosen path either fills the open sheet or starts the action.
        when (code) {
            5 -> {
                // The non-null assertion holds because the empty check above guarantees a first
                // element.
                compressSheet?.setSavePath(destPath!!)
            }
            10 -> {
                decompressSheet?.setSavePath(destPath!!)
            }
            // Code 75 saves by copying into the chosen folder through onSave. Code 77 hands every
            // chosen path to the shortcut folder API.
            75 -> {
                onSave(activity, destPath)
            }
            77 -> {
                onAddShortcutFolder(activity, paths)
            }
            12 -> {
                onPathSelect(activity, destPath!!)
            }
            13 -> {
                onFolderSelect(activity, destPath!!)
            }
            else -> {
                FileManagerLog.d("FileOperateController", "onSelectPathReturn ignore: code=$code")
            }
        }
        return true
    }

    fun getStatisticsSource(activity: Activity): String {
        return OptimizeStatisticsUtil.getOptionPage(activity, optionPage)
    }

    // 在当前目录下新建文件夹
    override fun onPathChanged(activity: ComponentActivity, path: String): Boolean {
        if (isActivityRecycled(activity)) {
            return true
        }
        if (interceptor?.onPathChanged(activity, path) == true) {
            return true
        }
        // The new action becomes currentAction, so its dialog counts in isShowDialog and it
        // receives configuration changes.
        currentAction = FileActionCreateDir(activity, PathInfo(path)).execute(CreateDirObserverImpl(activity, this))
        return true
    }

    override fun onFileClick(activity: ComponentActivity, file: FileItem2, event: MotionEvent?, list: ArrayList<*>?): Boolean {
        if (isActivityRecycled(activity)) {
            return true
        }
        if (interceptor?.onFileClick(activity, file, event, list) == true) {
            return true
        }
        val fileType = file.itemType
        // Only items with no type or with type 102 are opened; any other type is logged and still
        // reported as handled.
        if (fileType == null || fileType == 102) {
            // Runs inside the view model's coroutine: FileClickAction's open (a missing file, an
            // archive's preview or decompress sheet, the others' viewer) checks the file off the
            // main thread.
            mViewModel!!.launchSafely {
                // The raw list is narrowed to its FileItem2 entries and copied; a null list
                // becomes empty.
                onFileClick(file, event, activity, ArrayList(list.orEmpty().filterIsInstance<FileItem2>()))
            }
            return true
        }
        FileManagerLog.d("FileOperateController", "onFileClick ignore: viewType=${file.itemType}")
        return true
    }

    // 上传到云盘
    override fun onBackKeyPressed(activity: ComponentActivity): Boolean {
        if (isActivityRecycled(activity)) {
            return true
        }
        if (interceptor?.onBackKeyPressed(activity) == true) {
            return true
        }
        // Uploads the whole selection; UploadCloudListener passes the outcome to the listener with
        // op type 8.
        val selectFilesNew = mViewModel!!.getSelectedFiles()
        currentAction = FileActionCloudDriver(activity, selectFilesNew, activity).execute(
            UploadCloudListener(activity, this, selectFilesNew)
        )
        val selectFiles = mViewModel?.getSelectedFiles() ?: emptyList()
        val isRecent = sourceType == 1002
        if (isRecent) {
            OptimizeStatisticsUtil.reportMenuUploadCloud(getStatisticsSource(activity), selectFiles, isRecent)
        } else {
            OptimizeStatisticsUtil.reportMenuUploadCloud(getStatisticsSource(activity))
        }
        return true
    }

    override fun onDrawerRectChanged(activity: ComponentActivity, rect: Rect?): Boolean {
        // A rapid repeat tap is dropped before any other check, including the recycled check.
        if (CommonUtils.isQuickClick()) {
            FileManagerLog.d("FileOperateController", "onShare isQuickClick")
            return true
        }
        if (isActivityRecycled(activity)) {
            return true
        }
        if (interceptor?.onDrawerRectChanged(activity, rect) == true) {
            return true
        }
        // In zoom-window mode a toast appears, but the share still goes ahead.
        if (UIConfigMonitor.isZoomWindowShow()) {
            ToastUtils.show(R.string.toast_opened_without_window_mode)
        }
        val seleteItems = mViewModel?.getSelectedFiles() ?: emptyList()
        val isRecent = sourceType == 1002
        if (isRecent) {
            OptimizeStatisticsUtil.reportMenuSend(getStatisticsSource(activity), seleteItems, isRecent)
        } else {
            OptimizeStatisticsUtil.reportMenuSend(getStatisticsSource(activity))
        }
        StatisticsUtils.statisticsCommonEvent(activity, "send_menu_pressed")
        val selectFiles = mViewModel!!.getSelectedFiles()
        // rect comes from the send button when the call starts in onMenuItemClick and may be null.
        // It travels with the selection in the share parameters, which ShareActionListener also
        // uses for its report.
        val shareParams = FileActionShare.FileActionShareBean(activity, selectFiles, activity, rect)
        currentAction = FileActionShare(shareParams).execute(
            ShareActionListener(activity, this, shareParams)
        )
        return true
    }

    // 复制到目标目录
    override fun onPathSelect(activity: ComponentActivity, destPath: String): Boolean {
        if (isActivityRecycled(activity)) {
            return true
        }
        if (interceptor?.onPathSelect(activity, destPath) == true) {
            return true
        }
        val selectFiles = mViewModel!!.getSelectedFiles()
        // Copies the selection into destPath. CopyObserverImpl receives destPath and the files so
        // it can report the result.
        currentAction = FileActionCopy(activity, selectFiles, PathInfo(destPath)).execute(
            CopyObserverImpl(activity, this, destPath, selectFiles)
        )
        return true
    }

    override fun onFolderSelect(activity: ComponentActivity, destPath: String): Boolean {
        if (isActivityRecycled(activity)) {
            return true
        }
        if (interceptor?.onFolderSelect(activity, destPath) == true) {
            return true
        }
        val selectFiles = mViewModel!!.getSelectedFiles()
        FileManagerLog.d("FileOperateController", "onCut selectCutFileList ${selectFiles.size}")
        // Moves the selection through FileActionCut, which also receives sourceType.
        currentAction = FileActionCut(activity, selectFiles, PathInfo(destPath), sourceType).execute(
            CutObserverImpl(activity, this, destPath, selectFiles)
        )
        return true
    }

    // =========== edit module ===========

    fun setNeedsProgressDialog(ifNeeded: Boolean) {
        // Set by the owner when reading the selection is slow. Both showMoreItemPopup and
        // showMoreItemPopupWindow read it.
        needShowDialog = ifNeeded
    }

    fun isProgressDialogNeeded(): Boolean {
        return needShowDialog
    }

    private fun showProgressDialog(activity: ComponentActivity) {
        // The dialog cannot be closed by touching outside or by pressing back, so it stays up
        // until dismissProgressDialog runs.
        progressDialog = ProgressDialogCompat(
            activity, ResourceUtils.getString(R.string.os12_tagprogressbar)
        ).show()
        progressDialog?.setCanceledOnTouchOutside(false)
        progressDialog?.setCancelable(false)
    }

    private fun dismissProgressDialog() {
        // Calling this with no dialog does nothing. The field is cleared so isShowDialog stops
        // counting the dialog.
        progressDialog?.let {
            progressDialog?.dismiss()
            progressDialog = null
        }
    }

    /**
     * 展示更多Pop并在耗时数据完成后跟进状态标志改变展示
     */
    private fun showMoreItemPopup(activity: ComponentActivity) {
        val selectItems = mViewModel!!.getSelectedFiles()
        // The progress dialog appears only for 500 or more selected items, and only when the owner
        // asked for it; 499 items never show it.
        if (selectItems.size >= 500) {
            if (isProgressDialogNeeded()) {
                showProgressDialog(activity)
            }
        }
        // The readiness checks run on the IO dispatcher, so a progress dialog shown above stays up
        // while they run. The popup is then shown and the dialog dismissed on the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            showMoreItemPopupWindow(
                this@NormalFileOperateController,
                activity,
                selectItems
            )
        }
    }

    // DFM 路径在限定时间内无法访问时视为未连接
    internal suspend fun checkDfmConnection(path: String?): Boolean {
        var result = false
        try {
            // withTimeout throws TimeoutCancellationException after 1000 ms, which is caught below
            // to return false. A null path returns false without touching the file system.
            withTimeout(1000L) {
                result = CoroutineScope(Dispatchers.IO).async {
                    path != null && File(path).exists()
                }.await()
            }
        } catch (e: TimeoutCancellationException) {
            FileManagerLog.d("FileOperateController", "checkDfmConnection timeout")
            result = false
        }
        return result
    }

    /**
     * When return true will intercept operation.
     */
    override fun onMenuItemClick(activity: ComponentActivity, item: MenuItem): Boolean {
        activity.apply {
            if (isActivityRecycled(activity)) {
                return true
            }
            if (interceptor?.onMenuItemClick(activity, item) == true) return true
            // Menu ids map to handlers as follows: send to onDrawerRectChanged, label to
            // canSelectAll, delete to canCreate, copy to canRename, cut to canMove, and detail to
            // canDelete.
            when (item.itemId) {
                R.id.navigation_send -> {
                    // The send button's window rectangle is passed as rect, or null if the view is
                    // not found.
                    onDrawerRectChanged(
                        this,
                        findViewById<View?>(R.id.navigation_send)?.let { DisplayUtils.getViewRectInWindow(it) }
                    )
                }

                R.id.navigation_label -> {
                    canSelectAll(activity)
                }

                R.id.navigation_more -> {
                    showMoreItemPopup(activity)
                }

                R.id.navigation_delete -> {
                    canCreate(activity)
                }

                R.id.navigation_copy -> {
                    canRename(activity)
                }

                R.id.navigation_cut -> {
                    canMove(activity)
                }

                R.id.navigation_detail -> {
                    canDelete(activity)
                }

                else -> {
                    FileManagerLog.d("FileOperateController", "onNavigationItemSelected ignore: ${item.itemId}")
                }
            }
        }
        return true
    }

    override fun onConfigurationChanged(config: Configuration?) {
        // Each held action and the detail observer receive the change; any that are null are
        // skipped.
        currentAction?.onConfigurationChanged()
        deleteAction?.onConfigurationChanged()
        detailController?.handleConfigChange(config)
    }

    override fun onActivityStop(activity: ComponentActivity) {
        val selectFiles = mViewModel?.getSelectedFiles()
        // Shortcuts for the current selection are created on the IO dispatcher in the activity's
        // lifecycle scope; an empty or missing selection skips this.
        if (!selectFiles.isNullOrEmpty()) {
            activity.lifecycleScope.launch(Dispatchers.IO) {
                ShortcutUtils.createShortcuts(activity, selectFiles)
            }
        }
    }

    override fun onDestroy() {
        compressSheet?.dismiss()
        compressSheet = null
        decompressSheet?.dismiss()
        decompressSheet = null
        // With source type -1001 the listener, interceptor and view model are kept. Every other
        // type drops them, after which isActivityRecycled turns every guarded call into a no-op.
        if (sourceType != -1001) {
            onActiontypeCallback = null
            interceptor = null
            mViewModel = null
        }
        // This runs for every source type and tells the detail observer to cancel its callbacks.
        detailController?.cancelCallbacks()
    }

    override fun addInterceptor(interceptor: FileActionCallback) {
        // Only one interceptor is held, so a later call replaces it. It sees each guarded event
        // first, and a true return ends handling in this controller.
        this.interceptor = interceptor
    }

    /** Encryption: the name the "more" popup, the preview and a drop on the private safe call. */
    override fun canCut(activity: ComponentActivity): Boolean {
        if (isActivityRecycled(activity)) {
            return true
        }
        if (interceptor?.canCut(activity) == true) {
            return true
        }
        // A screen that can no longer encrypt returns false before any service is bound.
        if (!EncryptChecker.canEncrypt(activity)) {
            return false
        }
        // Only an EncryptActivity binds the encrypt service, passing an EncryptCallback built with
        // this controller; any other activity returns false.
        if (activity is EncryptActivity) {
            activity.getFileEncryptController()?.bindService(EncryptCallback(activity, this))
        } else {
            FileManagerLog.d("FileOperateController", "onEncrypt: not EncryptActivity")
            return false
        }
        return true
    }

    internal fun encryptSelectedFiles(activity: EncryptActivity, service: FileEncryptController.EncryptService) {
        // Returns without starting anything if the view model was cleared.
        val selectFiles = mViewModel?.getSelectedFiles() ?: return
        currentAction = FileActionEncrypt(activity, service, selectFiles).execute(object : FileEncryptObserver(activity) {
            override fun onActionCancelled() {
                onActiontypeCallback?.onActionCancelled(5)
            }

            override fun onActionDone(result: Boolean, data: Any?) {
                FileManagerLog.d("BaseFileActionObserver", "onEncrypt result $result")
                // Only on success does this notify the listener with op type 5, clear the
                // selection and report an "encrypt" operation; a failure is only logged.
                if (result) {
                    onActiontypeCallback?.onActionDone(5, result, data)
                    activity.deselectAllData()
                    val seleteSize = selectFiles.size.toString()
                    val format = CommonUtils.getDateAndTimeFormat(activity, System.currentTimeMillis())
                    val optionInfo = OptimizeStatisticsUtil.OperationInfo(seleteSize, "encrypt", format, "", selectFiles)
                    OptimizeStatisticsUtil.reportOperation(optionInfo)
                }
            }

            // Reload requests are also forwarded with op type 5.
            override fun onActionReloadData() {
                onActiontypeCallback?.onActionReloadData(5)
            }
        })
    }

    // ========== dialog ================

    // 显示压缩弹窗 (compress: the name the "more" popup calls)
    override fun canPaste(activity: ComponentActivity): Boolean {
        if (isActivityRecycled(activity)) {
            return true
        }
        if (interceptor?.canPaste(activity) == true) {
            return true
        }
        val isRecent = sourceType == 1002
        val seleteItems = mViewModel?.getSelectedFiles() ?: emptyList()
        OptimizeStatisticsUtil.reportMenuCompress(getStatisticsSource(activity), seleteItems, isRecent)
        compressSheet?.dismiss()
        val newLocalSheet = CompressConfirmDialog(
            activity, panel.R.style.COUIFitContentBottomSheetDialog
        )
        // Source types other than 1006 and 1007 save to internal storage plus /MyFiles. For those
        // two, the first selected file's parent is used unless its path is empty or matches
        // startsWithAndroidData. For example, /sdcard/Docs/a.txt under 1006 gives /sdcard/Docs.
        if (sourceType != 1006 && sourceType != 1007) {
            newLocalSheet.setSavePath(VolumeEnvironment.getInternalSdPath(MyApplication.getContext()) + "/MyFiles")
        } else if (seleteItems.isNotEmpty() && !seleteItems[0].path.isNullOrEmpty()
            && !AndroidDataHelper.startsWithAndroidData(seleteItems[0].path!!)
        ) {
            val parentPath = seleteItems[0].path?.let { File(it).parent }
            newLocalSheet.setSavePath(
                parentPath ?: (VolumeEnvironment.getInternalSdPath(MyApplication.getContext()) + "/MyFiles")
            )
        } else {
            newLocalSheet.setSavePath(VolumeEnvironment.getInternalSdPath(MyApplication.getContext()) + "/MyFiles")
        }
        newLocalSheet.setPathClickListener {
            onEncyptSheetClick(activity)
        }
        mViewModel?.getSelectedFiles()?.let {
            if (it.size > 0) {
                // The default archive name is the first file's display name without its last
                // extension, e.g. report.final.pdf gives report.final. A null display name gives
                // an empty name.
                newLocalSheet.setFileName(it[0].displayName?.substringBeforeLast(".") ?: "")
            }
        }
        // Confirming compresses through onFileRename, and the sheet closes only when that call
        // returns true.
        newLocalSheet.setConfirmListener { name, path ->
            if (onFileRename(activity, path, name)) {
                compressSheet?.dismiss()
            }
        }
        newLocalSheet.show()
        // Stored after show so that a later call can dismiss it and code 5 in onSelectionChanged
        // can update its path.
        compressSheet = newLocalSheet
        return true
    }

    // 显示解压弹窗
    internal fun showDecompressDialog(activity: ComponentActivity) {
        val isRecent = sourceType == 1002
        val seleteItems = mViewModel?.getSelectedFiles() ?: emptyList()
        OptimizeStatisticsUtil.reportMenuDecompress(getStatisticsSource(activity), seleteItems, isRecent)
        decompressSheet?.dismiss()
        val newLocalSheet = CompressConfirmDialog(
            activity, panel.R.style.COUIFitContentBottomSheetDialog, CompressConfirmType.DECOMPRESS
        )
        var mimeType = ""
        // A single selected item with localType 128 is taken as the archive. Its parent folder is
        // the save path, unless startsWithAndroidData matches, in which case pendingFile's parent
        // or internal storage plus /MyFiles is used.
        if (seleteItems.size == 1 && seleteItems[0].localType == 128) {
            val path = seleteItems[0].path
            if (!AndroidDataHelper.startsWithAndroidData(path ?: "")) {
                val parentPath = seleteItems[0].path?.let { File(it).parent }
                newLocalSheet.setSavePath(parentPath ?: VolumeEnvironment.getInternalSdPath(MyApplication.getAppContext()) + "/MyFiles")
            } else {
                newLocalSheet.setSavePath(
                    pendingFile?.let { StorageUtils.getParentPath(it.path ?: "") }?:
                    VolumeEnvironment.getInternalSdPath(MyApplication.getAppContext()) + "/MyFiles")
            }

        } else {
            // Otherwise only pendingFile can supply the parent folder, with internal storage plus
            // /MyFiles as the fallback.
            newLocalSheet.setSavePath( pendingFile?.let { StorageUtils.getParentPath(it.path ?: "") }?:
            VolumeEnvironment.getInternalSdPath(MyApplication.getAppContext()) + "/MyFiles")
        }

        newLocalSheet.setPathClickListener {
            onDecompressSheetClick(activity)
        }
        // The name field comes from the single selected item, or else from pendingFile. With
        // neither, an error is logged and the name is left unset.
        if (seleteItems.size == 1) {
            mimeType = seleteItems[0].displayName?.substringBeforeLast(".") ?: ""
            newLocalSheet.setFileName(mimeType)
        } else pendingFile?.let {
            mimeType = it.displayName?.substringBeforeLast(".") ?: ""
            newLocalSheet.setFileName(mimeType)
        } ?: run {
            FileManagerLog.e("FileOperateController", "file name is exception")
        }

        // Confirming decompresses through onFileCreate with the sheet's path and name; the sheet
        // closes only on true.
        newLocalSheet.setConfirmListener { name, path ->
            if (onFileCreate(activity, path, name)) {
                decompressSheet?.dismiss()
            }
        }
        // Any dismissal, confirmed or not, clears pendingFile.
        newLocalSheet.setOnDismissListener {
            pendingFile = null
        }
        newLocalSheet.show()
        decompressSheet = newLocalSheet
    }

    private fun onSave(activity: Activity, destPath: String?) {
        FileManagerLog.d("FileOperateController","onSave")
        if (destPath == null) {
            FileManagerLog.d("FileOperateController","onSave dest path is null")
            return
        }
        (activity as BaseVMActivity).lifecycleScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) {
                onPathSelect(activity, destPath)
            }
        }
    }

    private fun onAddShortcutFolder(activity: ComponentActivity, paths: List<String>) {
        (activity as BaseVMActivity).lifecycleScope.launch(Dispatchers.IO) {
            // If no ShortcutFolderApi is injected, the paths are dropped without any message.
            Injector.injectFactory<ShortcutFolderApi>()?.updatePaths(paths)
        }
    }

    override fun onFileRename(activity: ComponentActivity, destPath: String, fileName: String): Boolean {
        if (isActivityRecycled(activity)) {
            return true
        }
        if (interceptor?.onFileRename(activity, destPath, fileName) == true) {
            return true
        }
        // 压缩
        val selectFiles = mViewModel!!.getSelectedFiles()
        // An empty selection ends as handled without compressing.
        if (selectFiles.isEmpty()) {
            return true
        }
        // 通用接口可能场景导致destPath为null，优化为path
        var realDestPath = destPath
        // An empty destPath falls back to the first file's parent, e.g. /sdcard/Docs for
        // /sdcard/Docs/a.txt. If that is still empty, false is returned and the compress sheet
        // stays open.
        if (realDestPath.isEmpty()) {
            if (!selectFiles[0].path.isNullOrEmpty()) {
                realDestPath = selectFiles[0].path.let {
                    File(it).parent
                }
            }
        }
        if (realDestPath.isEmpty()) {
            FileManagerLog.d("FileOperateController", "onCompress failed: dir is null or empty.")
            return false
        }
        currentAction = FileActionCompress(
            activity, selectFiles, PathInfo(realDestPath), fileName
        ).execute(
            CompressObserverImpl(activity, this)
        )
        return true
    }

    // 解压选中的单个压缩包，或待解压的文件
    override fun onFileCreate(activity: ComponentActivity, dir: String?, name: String?): Boolean {
        if (isActivityRecycled(activity)) {
            return true
        }
        if (interceptor?.onFileCreate(activity, dir, name) == true) {
            return true
        }
        var realDir = dir
        val selectFiles = mViewModel!!.getSelectedFiles()
        // At most one decompress runs per call. A single selected archive (localType 128) goes
        // first and clears pendingFile, so the pendingFile branch below runs only when that branch
        // did not.
        if (selectFiles.size == 1 && selectFiles[0].localType == 128) {
            // 通用接口可能场景导致destPath为null，优化为path
            if (realDir.isNullOrEmpty()) {
                realDir = if (!selectFiles[0].path.isNullOrEmpty()) {
                    selectFiles[0].path?.let {
                        File(it).parent
                    }
                } else null
            }
            if (realDir.isNullOrEmpty()) {
                FileManagerLog.d("FileOperateController", "onDecompress failed: dir is null or empty.")
                return false
            }
            currentAction = FileActionDecompress(
                activity, selectFiles[0], PathInfo(realDir), isNormalSourceType(), customName = name
            ).execute(
                DecompressObserverImpl(
                    activity, this
                )
            )
            pendingFile = null
        }

        // pendingFile is decompressed with DecompressNoActivityObserver rather than
        // DecompressObserverImpl, and a missing fallback dir likewise returns false.
        pendingFile?.let {
            // 通用接口可能场景导致destPath为null，优化为path
            if (realDir.isNullOrEmpty()) {
                realDir = if (!pendingFile!!.path.isNullOrEmpty()) {
                    pendingFile!!.path.let {
                        File(it!!).parent
                    }
                } else ""
            }
            if (realDir.isNullOrEmpty()) {
                FileManagerLog.d("FileOperateController", "onDecompress failed: dir is null or empty.")
                return false
            }
            currentAction =
                FileActionDecompress(
                    activity, pendingFile!!, PathInfo(realDir!!), isNormalSourceType(), customName = name
                ).execute(
                    DecompressNoActivityObserver(
                        activity, this
                    )
                )
            // Cleared so the same pending archive is not decompressed again by a later confirm.
            pendingFile = null
        }
        return true
    }

    /**
     * Bridges share callbacks to the listener with op type 9: failure goes to onResult, dismissal
     * to onStart and finish to onEnd. onFailed also reports a "send" operation with the file
     * count, whatever success holds.
     */
    class ShareActionListener(
        private val activity: ComponentActivity,
        private val controller: NormalFileOperateController,
        private val bean: FileActionShare.FileActionShareBean
    ) : FileShareObserver(activity) {
        override fun onFailed(success: Boolean, opId: Any?) {
            controller.getCurrentListener()?.onResult(9, success, opId)
            OptimizeStatisticsUtil.reportOperation(
                OptimizeStatisticsUtil.OperationInfo(
                    bean.files.size.toString(),
                    "send",
                    CommonUtils.getDateAndTimeFormat(activity, System.currentTimeMillis()),
                    "", bean.files
                )
            )
        }

        override fun onDismissed() {
            controller.getCurrentListener()?.onStart(9)
        }

        override fun onFinished() {
            controller.getCurrentListener()?.onEnd(9)
        }
    }

    /**
     * The same bridge for cloud upload, using op type 8 and reporting an "upload_cloud" operation
     * with the path count whenever onFailed runs.
     */
    class UploadCloudListener(
        private val activity: ComponentActivity,
        private val controller: NormalFileOperateController,
        private val paths: ArrayList<FileItem2>
    ) : CloudDriverBase(activity) {
        override fun onFailed(success: Boolean, opId: Any?) {
            controller.getCurrentListener()?.onResult(8, success, opId)
            OptimizeStatisticsUtil.reportOperation(
                OptimizeStatisticsUtil.OperationInfo(
                    paths.size.toString(),
                    "upload_cloud",
                    CommonUtils.getDateAndTimeFormat(activity, System.currentTimeMillis()),
                    "", paths
                )
            )
        }


        override fun onDismissed() {
            controller.getCurrentListener()?.onStart(8)
        }

        override fun onFinished() {
            controller.getCurrentListener()?.onEnd(8)
        }
    }
}
