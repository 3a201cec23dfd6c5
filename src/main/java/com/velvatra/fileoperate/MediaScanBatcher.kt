/*
 * Collects file paths and passes them to MediaScannerCompat.sendMultiDirMediaScanner in batches,
 * tagged with scanScene and scanListener. addPath queues each path and flushes by itself once the
 * batch reaches batchSize paths or 20000 queued characters. Callers call flush once more at the
 * end to send whatever remains.
 */
package com.velvatra.fileoperate

import android.media.MediaScannerConnection
import app.compat.MediaScannerCompat
import com.velvatra.common.utils.LogUtils

/**
 * 媒体扫描批处理器，收集待扫描路径，分批通知媒体扫描。
 */
class MediaScanBatcher(
    private val scanScene: String,
    private val batchSize: Int = 50,
) {
    private val pendingPaths = arrayListOf<String>()
    /**
     * Holds every distinct path ever added and survives flushes, so getPathCount still counts
     * paths already sent.
     */
    private val allPaths = hashSetOf<String>()
    private var pendingCharCount = 0
    var scanListener: MediaScannerConnection.OnScanCompletedListener? = null

    fun addPath(path: String) {
        LogUtils.d(TAG, "add path: $path")
        allPaths.add(path)
        // A path already waiting in this batch is not queued twice. Once flushed, the same path
        // can be queued again.
        if (path !in pendingPaths) {
            pendingPaths.add(path)
            pendingCharCount += path.length
            if (
                pendingPaths.size >= batchSize ||
                pendingCharCount >= 20000
            ) {
                LogUtils.d(
                    TAG,
                    "ready to flush: ${pendingPaths.size}, $pendingCharCount",
                )
                flush()
            }
        }
    }

    fun flush() {
        LogUtils.d(TAG, "start to flush: ${pendingPaths.size}")
        if (pendingPaths.isNotEmpty()) {
            MediaScannerCompat.sendMultiDirMediaScanner(
                pendingPaths,
                scanScene,
                scanListener,
            )
            pendingPaths.clear()
            pendingCharCount = 0
        }
    }

    fun getPathCount(): Int = allPaths.size

    companion object {
        private const val TAG = "NotifyMediaScannerBatchAction"
    }
}
