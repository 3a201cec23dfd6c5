/*
 * Deletes files given as FileInfo entries. Their non-null data paths are reported to
 * ActivityCallbacks, wrapped in DestPathHolder and deleted one at a time through a
 * FileDeleteHelper. Each success is also added to deleter, either a MediaStore-backed DeleteAction
 * or a DeleteMediaAction, which receives onFull once the loop ends. A path equal to the ColorOS
 * root is renamed to the hidden root before deletion. The task succeeds only when no item failed
 * or was skipped.
 */
package com.oplus.fileservice.operate.internal.delete

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import app.activity.ActivityCallbacks
import app.filelist.FileItem2
import app.fileops.operate.FileInfo
import app.fileops.operate.OperateResult
import com.velvatra.common.fileutils.FileDeleteHelper
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.utils.FileTraceUtil
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.LogUtils
import app.fileinfo.DestPathHolder
import operate.OperationResult
import recycle.bin.RecycleBinManager

internal class InternalDelete(
    context: Context,
    useUriAction: Boolean = false
) : DeleteRequestFactory {

    /**
     * Both roots are filled on the first createDeleteTask and then kept for the life of the
     * instance.
     */
    private var externalRoot: String? = null
    private var hiddenRoot: String? = null

    /**
     * useUriAction picks the deleter. The URI variant targets the external Files table with
     * deletedata=false appended as a query parameter and identifies rows by the DATA column.
     */
    private val deleter = if (useUriAction) {
        val resolver = context.applicationContext.contentResolver
        val extDeleteUri: Uri = MediaStore.Files.getContentUri("external")
            .buildUpon()
            .appendQueryParameter("deletedata", "false")
            .build()
        DeleteAction(resolver, extDeleteUri, MediaStore.Files.FileColumns.DATA)
    } else {
        DeleteMediaAction()
    }
    private var fileHelper: FileDeleteHelper? = null

    override fun createDeleteTask(fileInfos: List<FileInfo>?): OperationResult {
        LogUtils.d(TAG, "delete -> fileInfos = $fileInfos")
        val list = ArrayList<String>()
        // Entries with null data are dropped silently. Only a null list returns
        // invalidSourceFileInfo.
        fileInfos?.forEach {
            it.data?.apply { list.add(this) }
        } ?: return OperationResult(false, OperateResult.invalidSourceFileInfo())

        fileHelper = FileDeleteHelper()

        if (externalRoot == null) {
            externalRoot = Environment.getExternalStorageDirectory().absolutePath + "/ColorOS"
        }

        if (hiddenRoot == null) {
            hiddenRoot = Environment.getExternalStorageDirectory().absolutePath + "/.ColorOS"
        }

        // Any exception during deletion becomes operateFailure instead of propagating.
        return try {
            deletePaths(list)
        } catch (e: Exception) {
            LogUtils.w(TAG, "delete -> failed = " + e.message)
            OperationResult(false, OperateResult.operateFailure())
        }
    }

    private fun deleteFileInfos(
        paths: List<FileItem2>
    ): OperationResult {
        var isNeedNotifyScan = false
        var notFoundCount = 0
        var isNeedShowRecycleDoubleCheckDialog = false

        val totalCount = paths.size
        var finishedCount = 0
        var isDeleted = true

        // Every branch increments finishedCount, so totalCount - finishedCount ends at zero and
        // failure rests on notFoundCount or the recycle-bin flag. For example, three items with
        // one of status 101 give notFoundCount 1 and a failed result.
        paths.forEach { item ->
            val path = item.path
            // 状态为101、103的文件不删除，按失败计
            if (item.status == 101 || item.status == 103) {
                finishedCount++
                notFoundCount++
            } else if (!path.isNullOrEmpty()) {
                // 检测目录中是否有文件夹
                if (!deleter.hasDir && item.isDirectory) {
                    deleter.hasDir = true
                }
                // 删除后需要打点
                val category = item.category
                // 若指定的是外置目录,则转储到隐藏目录
                if (path == externalRoot && hiddenRoot != null) {
                    // If the rename fails, isDeleted stays false and the item counts as a failure.
                    // On success the hidden-root holder is deleted instead of the original item.
                    val destPathHolder = DestPathHolder(hiddenRoot!!)
                    isDeleted = false
                    // 重命名成功后将隐藏目录的文件添加到manager manager进行删除管理
                    if (JavaFileHelper.renameFile(item, hiddenRoot!!)) {
                        isDeleted = fileHelper?.delete(destPathHolder) ?: true
                        FileTraceUtil.getInstance().traceAction("mark_delete", category, path)
                    }
                } else {
                    // A failed delete of a recycle-bin directory or root raises a flag that also
                    // fails the whole result.
                    isDeleted = fileHelper?.delete(item) ?: true
                    if (!isDeleted) {
                        if (RecycleBinManager.isRecycleDirectory(path) ||
                            RecycleBinManager.isRecycleRoot(path)
                        ) {
                            isNeedShowRecycleDoubleCheckDialog = true
                        }
                    } else {
                        // 真正的删除成功才需要等待扫描
                        if (category == 4) {
                            isNeedNotifyScan = true
                        }
                        FileTraceUtil.getInstance().traceAction("mark_delete", category, path)
                    }
                }
                if (isDeleted) {
                    // deleter receives the original path, even when the file went through the
                    // hidden root.
                    deleter.add(path)
                    finishedCount++
                } else {
                    finishedCount++
                    notFoundCount++
                }
            } else {
                finishedCount++
                notFoundCount++
            }
        }
        // Called once after all items, so deleter handles what add collected in one go.
        deleter.onFull()

        if (isNeedNotifyScan) {
            FileTraceUtil.getInstance().traceAtThisMoment()
        }

        return if (isNeedShowRecycleDoubleCheckDialog ||
            (totalCount - finishedCount) + notFoundCount > 0
        ) {
            OperationResult(false, OperateResult.operateFailure())
        } else {
            OperationResult(true, OperateResult.ok())
        }
    }

    private fun deletePaths(
        fileItems: ArrayList<String>
    ): OperationResult {
        val paths = fileItems.map { path ->
            DestPathHolder(path)
        }
        // The paths are submitted before any deletion is attempted, whatever the outcome.
        Injector.injectFactory<ActivityCallbacks>()?.submitList(fileItems)

        return deleteFileInfos(paths)
    }

    companion object {

        private const val TAG = "Delete"
    }
}
