/*
 * Receives the result of a file operation as a Consumer and sends a reply describing it through a
 * message sync client, blocking the calling thread until that exchange ends or 10 seconds pass.
 * accept hands the result to syncResponse, which connects the client, registers a state listener
 * and waits on a one-shot latch. The listener's callbacks release that latch, and the payload is
 * built by SyncPayloadBuilder.
 */
package app.operation

import android.content.Context
import com.velvatra.common.utils.ALog
import com.oplus.oworksdk.MsgSyncClient
import listener.CloseListener
import listener.StateCallback
import operate.BaseResult
import operate.OperateRequest
import operate.OperateRequestBase
import operate.OperationResult
import synergy.SynergyClientBuilder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.function.Consumer

class OperateReplyTask(private val context: Context, private val requestId: String, private val request: OperateRequestBase) : Consumer<BaseResult> {
    /**
     * Released once by whichever callback ends the exchange first (not ready, send state reported,
     * or close); later countDown calls have no effect.
     */
    private val latch = CountDownLatch(1)

    override fun accept(response: BaseResult) {
        ALog.d(TAG, "accept -> requestId = $requestId response = $response")
        syncResponse(response)
    }

    private fun syncResponse(response: BaseResult) {
        val buffer = SynergyClientBuilder.getInstance()?.createClient(context) as? MsgSyncClient
        if (buffer == null) {
            ALog.d(TAG, "syncResult -> msgSyncClient is null.")
            return
        }
        buffer.connect()
        buffer.registerSyncState(object : CloseListener {

            override fun onFinish() {
                ALog.d(TAG, "syncResult -> register SyncState onOpen")
                // A ready state below 2 counts as not ready, so the latch is released at once and
                // nothing is sent.
                if (buffer.getReadyState() < 2) {
                    ALog.d(TAG, "syncResult -> sync client is not ready.")
                    latch.countDown()
                    return
                }
                // With any other result or request type nothing is sent, and only onClose or the
                // 10-second timeout lets syncResponse return.
                if (response is OperationResult && request is OperateRequest) {
                    val payload: String = SyncPayloadBuilder.buildRequestPayload(requestId, request, response)
                    buffer.syncMessage(requestId, payload, object : StateCallback {

                        override fun onState(state: Int) {
                            ALog.d(TAG, "syncResult -> state = $state")
                            latch.countDown()
                        }
                    })
                }
            }

            override fun onClose() {
                ALog.d(TAG, "syncResult -> register SyncState onClose")
                latch.countDown()
            }
        })
        try {
            latch.await(10, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            ALog.d(TAG, "syncResult -> await error = ${e.message}")
        }
    }

    companion object {
        private const val TAG = "OperateReplyTask"
    }
}
