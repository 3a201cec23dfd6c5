/*
 * Implements the FileOperations entry points for drag-and-drop cut, paste and save, label
 * assignment, open intents and operation controllers. The three drop handlers follow one path: on
 * the activity's lifecycle scope they switch to the IO dispatcher and turn the DragPayload into
 * FileItem objects with collectSelectedPaths. Cut and paste also pass that list through
 * filterValidFiles. Each handler then creates the destination folder and returns to the main
 * thread to run a file action whose observer refreshes the activity. The activity argument is cast
 * to BaseVMActivity and LifecycleOwner, so callers must pass an activity of those types.
 */
package com.velvatra.fileoperate

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.activity.ActivityCallbacks
import com.velvatra.common.StringRes
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.dragselection.action.DragPayload
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.MediaDurationUtil
import com.velvatra.common.utils.ToastUtils
import com.velvatra.fileoperate.copy.FileActionCopy
import com.velvatra.fileoperate.copy.FileCopyObserver
import com.velvatra.fileoperate.cut.FileActionCut
import com.velvatra.fileoperate.cut.FileCutObserver
import com.velvatra.fileoperate.open.OpenFileFactory
import com.velvatra.fileoperate.save.FileActionSave
import com.oplus.filemanager.provider.FileLabelDbHelper
import com.oplus.filemanager.provider.FileLabelMappingDbHelper
import app.fileinfo.DestPathHolder
import app.filelist2.FileActionCallback
import app.filelist.FileItem
import app.filelist.SelectionViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import entity.FileLabel
import entity.FileLabelMapping
import app.filemanager.ops.FileOperations
import java.io.File

/**
 * Singleton with no fields; every method receives its activity or lifecycle as an argument, so no
 * state is shared between calls.
 */
object FileOperateApi : FileOperations {

    /**
     * Creates the folder and any missing parents before a file action writes into it; when
     * something already exists at the path, even a plain file, nothing is done.
     */
    private fun ensureDirectory(destPath: String) {
        File(destPath).takeIf { !it.exists() }?.mkdirs()
    }

