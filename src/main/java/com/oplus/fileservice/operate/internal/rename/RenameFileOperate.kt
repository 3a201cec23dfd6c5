/*
 * Renames one file or directory in place, keeping it in its parent directory, then updates the
 * media index for both the old and the new path. operate checks the request's first source entry
 * and the cancel flag, then hands off to executeAction. executeAction takes the new name from the
 * target's display name, renames the file and, only on success, calls updateMediaStore. On Android
 * R and later, scans of non-media files block the caller until the scanner reports back or two
 * seconds pass, coordinated through lock.
 */
package com.oplus.fileservice.operate.internal.rename

import app.activity.ActivityCallbacks
import android.content.Context
import com.velvatra.common.fileutils.FileMediaHelper
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.utils.AndroidVersion
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.LogUtils
import app.compat.MediaScannerCompat
import app.fileinfo.DestPathHolder
import app.filelist.FileItem2
import app.fileops.operate.BaseFileOperate
import app.fileops.operate.FileInfo
import app.fileops.operate.OperateResult
import operate.OperateRequest
import operate.OperationResult
import app.transfer.fileExists
import app.transfer.toDownloadTask
import java.io.File

open class RenameFileOperate(private val context: Context) : BaseFileOperate() {
  /**
   * Shared by the scan callback and the waiting caller; it guards the pending-scan counter and
   * carries the wait/notify handshake.
   */
  private val lock = Object()

  override fun operate(operateRequest: OperateRequest): OperationResult {
    LogUtils.debugWithTag(LOG_TAG, "run -> operateRequest = $operateRequest ")
    // Only the first source entry is renamed; any further entries are ignored, and a null or empty
    // list yields an invalid-source result.
    val source = operateRequest.sourceFileInfo?.getOrNull(0)
    LogUtils.debugWithTag(LOG_TAG, "run -> fileInfo = $source")
    if (source == null) return OperationResult(false, OperateResult.invalidSourceFileInfo())

    LogUtils.debugWithTag(LOG_TAG, "run -> info = $source")
    val data = source.data
    if (data == null) return OperationResult(false, OperateResult.invalidSourceFileInfo())

    LogUtils.debugWithTag(LOG_TAG, "run -> data = $data")
    if (!fileExists(data)) {
      LogUtils.debugWithTag(LOG_TAG, "run -> file not exists")
      return OperationResult(false, OperateResult.fileNotExist())
    }

    LogUtils.debugWithTag(LOG_TAG, "run -> isCancelled = $isCancelled")
    if (isCancelled) return OperationResult(false, OperateResult.operateCancelled())

    return operateRequest.targetFileInfo?.let { executeAction(source, it) }
      ?: OperationResult(false, OperateResult.invalidTargetFileInfo())
  }

  open fun executeAction(sourceFileInfo: FileInfo, targetFileInfo: FileInfo): OperationResult {
    LogUtils.info(LOG_TAG, "executeAction -> source = $sourceFileInfo ; target = $targetFileInfo")
    val newFileName = targetFileInfo.displayName
    LogUtils.info(LOG_TAG, "executeAction -> newFileName = $newFileName")
    return if (newFileName.isNullOrEmpty()) {
      OperationResult(false, OperateResult.invalidTargetFileInfo())
    } else {
      if (renameFile(sourceFileInfo, newFileName)) {
        LogUtils.info(LOG_TAG, "executeAction -> rename success")
        val sourceTaskInfo = sourceFileInfo.toDownloadTask()
        // 2 marks the item as a directory
        if (File(File(sourceFileInfo.data).parent, newFileName).isDirectory) sourceTaskInfo.itemType = 2
        updateMediaStore(sourceTaskInfo, newFileName)
        OperationResult(true, OperateResult.ok())
      } else {
        LogUtils.info(LOG_TAG, "executeAction -> rename failure")
        OperationResult(false, OperateResult.operateFailure())
      }
    }
  }

  override fun onFinished(result: OperationResult) {
    LogUtils.debugWithTag(LOG_TAG, "afterRun -> result = $result")
  }

  override fun release() {

  }

  private fun wakeWaiter() {
    // notify must be called while holding the monitor, or it throws IllegalMonitorStateException.
    synchronized(lock) { lock.notify() }
  }

  private fun renameFile(sourceFileInfo: FileInfo, newName: String?): Boolean =
    try {
      if (newName.isNullOrEmpty() || newName.isBlank()) false
      else {
        val source = sourceFileInfo.data?.let { File(it) }
        // The new file stays in the source's parent directory; renameTo signals failure by
        // returning false, and a null data path or a thrown exception also yields false.
        source?.renameTo(File(source.parent, newName)) == true
      }
    } catch (e: Exception) {
      false
    }

  private fun ArrayList<String>.sendMultiDirMediaScannerAndWait() {
    LogUtils.debugWithTag("RenameFileOperate", "sendMediaScanner: sendMultiDirMediaScanner")
    var totalCount = size
    // Each completed scan decrements the counter under the lock; with two paths the first callback
    // leaves 1, and the second reaches 0 and wakes the caller.
    MediaScannerCompat.sendMultiDirMediaScanner(this, "_rename") { _, _ ->
      if (synchronized(lock) { --totalCount } == 0) {
        try {
          wakeWaiter()
        } catch (e: Exception) {
          LogUtils.warnWithTag("RenameFileOperate", "onScanCompleted failed, ${e.message}")
        }
      }
    }
    try {
      // Reading the counter under the same lock means callbacks that already finished are not
      // missed, and the wait is skipped. The 2000 ms cap limits how long a scanner that never
      // calls back can hold up the rename.
      synchronized(lock) { if (totalCount > 0) lock.wait(2000) }
    } catch (e: Exception) {
      LogUtils.debugWithTag(LOG_TAG, "sendMediaScanner interrupted")
    }
  }

  @Suppress("InlinedApi")
  private fun updateMediaStore(sourceFileInfo: FileItem2, newName: String) {
    // The new path is stored first and the old path second, and showMessage at the end reads them
    // in that order.
    val pathList = ArrayList<String>(2)
    if (!sourceFileInfo.path.isNullOrEmpty()) {
      pathList.add(File(File(sourceFileInfo.path!!).parent, newName).absolutePath)
      pathList.add(sourceFileInfo.path!!)
    }

    if (AndroidVersion.isAndroidR()) {
      // Media files and empty path lists are scanned without waiting; other files wait for their
      // scan to complete.
      if (pathList.isEmpty() || FileTypeHelper.isMediaFile(sourceFileInfo.path)) {
        MediaScannerCompat.sendMultiDirMediaScanner(pathList, "_rename")
      } else {
        pathList.sendMultiDirMediaScannerAndWait()
      }
    } else {
      // Before R, a non-media file gets its name changed directly in the media database before the
      // scan is sent.
      if (!FileTypeHelper.isMediaFile(sourceFileInfo.path)) {
        val newFileName = File(File(sourceFileInfo.path!!).parent, newName).absolutePath
        val destPathHolder = DestPathHolder(newFileName)
        FileMediaHelper.updateFileNameInMediaDB(context, sourceFileInfo, destPathHolder)
      }
      MediaScannerCompat.sendMultiDirMediaScanner(pathList, "_rename")
    }
    Injector.injectFactory<ActivityCallbacks>()?.showMessage(pathList[1], pathList[0])
  }

  companion object {
    private const val LOG_TAG = "RenameFileOperate"
  }
}
