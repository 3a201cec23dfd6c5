/*
 * Turns file-transfer callbacks into DownloadCallback events while watching whether the remote
 * device is still connected. Each onProgress records a per-file state in stateSet and forwards a
 * percentage; onStart forwards only rising indices, and onComplete passes the status straight
 * through. registerDevice must run first so that onDeviceUpdate can match the device id. When the
 * device is seen as disconnected, in onDeviceUpdate or in onStart, resetTask reports result 1002
 * and drops the listener, so every later callback reaches no one.
 */
package app.download

import remotedevice.DeviceStatusListener
import remotedevice.DownloadCallback
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.OnceRunnable
import com.oplus.remotecontrol.remotecontrolsdk.callback.FileTransferCallback
import remote.device.RemoteDeviceManager
import remote.device2.RemoteDeviceInfo
import java.util.concurrent.ConcurrentHashMap

class DownloadFileCallbackWrapper(callback: DownloadCallback?) : FileTransferCallback, DeviceStatusListener {
    /**
     * Keyed by the normalized path, never null, because ConcurrentHashMap rejects null keys and
     * null values.
     */
    private val stateSet: MutableMap<String?, Int?> = ConcurrentHashMap<String?, Int?>()
    private var listener: DownloadCallback? = null
    private var deviceId = ""
    private var isConnected: Boolean = true
    /**
     * Starts at -1 so that an onStart with index 0 is forwarded.
     */
    private var lastProgress = -1
    private var state = 0
    /**
     * The lazy delegate builds the OnceRunnable on first use and hands back the same instance
     * every time, so both disconnect paths share it.
     */
    private val resetLazy = lazy<OnceRunnable> { OnceRunnable { this.reset() } }
    private val resetTask by resetLazy

    init {
        listener = callback
    }

    private fun getState(fileName: String?): Int {
        // A file with no recorded state counts as 1 (in progress), so its first callback is
        // processed.
        return stateSet[fileName] ?: 1
    }

    override fun onProgress(fileName: String?, progress: Long, total: Long) {
        FileManagerLog.debugWithTag(TAG, "onProgressEachFile: path:" + fileName + " -> " + progress + "/" + total + " isConnected:" + isConnected)
        val path = fileName ?: ""

        val oldState = getState(path)
        // Once a file is in an error or completed state, its later callbacks, including a repeated
        // final one, are dropped.
        if (DownloadCallback.isErrorState(oldState)) {
            return
        }
        if (DownloadCallback.isCompleted(oldState)) {
            return
        }

        // file states: 1 in progress, 2 done, 3 interrupted by disconnection
        var state = 1
        // Completion wins over disconnection: progress equal to total gives 2 even when
        // isConnected is false.
        if (progress == total) {
            state = 2
        } else if (!isConnected) {
            state = 3
        }
        stateSet.put(path, state)
        // Example: progress 50 of total 200 gives 50 / 200 * 100 = 25f; progress equal to total,
        // including 0 of 0, skips the division and gives 100f.
        val len = if (progress != total) (progress * 1.0f / total * 100) else 100f
        listener?.onFileProgress(fileName, state, len)
    }

    override fun onStart(index: Int) {
        FileManagerLog.debugWithTag(TAG, "onProgress: " + index + " last:" + lastProgress + " isConnected:" + isConnected)

        // A start that arrives after a disconnect fires the reset instead of reporting progress.
        if (!isConnected) {
            resetTask.run()
            return
        }
        // Only forwards increasing indices: after index 3, a repeated 3 or a late 2 is ignored.
        if (lastProgress < index) {
            lastProgress = index
            listener?.onProgress(index)
        }
    }

    override fun onComplete(status: Int) {
        FileManagerLog.debugWithTag(TAG, "onResult: " + status + " isConnect:" + isConnected)
        listener?.onResult(1, status)
    }

    fun registerDevice(deviceId: String) {
        this.deviceId = deviceId
        // The id is stored before subscribing, so an update that arrives right away can already be
        // matched.
        RemoteDeviceManager.addCallback(this)
    }

    /** The state of the whole download: 1 once the device took it on. */
    fun updateState(state: Int) {
        this.state = state
    }

    private fun reset() {
        listener?.onResult(1, 1002)
        // Clearing the listener turns every later listener call in this class into a no-op.
        listener = null
    }

    override fun onDeviceAdded(list: MutableList<RemoteDeviceInfo>) {
    }

    override fun onDeviceRemoved(list: MutableList<RemoteDeviceInfo>) {
    }

    override fun onDeviceUpdate(list: MutableList<RemoteDeviceInfo>) {
        var deviceInfo: RemoteDeviceInfo? = null
        // If the list holds the id more than once, the last matching entry wins.
        list.forEach {
            if (it.deviceId?.equals(deviceId) == true) {
                deviceInfo = it
            }
        }
        val info = deviceInfo
        if (info != null) {
            // Only status 2 counts as connected. An update with no matching entry leaves
            // isConnected as it was.
            isConnected = info.deviceStatus == 2
            FileManagerLog.debugWithTag(TAG, "onDeviceUpdate status:" + info.deviceStatus + " isConnected:" + isConnected)

            if (!isConnected) {
                resetTask.run()
            }
        }
    }

    companion object {
        private const val TAG = "DownloadFileCallbackWrapper"
    }
}