    override fun cutMediaFile(
        activity: Activity,
        parseData: DragPayload,
        destPath: String,
        categoryType: Int,
        dragInternal: Boolean,
        delayLoadData: Boolean,
    ) {
        FileManagerLog.debugWithTag(
            "FileOperateApi",
            "cutMediaFile uriList = ${parseData.uriList().size} , folderList = ${parseData.folderPathList().size}" +
                " , destPath $destPath categoryType $categoryType dragInternal $dragInternal"
        )
        // When categoryType is 1003 and an ActivityCallbacks implementation is injected, its
        // checkPermission result for 11 and destPath decides the flow: true ends the method before
        // any file is touched. With no injected implementation the cut goes ahead.
        if (categoryType == 1003) {
            FileManagerLog.debugWithTag("FileOperateApi", "cutMediaFile dragFileInRecentOperate")
            val activityCallbacks = Injector.injectFactory<ActivityCallbacks>()
            activityCallbacks?.let {
                if (it.checkPermission(activity, 11, destPath)) {
                    return
                }
            }
        }
        (activity as BaseVMActivity).lifecycleScope.launch(Dispatchers.IO) {
            // Collecting converts URIs and may write text files, so it runs on IO; the cast on the
            // launch line smart-casts activity to BaseVMActivity, which is what makes the later
            // onRefreshData calls compile.
            val collectedFiles =
                collectSelectedPaths(activity, parseData, true).let { filterValidFiles(it) }
            ensureDirectory(destPath)
            // The action and its observer are built on the main thread only after ensureDirectory
            // has run, so the destination exists when the cut starts.
            withContext(Dispatchers.Main) {
                FileActionCut(
                    activity as LifecycleOwner,
                    collectedFiles,
                    DestPathHolder(destPath),
                    categoryType
                ).apply {
                    // Cut marks the action completed and lets the payload decide whether a dialog
                    // is skipped; paste and save set neither flag.
                    setCompleted(true)
                    setSkipDialogShown(parseData.needSkipDialog())
                    execute(object : FileCutObserver(activity) {
                        override fun onDismissed() {
                            FileManagerLog.debugWithTag(getTag(), "cutFile onActionReloadData")
                        }

                        override fun onFinished() {
                            FileManagerLog.debugWithTag(getTag(), "cutFile onActionDone")
                            // onFinished refreshes at once, while onFailed refreshes only when
                            // delayLoadData is set.
                            activity.onRefreshData()
                        }

                        override fun onFailed(result: Boolean, data: Any?) {
                            FileManagerLog.debugWithTag(
                                getTag(),
                                "cutFile onActionDone result $result delayLoadData $delayLoadData"
                            )
                            // The controller receives the boolean result together with the
                            // filtered list, so it sees the same items the cut worked on.
                            NormalFileOperateController.doOnCutActionDone(
                                (activity as ComponentActivity),
                                destPath,
                                collectedFiles,
                                result
                            )
                            // The refresh waits 300 ms on the main dispatcher; this launch needs
                            // the activity to also implement CoroutineScope, otherwise the cast
                            // throws ClassCastException.
                            if (delayLoadData) {
                                (activity as CoroutineScope).launch(Dispatchers.Main) {
                                    delay(300)
                                    activity.onRefreshData()
                                }
                            }
                            // Only drops that did not start inside the app send the change
                            // broadcast, tagged with this package name and limited to receivers
                            // holding the given permission.
                            if (!dragInternal) {
                                Intent("oplus.intent.action.ACTION_DRAG_FILE_CHANGED").apply {
                                    putExtra("DRAG_APP_PACKAGE", activity.packageName)
                                    activity.sendBroadcast(this, "com.oplus.permission.safe.PROTECT")
                                }
                            }
                        }

                        override fun onChanged(
                            context: Context,
                            result: Pair<Int, Any?>,
                        ): Boolean {
                            FileManagerLog.debugWithTag(getTag(), "cutFile onChanged result $result")
                            // Only logs; the outcome is left to FileCutObserver, whereas copy and
                            // save route through handleOnChanged.
                            return super.onChanged(context, result)
                        }

                    })
                }
            }
        }
    }

    override fun pasteFile(
        activity: Activity,
        parseData: DragPayload,
        destPath: String,
    ) {
        FileManagerLog.debugWithTag(
            "FileOperateApi",
            "copyMediaFile uriList = ${parseData.uriList().size} folderPathList = ${parseData.folderPathList().size} ,  destPath $destPath"
        )
        (activity as BaseVMActivity).lifecycleScope.launch(Dispatchers.IO) {
            // Copy filters the items like cut does. shareFile does not filter.
            val collectedFiles =
                collectSelectedPaths(activity, parseData, true).let { filterValidFiles(it) }
            ensureDirectory(destPath)
            withContext(Dispatchers.Main) {
                // Paste builds a FileActionCopy with no extra flags and no permission check,
                // unlike cutMediaFile.
                FileActionCopy(activity as LifecycleOwner, collectedFiles, DestPathHolder(destPath)).apply {
                    execute(object : FileCopyObserver(activity) {
                        override fun onDismissed() {
                            FileManagerLog.debugWithTag(
                                getTag(),
                                "copyMediaFile onActionReloadData"
                            )
                        }

                        override fun onFinished() {
                            FileManagerLog.debugWithTag(getTag(), "copyMediaFile onActionCancelled")
                            activity.onRefreshData()
                        }

                        override fun onFailed(result: Boolean, data: Any?) {
                            FileManagerLog.debugWithTag(getTag(), "copyMediaFile onActionDone")
                            activity.onRefreshData()
                        }

                        override fun onChanged(
                            context: Context,
                            result: Pair<Int, Any?>,
                        ): Boolean {
                            // Special result codes are screened by handleOnChanged; every other
                            // code falls back to the FileCopyObserver default.
                            return handleOnChanged(activity, result) {
                                super.onChanged(context, result)
                            }
                        }

                    })
                }
            }
        }
    }

