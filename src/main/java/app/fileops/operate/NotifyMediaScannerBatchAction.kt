/*
 * Collects distinct paths and hands them to MediaScannerCompat in one call per batch, tagged with
 * the scan scene. A batch is sent once it reaches batchSize paths or 20000 summed characters, and
 * any remainder is sent only when flush is called.
 */
package app.fileops.operate

import app.compat.MediaScannerCompat
import com.velvatra.common.utils.LogUtils

/**
 *  1. 批量通知媒体库扫描
 *  2. 可配置批量大小，避免频繁触发媒体库扫描
 */
internal class NotifyMediaScannerBatchAction constructor(
    private val mScanScene: String,
    private val batchSize: Int = 50
) {

    private val pendingPaths = ArrayList<String>()
    private var pendingChars = 0

    fun addPath(pending: String) {
        LogUtils.d(TAG, "add path: $pending")
        // A path already pending is ignored and adds nothing to either count.
        if (!pendingPaths.contains(pending)) {
            pendingPaths.add(pending)
            pendingChars += pending.length

            if (pendingPaths.size >= batchSize || pendingChars >= 20000) {
                LogUtils.d(
                    TAG,
                    "ready to flush: ${pendingPaths.size}, $pendingChars"
                )
                flush()
            }
        }
    }

    fun flush() {
        LogUtils.d(TAG, "start to flush: ${pendingPaths.size}")
        if (pendingPaths.isNotEmpty()) {
            MediaScannerCompat.sendMultiDirMediaScanner(pendingPaths, mScanScene)
            pendingPaths.clear()
            pendingChars = 0
        }
    }

    companion object {
        private const val TAG = "NotifyMediaScannerBatchAction"
    }
}
