/*
 * Runs as a named FileServiceRunnable that reports an operation type and a set of file paths to a
 * message sync client, waiting up to 10 seconds for the exchange. execute creates and connects the
 * client, registers a state listener, then blocks on a one-shot latch. Once the client is ready,
 * the listener builds a payload with SyncPayloadBuilder and sends it, and each path out of the
 * listener releases the latch.
 */
package app.operation

import android.os.DeadObjectException
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.ALog
import com.oplus.oworksdk.MsgSyncClient
import fileservice.FileServiceRunnable
import listener.CloseListener
import listener.StateCallback
import synergy.SynergyClientBuilder
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class OperateSyncTask(private val operateType: Int, private val paths: HashSet<String>) : FileServiceRunnable(
    "operate-sync-$operateType"
) {
    private val latch = CountDownLatch(1)

    override fun execute() {
        ALog.d(TAG, "runInternal -> operateType = $operateType ; path = $paths")
        val msgSyncClient = SynergyClientBuilder.getInstance()?.createClient(MyApplication.getAppContext()) as? MsgSyncClient
        if (msgSyncClient == null) {
            ALog.d(TAG, "runInternal -> msgSyncClient is null.")
            return
        }
        try {
            // A DeadObjectException here is only logged; the listener is still registered and the
            // wait still happens, so a dead connection ends through onClose or the timeout.
            msgSyncClient.connect()
        } catch (e: DeadObjectException) {
            ALog.d(TAG, "DeadObjectException ${e.message}")
        }

        msgSyncClient.registerSyncState(object : CloseListener {
            override fun onFinish() {
                ALog.d(TAG, "runInternal -> register SyncState onOpen")
                ALog.d(TAG, "runInternal -> ready = ${msgSyncClient.getReadyState()}")
                // Below 2 the client is treated as not ready, so the latch is released at once
                // without sending.
                if (msgSyncClient.getReadyState() < 2) {
                    ALog.d(TAG, "syncResult -> sync client is not ready.")
                    latch.countDown()
                    return
                }
                // Each message gets a fresh id made of the current epoch milliseconds, an
                // underscore and a random UUID, so two sends in the same millisecond still differ.
                val requestId = System.currentTimeMillis().toString() + "_" + UUID.randomUUID().toString()
                val payload: String = SyncPayloadBuilder.buildPathsPayload(requestId, operateType, paths)
                msgSyncClient.syncMessage(requestId, payload, object : StateCallback {
                    override fun onState(state: Int) {
                        ALog.d(TAG, "syncMap -> onFinished = $state")
                        latch.countDown()
                    }
                })
            }

            override fun onClose() {
                ALog.d(TAG, "runInternal -> register SyncState onClose")
                latch.countDown()
            }
        })

        try {
            latch.await(10, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            ALog.e(TAG, "runInternal -> await error = ${e.message}")
        }
    }

    companion object {
        private const val TAG = "OperateSyncTask"
    }
}