    /**
     * Returns a new NormalFileOperateController on each call; nothing is cached here.
     */
    override fun createNormalFileOperate(
        lifecycle: Lifecycle,
        fileOperate: Int,
        viewModel: SelectionViewModel,
        selectMemberId: Int?,
    ): FileActionCallback = NormalFileOperateController(
        lifecycle,
        fileOperate,
        viewModel,
        selectMemberId
    )

    /**
     * 过滤非法的文件，如果出现同级和目录，则取目录文件
     */
    override fun filterValidFiles(fileList: List<*>): ArrayList<FileItem> {
        // The cast is not checked per element; a non-FileItem entry throws ClassCastException when
        // the loop first reads it as a FileItem.
        @Suppress("UNCHECKED_CAST")
        val fileBeanList = fileList as List<FileItem>
        val resultFileList: ArrayList<FileItem> = ArrayList()
        val pathDeep: HashMap<String, Int> = HashMap()
        var minLevel = Int.MAX_VALUE
        // 路径长度的最小值,最短路径
        for (fb in fileBeanList) {
            // Depth is the number of separator-split pieces of an existing directory's path; files
            // and missing paths are not measured. For /a/b the split gives an empty first piece,
            // then a and b, so the depth is 3.
            val path = fb.path
            if (!path.isNullOrEmpty() && File(path).isDirectory) {
                val split = path.split(File.separator)
                if (split.isNotEmpty()) {
                    pathDeep[path] = split.size
                    minLevel = minLevel.coerceAtMost(split.size)
                }
            }
        }

        // Every directory at the smallest depth is kept. With no directory at all, the input is
        // returned unchanged, including items with null or empty paths.
        val allLevels = pathDeep.filterValues { it == minLevel }.keys.toList()
        if (allLevels.isEmpty()) {
            resultFileList.addAll(fileBeanList)
            return resultFileList
        }
        // allLevels comes from a HashMap, so when several shallowest directories have different
        // parents, which one supplies the reference parent does not follow input order.
        val firstLevelPath = allLevels[0]
        val firstLevel = File(firstLevelPath)
        // The second pass keeps input order. A file survives only if its parent equals the
        // reference parent, and a directory only if it is among the shallowest; deeper folders,
        // other files and null paths are dropped. Example: directories /a/b and /a/b/c plus file
        // /a/x.txt give depths 3 and 4, so the result is /a/b and /a/x.txt.
        for (fileBean in fileBeanList) {
            val pathS = fileBean.path
            if (!pathS.isNullOrEmpty()) {
                val path = File(pathS)
                if (path.isFile && path.parent == firstLevel.parent) {
                    resultFileList.add(fileBean)
                }
                if (path.isDirectory && allLevels.contains(pathS)) {
                    resultFileList.add(fileBean)
                }
            }
        }
        return resultFileList
    }

