/*
 * Runs when the delayed disconnect request comes due and drops the remote connection unless that
 * has become unnecessary.
 */
package com.oplus.filemanager.category.remotedevice.disconect

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.velvatra.common.utils.Injector
import remotedevice.DeviceManager
import remote.device2.RemoteDeviceInfo

class DisconnectWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {
    companion object {
        private const val TAG = "DisconnectWorker"
    }

    override fun onStopped() {
        // Called when WorkManager stops this request while it is running, for example when a later
        // enqueue replaces it.
        Log.d(TAG, "onStopped $id")
        super.onStopped()
    }

    override fun doWork(): Result {
        Log.d(TAG, "doWork ID: $id start")
        // State is read again here because it may have changed during the delay; a running
        // download or no connected device skips the disconnect.
        val deviceManager = Injector.injectFactory<DeviceManager>()
        val currentLinkInfo: RemoteDeviceInfo? = deviceManager?.getConnectedDevice()
        val currentDeviceId = currentLinkInfo?.deviceId
        val isFileDownloading = currentDeviceId?.let { deviceManager?.isFileDownloading(it) } ?: false
        if (isFileDownloading == true) {
            Log.d(TAG, "doWork ID: $id fileDownloading, not disconnect")
        } else if (currentLinkInfo != null) {
            deviceManager?.disconnect()
        } else {
            Log.d(TAG, "doWork ID: $id no currentLinkInfo, not disconnect")
        }
        Log.d(TAG, "doWork ID: $id end")
        // Success is returned on every path, so WorkManager never retries this request.
        return Result.success()
    }
}
