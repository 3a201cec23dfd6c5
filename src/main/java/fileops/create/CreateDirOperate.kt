/*
 * Creates a folder, named by the target's display name, inside the source directory by reusing the
 * rename operation's flow, and on success records the new folder in the media database.
 * executeAction saves the created item in createdInfo and onFinished reads it later, so onFinished
 * depends on executeAction having run on the same instance.
 */
package fileops.create

import android.content.Context
import app.filelist.FileItem2
import app.fileops.operate.FileInfo
import app.fileops.operate.OperateResult
import app.transfer.toDownloadTask
import com.velvatra.common.fileutils.FileMediaHelper
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.utils.FileManagerLog
import com.oplus.fileservice.operate.internal.rename.RenameFileOperate
import operate.OperationResult
import java.io.File

/**
 * 创建目录操作
 */
class CreateDirOperate(
    context: Context
) : RenameFileOperate(context) {

    private val context4: Context = context

    // 最近一次创建的目录信息，用于完成后写入媒体库
    private var createdInfo: FileItem2? = null

    override fun executeAction(
        sourceFileInfo: FileInfo,
        targetFileInfo: FileInfo
    ): OperationResult {
        FileManagerLog.debugWithTag(
            "CreateDirOperate",
            "executeAction -> source = $sourceFileInfo ; target = $targetFileInfo"
        )

        val sourceData = sourceFileInfo.data
        // Fails early when the source path is null, empty or not an existing directory.
        if (sourceData.isNullOrEmpty() || !toFile(sourceData).isDirectory) {
            return OperationResult(false, OperateResult.invalidSourceFileInfo())
        }

        // The source info is changed in place: for example, data /sdcard/Docs with display name
        // New becomes /sdcard/Docs/New.
        sourceFileInfo.data = "${sourceFileInfo.data}${File.separator}${targetFileInfo.displayName}"
        val task = sourceFileInfo.toDownloadTask()
        // It is stored before the null check, so a failed conversion leaves createdInfo null and
        // onFinished skips the media insert.
        createdInfo = task
        if (task == null) {
            return OperationResult(false, OperateResult.invalidSourceFileInfo())
        }

        return if (JavaFileHelper.makeDirectories(task)) {
            OperationResult(true, OperateResult.ok())
        } else {
            OperationResult(false, OperateResult.operateFailure())
        }
    }

    fun toFile(sourceFileData: String): File {
        return File(sourceFileData)
    }

    /**
     * Only a successful result whose created item has a path gets written to the media database.
     */
    override fun onFinished(result: OperationResult) {
        if (result.isSuccess) {
            val path = createdInfo?.path ?: return
            FileMediaHelper.insertFileMediaDB(context4, path, "_create_folder")
        }
    }

    override fun release() {
    }

    companion object
}