    /**
     * Items are appended in a fixed order: URIs, texts, HTML, folders, file paths, then other
     * paths. A null entry in a URI or path list throws NullPointerException through the non-null
     * assertion.
     */
    override fun collectSelectedPaths(
        activity: Activity,
        parseData: DragPayload,
        removeOFile: Boolean,
    ): ArrayList<FileItem> {
        val pathList = ArrayList<FileItem>()
        if (parseData.uriList().size > 0) {
            for (uri in parseData.uriList()) {
                // removeOFile selects the URI conversion: getFileBeanFromUri for cut and paste,
                // getFileBeanForSave for shareFile.
                val localFile = if (removeOFile) {
                    FileOperateUtil.getFileBeanFromUri(activity, uri!!)
                } else {
                    FileOperateUtil.getFileBeanForSave(activity, uri!!)
                }
                pathList.add(localFile)
            }
        }
        var fileName: String
        if (parseData.textList().size > 0) {
            // Text and HTML keep separate counters that start at 0, so the first text and the
            // first HTML both use index 0 and differ only by extension. Each entry is written out
            // by saveTextToFile and wrapped in a DestPathHolder built from the value it returns.
            var index = 0
            for (text in parseData.textList()) {
                fileName = FileOperateUtil.buildFileName(index++, ".txt")
                val file: FileItem = DestPathHolder(FileOperateUtil.saveTextToFile(text, activity, fileName))
                pathList.add(file)
            }
        }
        if (parseData.htmlList().size > 0) {
            var index = 0
            for (html in parseData.htmlList()) {
                fileName = FileOperateUtil.buildFileName(index++, ".html")
                val file: FileItem = DestPathHolder(FileOperateUtil.saveTextToFile(html, activity, fileName))
                pathList.add(file)
            }
        }
        // Folder, file and other paths are wrapped as given, without an existence check;
        // filterValidFiles drops missing ones only when a directory is among the items.
        if (parseData.folderPathList().size > 0) {
            for (path in parseData.folderPathList()) {
                val file = DestPathHolder(path!!)
                pathList.add(file)
            }
        }
        if (parseData.filePathList().size > 0) {
            for (path in parseData.filePathList()) {
                val fileItem = DestPathHolder(path!!)
                pathList.add(fileItem)
            }
        }
        if (parseData.otherPathList().size > 0) {
            for (path in parseData.otherPathList()) {
                val fileItem = DestPathHolder(path!!)
                pathList.add(fileItem)
            }
        }
        FileManagerLog.debugWithTag("FileOperateApi", "getFileBeanList size: ${pathList.size}")
        return pathList
    }

    /**
     * Delegates to OpenFileFactory with the arguments unchanged.
     */
    override fun createOpenIntent(
        context: Context,
        type: Int,
        localFileUri: Uri,
        filePath: String,
    ): Intent = OpenFileFactory.getOpenFileIntent(
        context,
        type,
        localFileUri,
        filePath
    )

    override fun moveFiles(
        activity: Activity,
        labelId: Long,
        fileBeanList: ArrayList<*>,
    ) {
        (activity as BaseVMActivity).lifecycleScope.launch(Dispatchers.IO) {
            // Attaches the given items to the label with labelId. The label is read on IO, and an
            // unknown id ends the coroutine without any message to the user.
            val labelEntry = FileLabelDbHelper.getLabelById(labelId)
            FileManagerLog.debugWithTag(
                "FileOperateApi",
                "addLabel labelId $labelId"
            )
            if (labelEntry == null) {
                FileManagerLog.debugWithTag(
                    "FileOperateApi",
                    "addLabel -> labelEntry is null, return"
                )
                return@launch
            }

            // Label statistics change only when insertLabelEntries reports a new mapping.
            // Re-adding files that already carry the label therefore shows no toast and leaves
            // useCount and lastUsedTime untouched.
            @Suppress("UNCHECKED_CAST")
            if (insertLabelEntries(fileBeanList as List<FileItem>, labelEntry)) {
                labelEntry.useCount = labelEntry.useCount + 1
                labelEntry.lastUsedTime = System.currentTimeMillis()
                FileLabelDbHelper.updateLabel(labelEntry)
                // The toast and the onActivityCreated call run on the main thread; without an
                // injected ActivityCallbacks only the toast appears.
                withContext(Dispatchers.Main) {
                    ToastUtils.show(StringRes.label_add_files_successed)
                    val am = Injector.injectFactory<ActivityCallbacks>()
                    am?.onActivityCreated(activity)
                }
            }
        }
    }

