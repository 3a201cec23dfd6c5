package servicebase

import android.content.Context
import app.fileops.operate.FileInfo
import fileservice.FileServiceRunnable
import operate.OperateRequestBase

/**
 * The file service: runs posted tasks, moves and renames files, and queues requests that can be
 * cancelled by their id. stop is called once the service has nothing more to do for the request.
 */
abstract class FileServiceBase {
    abstract fun postTask(runnable: FileServiceRunnable)

    abstract fun cutFiles(context: Context, sourceFileInfos: List<FileInfo?>, targetFileInfo: FileInfo): Int

    abstract fun renameFile(context: Context, sourceFileInfo: FileInfo, targetFileInfo: FileInfo): Int

    abstract fun enqueueRequest(context: Context, request: OperateRequestBase, stop: () -> Unit)

    abstract fun cancelUniqueRequest(context: Context, requestId: String, stop: () -> Unit)
}
