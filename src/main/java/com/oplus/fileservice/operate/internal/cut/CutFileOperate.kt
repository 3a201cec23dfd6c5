/*
 * Moves files to a target in one of two ways. detectException decides whether the move stays on
 * one volume; if it does not, it adds up the source sizes and checks free space at the target.
 * workRun reads that flag, so it relies on detectException having run first. On one volume each
 * item goes through FileCutHelper.cutFile. Otherwise FileCopyHelper.copyRecursive copies it, and
 * copyListener routes each finished item to onDealFileSuccess, which deletes the source. Moved
 * paths are queued in the two scanners and flushed in finishDatabase.
 */
package com.oplus.fileservice.operate.internal.cut

import android.content.Context
import app.activity.ActivityCallbacks
import app.fileops.operate.FileInfo
import app.fileops.operate.NotifyMediaScannerBatchAction
import app.transfer.FileCopyListener
import app.transfer.toDownloadTask
import com.velvatra.common.fileutils.FileUtils2
import com.velvatra.common.utils.AppState
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.LogUtils
import com.oplus.fileservice.operate.internal.ConflictPolicy
import com.oplus.fileservice.operate.internal.copy.BaseCopyCutOperate
import com.oplus.fileservice.operate.internal.copy.FileCopyHelper
import operate.OperationResult
import org.koin.core.component.inject
import java.io.File

internal open class CutFileOperate(val context: Context) : BaseCopyCutOperate() {

    companion object {
        private const val TAG = "CutFileOperate"
    }

    private val localScanner: NotifyMediaScannerBatchAction by lazy {
        NotifyMediaScannerBatchAction("_move")
    }
    val dfsScanner: NotifyMediaScannerBatchAction by lazy {
        NotifyMediaScannerBatchAction("_move")
    }
    /**
     * Set by detectException; a target whose path is null counts as the same volume.
     */
    private var isSameVolume = false
    /**
     * Non-null only when workRun saw isSameVolume true; each entry ends with a separator, so
     * prefix checks match whole path segments.
     */
    private var dirPaths: MutableList<String>? = null
    private var totalLength = 0L
    private var hasSourceFile: Boolean = false
    private var dealFileSucceeded = false
    private var operateDatabase = true

    private val copyListener: FileCopyListener = object : FileCopyListener {
        // The lambda re-reads isCancelled on every invocation, so the copy loops see a cancel
        // mid-file.
        override fun cancelCheck(): () -> Boolean = { isCancelled }

        // Once canceled, a failed item reports false without going through the conflict handling
        // in checkCopyFile.
        override fun checkCopyFile(sourceFile: File, destFile: File): Boolean {
            if (isCancelled) return false
            return this@CutFileOperate.checkCopyFile(sourceFile, destFile)
        }

        override fun dealFileSuccess(sourceFile: File, destFile: File) {
            this@CutFileOperate.onDealFileSuccess(sourceFile, destFile)
        }
    }

    private fun onDealFileSuccess(sourceFile: File, destFile: File) {
        dealFileSucceeded = true
        // An injection failure is only logged; the move goes on without showing the message.
        runCatching { Injector.inject<ActivityCallbacks>().value }
            .onFailure { LogUtils.errorWithTag("Injector", "inject has error:${it.message}") }
            .getOrNull()
            ?.showMessage(sourceFile.absolutePath, destFile.absolutePath)

        if (isSameVolume) {
            if (destFile.isDirectory) {
                dirPaths?.add(sourceFile.absolutePath.let {
                    if (it.endsWith(File.separator)) it else "$it${File.separator}"
                })
            }
        } else {
            // copyRecursive reports a directory only after all its children, and each child's
            // source was already deleted here, so the directory may be empty by the time it is
            // deleted.
            val delete = sourceFile.delete()
            LogUtils.debugWithTag(TAG, "onDealFileSuccess -> delete source file ${delete} : ${sourceFile.absolutePath}")
        }
    }

