/*
 * Schedules, restarts and cancels one named WorkManager request that runs DisconnectWorker ten
 * minutes after it is queued. checkDownloadingAndTrigWork acts as the gate: it queues only when
 * DeviceManager reports a connected device with no file download in progress, then
 * checkAndEnqueueWork inspects any existing request and queues a fresh one. WorkManager comes from
 * getWorkManager, which yields null when SafeWorkManagerInitializer could not set it up;
 * cancelWork and checkAndEnqueueWork then return without scheduling anything.
 */
package com.oplus.filemanager.category.remotedevice.disconect

import android.util.Log
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.Injector
import remotedevice.DeviceManager
import remote.device2.RemoteDeviceInfo

object DisconnectHelper {

    private const val TAG = "DisconnectHelper"

    /**
     * Unique work name shared by lookup, cancel and enqueue; because enqueueing uses REPLACE, at
     * most one unfinished request exists under it.
     */
    private const val DISCONNECT_WORK_NAME = "disconnect_remote_mac"

    @JvmStatic
    fun cancelWork() {
        val workManager = getWorkManager()
        if (workManager == null) {
            Log.e(TAG, "cancelWork: WorkManager is not available, possibly due to storage issues")
            return
        }
        val result = runCatching {
            val workOperation = workManager.cancelUniqueWork(DISCONNECT_WORK_NAME)
            Log.d(TAG, "cancelWork result ${workOperation.state.value}")
        }
        result.onFailure {
            Log.e(TAG, "cancelWork failed: ${it.message}", it)
        }
    }

    @JvmStatic
    fun checkAndEnqueueWork() {
        val workManager = getWorkManager() ?: return
        val workInfoFuture = workManager.getWorkInfosForUniqueWork(DISCONNECT_WORK_NAME)
        Log.d(TAG, "checkAndEnqueWork start")
        // get() blocks the calling thread until the lookup completes, and it sits outside
        // runCatching, so a lookup exception propagates to the caller.
        val list = workInfoFuture.get()
        Log.d(TAG, "checkAndEnqueWork ING")
        if (list.isNullOrEmpty()) {
            Log.d(TAG, "checkAndEnqueWork no workInfo in workManager, just enqueue")
            enqueueWork(workManager)
            return
        }
        // Only the first entry is examined, since finished entries can remain under the name;
        // either way a new request is queued below.
        val workInfo = list.first()
        val id = workInfo.id
        val state = workInfo.state
        val alreadyFinished = state.isFinished
        // Both branches queue a new request, cancelling an unfinished one first. Each call
        // restarts the ten-minute delay: calls at minute 0 and minute 5 leave one request due
        // around minute 15.
        if (!alreadyFinished) {
            Log.d(TAG, "checkAndEnqueWork work not finished, id $id, state $state, cancel and enqueue")
            cancelWork()
            enqueueWork(workManager)
        } else {
            Log.d(TAG, "checkAndEnqueWork work alreadyFinished, id $id, state $state, just enqueue")
            enqueueWork(workManager)
        }
    }

    @JvmStatic
    fun checkDownloadingAndTrigWork() {
        val deviceManager = Injector.injectFactory<DeviceManager>()
        val currentLinkInfo: RemoteDeviceInfo? = deviceManager?.getConnectedDevice()
        val currentDeviceId = currentLinkInfo?.deviceId
        // A missing DeviceManager or device id counts as not downloading; a missing DeviceManager
        // also leaves currentLinkInfo null, so nothing is queued.
        val isFileDownloading = currentDeviceId?.let { deviceManager?.isFileDownloading(it) } ?: false
        Log.d(TAG, "checkDownloadingAndTrigWork isFileDownloading $isFileDownloading, remoteDeviceId $currentDeviceId")
        // While a download runs, any already queued request is left as it is, neither restarted
        // nor cancelled.
        if (isFileDownloading) {
            Log.i(TAG, "checkAndProcessDownloading file downloading, not enqueue disconnectWork")
        } else if (currentLinkInfo != null) {
            checkAndEnqueueWork()
        } else {
            Log.i(TAG, "checkAndProcessDownloading current not link, not enqueue disconnectWork")
        }
    }

    fun enqueueWork(workManager: WorkManager) {
        val result = runCatching {
            val disconnectWorkerBuilder = OneTimeWorkRequest.Builder(DisconnectWorker::class.java)
                .setInitialDelay(10, java.util.concurrent.TimeUnit.MINUTES)
            val disconnectWorker = disconnectWorkerBuilder.build()
            val workOperation = workManager.enqueueUniqueWork(DISCONNECT_WORK_NAME, ExistingWorkPolicy.REPLACE, disconnectWorker)
            Log.d(TAG, "buildOneTimeRequest result ${workOperation.state.value}")
        }
        result.onFailure {
            Log.e(TAG, "buildOneTimeRequest failed: ${it.message}", it)
        }
    }

    /**
     * 安全获取 WorkManager 实例，处理初始化失败的情况
     */
    fun getWorkManager(): WorkManager? {
        if (!SafeWorkManagerInitializer.ensureInitialized(MyApplication.getAppContext())) {
            Log.w(TAG, "WorkManager initialization failed, likely due to storage issues")
            return null
        }
        return SafeWorkManagerInitializer.getWorkManager()
    }
}
