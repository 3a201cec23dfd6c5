/*
 * Runs a remote file search and makes the calling thread wait for the asynchronous answer.
 * searchFiles passes this object as the callback to searchFile and then waits on the lock.
 * onResult fills the shared results list, sets the resultReceived flag and wakes the waiting
 * thread. The caller gets back either the converted list or whatever results holds when the wait
 * ends.
 */
package search2

import com.velvatra.common.utils.FileManagerLog
import com.oplus.remotecontrol.remotecontrolsdk.RemoteControlServiceManager
import com.oplus.remotecontrol.remotecontrolsdk.callback.FileListCallback
import java.util.concurrent.atomic.AtomicBoolean
import model.FileListInfo
import remote.device.converter.DeviceInfoConverter

/**
 * Runs a remote file search and blocks until the result callback arrives or the wait times out.
 */
class SearchFileCallbackWrapper : FileListCallback {

    /**
     * Set by onResult, so a callback that arrives before the wait begins stops the search thread
     * from sleeping.
     */
    private var resultReceived = AtomicBoolean(false)
    private val lock = Object()
    private var results = mutableListOf<Any?>()

    companion object {
        private const val TAG = "SearchFileCallbackWrapper"
    }

    /**
     * The default timeout of 20 * 1000L is 20000 ms.
     */
    fun lockWait(timeout: Long = 20 * 1000L) {
        FileManagerLog.debugWithTag(TAG, "lockWait")
        try {
            // Returns when notified or when the timeout runs out, whichever comes first.
            synchronized(lock) { lock.wait(timeout) }
        } catch (e: InterruptedException) {
            // An interrupt is logged and not rethrown, so searchFiles still returns the current
            // results.
            FileManagerLog.errorWithTagAndThrowable(TAG, "lockWait interrupted", e)
        }
    }

    fun notifyLockReleased() {
        FileManagerLog.debugWithTag(TAG, "notifyLockReleased")
        synchronized(lock) {
            lock.notify()
        }
    }

    fun searchFiles(
        mgr: RemoteControlServiceManager?,
        deviceId: String,
        keyword: String,
        page: Int,
        pageSize: Int
    ): List<Any?> {
        val time0 = System.currentTimeMillis()
        FileManagerLog.debugWithTag(
            TAG,
            "search mgr:${mgr} device:${deviceId} keyword:${keyword} page:${page} start..."
        )
        // If mgr is null, no callback is registered, so the thread waits out the full timeout and
        // returns the list as it stands.
        mgr?.searchFile(deviceId, keyword, pageSize, page, this)
        synchronized(lock) {
            // The flag is checked while the lock is held, and onResult must take the same lock to
            // notify. That notify therefore cannot happen between this check and the wait.
            if (!resultReceived.get()) {
                lockWait()
            }
        }
        val time1 = System.currentTimeMillis()
        FileManagerLog.debugWithTag(
            TAG,
            "search page:${page} end result:${results.size}, cost ${time1 - time0} ms"
        )
        return results
    }

    override fun onResult(resultCode: Int, fileListInfo: List<FileListInfo>) {
        FileManagerLog.debugWithTag(
            TAG,
            "onResult code:${resultCode} list size:${fileListInfo.size}"
        )
        resultReceived.set(true)
        // The list is cleared first, so a result code that does not convert to 0 leaves it empty.
        results.clear()
        if (DeviceInfoConverter.convertResultCode(resultCode) == 0) {
            val tmp = DeviceInfoConverter.convertFileList(fileListInfo)
            results.addAll(tmp)
        }
        notifyLockReleased()
    }
}