    override fun detectException(sourceInfos: List<FileInfo>, targetInfo: FileInfo): Any? {
        isSameVolume = targetInfo.path?.let { FileCutHelper.isCutAllowed(sourceInfos, it) } ?: true
        var exceptionMsk = super.detectException(sourceInfos, targetInfo)
        if (exceptionMsk == null) {
            if (!isSameVolume) {
                sourceInfos.forEach { sourceInfo ->
                    sourceInfo.data?.let { data ->
                        totalLength += FileCutHelper.measure(File(data)).first
                    }
                }
                LogUtils.debugWithTag(TAG, "exceptionDetection -> totalLength = $totalLength")
                // A negative sum from measure returns 0 and skips the storage check.
                if (totalLength < 0) {
                    return 0
                }
                // When checkStorageSpace reports a shortage (first is true), the result becomes
                // Pair(2, second).
                FileUtils2.checkStorageSpace(targetInfo.toDownloadTask(), totalLength).apply {
                    if (first) {
                        LogUtils.debugWithTag(TAG, "exceptionDetection: storage is not enough")
                        exceptionMsk = Pair(2, second)
                    }
                }
            }
        }
        return exceptionMsk
    }

    override fun finishDatabase() {
        if (operateDatabase) {
            localScanner.flush()
            dfsScanner.flush()
        }
        // dirPaths is cleared whether or not the scanners were flushed.
        dirPaths?.clear()

    }

    override fun onDealFile(sourceFile: File, destFile: File): Boolean {
        LogUtils.debugWithTag(
                TAG,
                "onDealFile -> sourceFile = $sourceFile ; destFile =$destFile ; mIsSameVolume = $isSameVolume"
        )
        var result: Boolean
        var shouldScan = operateDatabase
        if (isSameVolume) {
            result = FileCutHelper.cutFile(sourceFile, destFile) {
                isPathInDeletedDirs(it)
            }
            LogUtils.debugWithTag(TAG, "onDealFile -> result = $result")
            if (result) {
                onDealFileSuccess(sourceFile, destFile)
            } else {
                checkCopyFile(sourceFile, destFile)
            }
            LogUtils.debugWithTag(TAG, "onDealFile -> shouldScan = $shouldScan")
            // After a same-volume cut, paths are scanned only when the destination exists; the
            // cross-volume branch keeps shouldScan equal to operateDatabase.
            if (shouldScan) {
                shouldScan = destFile.exists()
            }
        } else {
            // copyRecursive reports success and failure itself through copyListener, so this
            // branch calls neither onDealFileSuccess nor checkCopyFile.
            result = FileCopyHelper.copyRecursive(sourceFile, destFile, listener = copyListener)
            LogUtils.debugWithTag(TAG, "onDealFile -> notSameVolume result = $result")
        }
        LogUtils.debugWithTag(TAG, "onDealFile -> shouldScan = $shouldScan")
        if (shouldScan) {
            // Both ends are queued: the new path and the path the file left.
            addScannerPath(destFile.absolutePath)
            addScannerPath(sourceFile.absolutePath)
        }
        return result
    }

    override fun skipFile(sourceFile: File) {
        hasSourceFile = true
    }

    override fun workRun(
        sourceInfos: List<FileInfo>,
        targetInfo: FileInfo,
        denyPolicy: ConflictPolicy
    ): OperationResult {
        operateDatabase = AppState.isDatabaseOperation(context, targetInfo.path)
        LogUtils.debugWithTag(
                TAG,
                "workRun -> mIsOperateDatabase = $operateDatabase ; isSameVolume = $isSameVolume"
        )
        if (isSameVolume) {
            dirPaths = mutableListOf()
        }
        return super.workRun(sourceInfos, targetInfo, denyPolicy)
    }

    fun addScannerPath(path: String) {
        // Paths under /mnt/dfs/ go to their own scanner, so each batch is flushed on its own.
        if (path.startsWith("/mnt/dfs/")) {
            LogUtils.debugWithTag(TAG, "addScannerPath dfs")
            dfsScanner.addPath(path)
        } else {
            localScanner.addPath(path)
        }
    }

    /**
     * For a stored "/a/b/", "/a/b/x" matches and "/a/bc" does not; with no list, as in a
     * cross-volume move, nothing matches.
     */
    fun isPathInDeletedDirs(path: String): Boolean {
        return dirPaths?.any { path.startsWith(it) } ?: false
    }
}
