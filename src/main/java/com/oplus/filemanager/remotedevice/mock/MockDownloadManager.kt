/*
 * Simulates a download for the mock device manager. startDownload starts a worker thread that
 * raises a shared progress counter by one each second, reports it through the callback, and maps
 * it onto one of the requested files with notifyEachFileProgress. pauseDownload clears the allowed
 * flag so the worker parks itself, and continueDownload sets it and unparks the thread.
 * cancelDownload sets the cancelled flag and unparks the thread, so the loop ends without a final
 * result. All state lives in this singleton, so a second start resets the counters and replaces
 * the thread reference.
 */
package com.oplus.filemanager.remotedevice.mock

import com.velvatra.common.utils.LogUtils
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.LockSupport
import kotlin.concurrent.thread
import remotedevice.DownloadCallback
import remotedevice.OperationCallback

object MockDownloadManager {
    private const val TAG = "MockDownloadMgr"
    /**
     * startDownload never resets this flag, so a pause issued before a start leaves the new worker
     * parked until continueDownload.
     */
    private var downloadAllowed = AtomicBoolean(true)
    @Volatile
    private var cancelled = false
    @Volatile
    private var progress = 0
    @Volatile
    private var downloadThread: Thread? = null

    // Splits the overall progress evenly across the files and reports the current file's share
    private fun notifyEachFileProgress(progress: Int, downloadFilePaths: List<String>, callback: DownloadCallback?) {
        val size = downloadFilePaths.size
        // Requires a non-empty list of at most 100 paths so that each is non-zero; with three
        // paths each is 33.
        val each = 100 / size
        var eachProgress = progress % each
        var index = progress / each
        // Exact multiples count as the end of the previous file, not 0% of the next: with each 33,
        // progress 33 gives index 0 at 33 instead of index 1 at 0.
        if (eachProgress == 0) {
            index--
            eachProgress = each
        }
        // The remainder of 100 / size runs past the last file: with three files, progress 100
        // gives index 3 and eachProgress 1, which is clamped here to index 2 at 1.
        val byIndex = index.coerceAtMost(size -1)
        LogUtils.debugWithTag(
            TAG,
            "progressEachFile progress:$progress size:$size each:$each -> current:$byIndex x $eachProgress %"
        )
        callback?.onFileProgress(downloadFilePaths[byIndex], 1, eachProgress.toFloat())
    }

    // Simulates a download on a background thread, one percent per second
    fun startDownload(downloadFilePaths: List<String>, callback: DownloadCallback?): Int {
        LogUtils.errorWithTag(TAG, "startDownload")
        cancelled = false
        progress = 0
        thread {
            downloadThread = Thread.currentThread()
            // progress and cancelled are shared by all calls. Both are reset when startDownload is
            // called, and progress also returns to 0 when a run reaches 100 without being cancelled.
            while (!cancelled && progress < 100) {
                if (!downloadAllowed.get()) {
                    // park may return on unpark or spuriously, and continue re-checks both
                    // cancelled and the flag before any progress is counted.
                    LockSupport.park()
                    continue
                }
                progress++
                callback?.onProgress(progress)
                notifyEachFileProgress(progress, downloadFilePaths, callback)
                Thread.sleep(1000)
            }
            // A cancelled run ends here without calling the callback, because cancelDownload
            // reports its own result.
            if (!cancelled) {
                callback?.onResult(1, 1002)
                progress = 0
            }
        }

        // Returns at once, before the worker reports any progress.
        return 0
    }

    fun cancelDownload(callback: OperationCallback?) {
        LogUtils.errorWithTag(TAG, "cancelDownload")
        cancelled = true
        LockSupport.unpark(downloadThread)
        callback?.onResult(2, 1000)
    }

    fun pauseDownload(callback: OperationCallback?) {
        LogUtils.errorWithTag(TAG, "pauseDownload")
        downloadAllowed.set(false)
        callback?.onResult(3, 1000)
    }

    fun continueDownload(callback: OperationCallback?) {
        LogUtils.errorWithTag(TAG, "continueDownload")
        downloadAllowed.set(true)
        LockSupport.unpark(downloadThread)
        callback?.onResult(4, 1000)
    }

}