    override fun shareFile(
        activity: Activity,
        parseData: DragPayload,
        destPath: String,
    ) {
        FileManagerLog.debugWithTag(
            "FileOperateApi",
            "saveFile uriList = ${parseData.uriList().size} textList = ${parseData.textList().size} htmlList = ${parseData.htmlList().size}"
        )
        (activity as BaseVMActivity).lifecycleScope.launch(Dispatchers.IO) {
            // Unlike cut and paste, the collected items are not filtered, and URIs are converted
            // with getFileBeanForSave.
            val collectedFiles = collectSelectedPaths(activity, parseData, false)
            ensureDirectory(destPath)
            // With nothing collected, no action runs and no observer callback fires, so the
            // activity is not refreshed.
            if (collectedFiles.size > 0) {
                withContext(Dispatchers.Main) {
                    FileActionSave(activity as LifecycleOwner, collectedFiles, DestPathHolder(destPath)).execute(object :
                        FileCopyObserver(activity) {
                        override fun onDismissed() {
                            FileManagerLog.debugWithTag(getTag(), "onActionReloadData")
                        }

                        override fun onFinished() {
                            FileManagerLog.debugWithTag(getTag(), "onActionCancelled")
                            activity.onRefreshData()
                        }

                        override fun onFailed(result: Boolean, data: Any?) {
                            FileManagerLog.debugWithTag(getTag(), "onActionDone")
                            activity.onRefreshData()
                        }

                        override fun onChanged(
                            context: Context,
                            result: Pair<Int, Any?>,
                        ): Boolean {
                            return handleOnChanged(activity, result) {
                                super.onChanged(context, result)
                            }
                        }

                    })
                }
            }
        }
    }

    /**
     * Returns false for the codes it treats as errors and otherwise whatever success returns. For
     * -1000 it passes the second value to handleCopyError when that value is a String, or null
     * otherwise. For -1001 it defers to success only when the second value is a Pair, and
     * otherwise reports a copy failure.
     */
    private fun handleOnChanged(
        activity: Activity,
        result: Pair<Int, Any?>,
        success: () -> Boolean,
    ): Boolean {
        FileManagerLog.debugWithTag("FileOperateApi", "handleOnChanged result $result")
        return when (result.first) {
            -1000 -> {
                FileOperateUtil.handleCopyError(activity, result.second as? String)
                false
            }

            -1001 -> {
                if (result.second is Pair<*, *>) {
                    success.invoke()
                } else {
                    FileOperateUtil.notifyCopyFailed()
                    false
                }
            }

            else -> success.invoke()
        }
    }

    /**
     * Existing mappings for the label are fetched in one query over all non-null paths, and
     * matching items are skipped. Each remaining item is checked again by a single-path lookup
     * before it is queued.
     */
    private fun insertLabelEntries(
        fileBeanList: List<FileItem>,
        fileLabel: FileLabel,
    ): Boolean {
        val resultFileLabelMappingList = ArrayList<FileLabelMapping>()
        val requestFilePathList = ArrayList<String?>()
        for (fileBean in fileBeanList) {
            fileBean.path?.takeIf { it != null }?.let { requestFilePathList.add(it) }
        }
        val existFileList = FileLabelMappingDbHelper.getFileByLabelIdAndPathList(
            fileLabel.id,
            requestFilePathList
        )
        for (fileBean in fileBeanList) {
            if (existFileList != null && existFileList.contains(fileBean.path)) {
                continue
            }
            // A null path is stored as an empty string.
            val fileLabelMapping = FileLabelMapping(
                0L,
                labelId = fileLabel.id,
                filePath = fileBean.path ?: "",
                localType = fileBean.fileType,
                mimeType = fileBean.mimeType,
                timestamp = System.currentTimeMillis(),
                mediaDuration = MediaDurationUtil.getMediaDuration(fileBean),
            )
            // The elvis operator queues the mapping only when no row matches both label and path;
            // mediaDuration has already been read from the item before this check.
            FileLabelMappingDbHelper.getFileByLabelIdAndPath(
                fileLabelMapping.labelId,
                fileLabelMapping.filePath
            ) ?: resultFileLabelMappingList.add(fileLabelMapping)
        }
        // The batch insert is called even when the list is empty.
        FileLabelMappingDbHelper.insertFileLabelMappingEntities(resultFileLabelMappingList)
        // The return is true only if something was inserted. moveFiles relies on this.
        return resultFileLabelMappingList.isNotEmpty()
    }

}
