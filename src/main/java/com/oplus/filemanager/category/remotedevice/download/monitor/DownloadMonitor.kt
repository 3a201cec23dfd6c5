/*
 * Base for download monitors: it receives DownloadCallback events, keeps the current task and
 * turns raw result codes into finished, failed, paused and cancelled hooks that subclasses
 * display. The task comes from startMonitor or setCurrentTask and is passed to every hook, so
 * hooks get null until one of those has run. Only a success result sets the finished flag that
 * subclasses read in cancelMonitor.
 */
package com.oplus.filemanager.category.remotedevice.download.monitor

import android.app.Service
import com.oplus.filemanager.category.remotedevice.download.service.DownloadTaskInfo
import remotedevice.DownloadCallback
import remote.device.OperateBase

/**
 * 下载进度虚基类
 */
abstract class DownloadMonitor(val service: Service) : DownloadCallback {

    /**
     * Set only on success and never cleared, so once true it stays true for this monitor.
     */
    private var finished: Boolean = false
    private var currentTask: DownloadTaskInfo? = null


    val isFinished get() = finished


    /**
     * 下载完成
     */
    abstract fun onDownloadFinished(info: DownloadTaskInfo?)

    /**
     * 下载失败
     */
    abstract fun onDownloadFailed(info: DownloadTaskInfo?, failMsg: String)

    /**
     * 下载取消
     */
    open fun onDownloadCancelled(info: DownloadTaskInfo?) {

    }

    /**
     * 下载暂停
     */
    open fun onDownloadPaused(info: DownloadTaskInfo?) {

    }


    /**
     * @param progress 下载进度
     * @param info 下载任务
     */
    abstract fun onProgressUpdate(progress: Float, info: DownloadTaskInfo?)


    open fun startMonitor(taskInfo: DownloadTaskInfo) {
        currentTask = taskInfo
    }

    fun setCurrentTask(task: DownloadTaskInfo) {
        currentTask = task
    }


    /**
     * Only operate code 1 is handled. Checks run in order, so a code that matches several tests
     * takes the first branch: success, then network error, then 1001 (ignored), then paused, then
     * cancelled. A code matching none of them makes no call.
     */
    override fun onResult(operateCode: Int, resultCode: Int) {
        if (operateCode != 1) return
        if (OperateBase.isSuccess(resultCode)) {
            finished = true
            onDownloadFinished(currentTask)
        } else if (OperateBase.isNetworkError(resultCode)) {
            // Failures pass a fixed message string, not the result code.
            onDownloadFailed(currentTask, "\u7f51\u7edc\u9519\u8bef")
        } else if (1001 == resultCode) {
            // 该结果码不做处理
        } else if (OperateBase.isPaused(resultCode)) {
            onDownloadPaused(currentTask)
        } else if (OperateBase.isCancelled(resultCode)) {
            onDownloadCancelled(currentTask)
        }

    }

    abstract fun cancelMonitor()

    override fun onFileProgress(path: String, index: Int, progress: Float) {

    }

    /**
     * Only the type changes, not the scale; for example 42 becomes 42.0.
     */
    override fun onProgress(progress: Int) {
        onProgressUpdate(progress * 1F, currentTask)
    }


}
