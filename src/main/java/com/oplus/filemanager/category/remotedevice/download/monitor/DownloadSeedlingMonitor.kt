/*
 * Reports download state through a card widget from an injected RemoteDeviceManager. startMonitor
 * shows a card at progress 0, progress and result callbacks replace it, and cancelMonitor stops
 * it. When no RemoteDeviceManager can be injected, every call does nothing.
 */
package com.oplus.filemanager.category.remotedevice.download.monitor

import android.app.Service
import app.remote.RemoteDeviceManager
import com.velvatra.common.utils.InjectorUtils
import com.oplus.filemanager.category.remotedevice.download.service.DownloadTaskInfo

private const val TAG = "DownloadSeedlingMonitor"

/**
 * 下载进度回调
 */
class DownloadSeedlingMonitor(context: Service) : DownloadMonitor(context) {
    /**
     * Resolved lazily once; a null result stays null, so later calls keep skipping the widget.
     */
    private val cardWidgetApi: RemoteDeviceManager? by lazy { InjectorUtils.injectFactory<RemoteDeviceManager>() }
    override fun onDownloadFinished(info: DownloadTaskInfo?) {
        info ?: return
        cardWidgetApi?.apply {
            updateCard(
                createCompleteCard(
                    info.downloadFiles[0].first,
                    info.downloadFiles[0].first
                )
            )
        }
    }

    override fun onDownloadFailed(info: DownloadTaskInfo?, failMsg: String) {
        info ?: return
        cardWidgetApi?.apply {
            updateCard(createFailCard(info.downloadFiles[0].first, failMsg))
        }
    }


    override fun onProgressUpdate(progress: Float, info: DownloadTaskInfo?) {
        info ?: return
        cardWidgetApi?.apply {
            // Fractional progress is truncated; for example 57.9 becomes 57.
            updateCard(createCard(info.taskId, progress.toInt(), info.localPaths()))
        }
    }

    override fun cancelMonitor() {
        cardWidgetApi?.stopCard(service)

    }

    /**
     * Returns false when no widget manager is available; otherwise returns what isAvailable
     * reports for this service.
     */
    fun isWidgetShowing(): Boolean {
        return cardWidgetApi?.isAvailable(service) ?: false
    }

    override fun startMonitor(taskInfo: DownloadTaskInfo) {
        super.startMonitor(taskInfo)
        cardWidgetApi?.apply {
            showCard(
                service, createCard(
                    taskInfo.taskId,
                    0,
                    taskInfo.localPaths()
                )
            )
        }
    }
}
