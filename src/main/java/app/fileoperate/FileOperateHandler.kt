/*
 * Serves file-operation requests that arrive over a Messenger and runs them on the main looper. A
 * message with what 2 is the only request acted on: the handler stores its replyTo, makes a unique
 * id, replies at once with what 1 and the id, then queues the request bundle with FileServiceImpl.
 * When the service calls the completion lambda, the same response Message is reused with what 2
 * and an empty bundle and sent to the messenger captured at enqueue time. Every other code falls
 * through to Handler's default handling.
 */
package app.fileoperate

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import com.velvatra.common.utils.FileManagerLog
import java.util.UUID
import fileservice.FileServiceImpl
import operate.fromBundle

class FileOperateHandler(private val context: Context) : Handler(Looper.getMainLooper()) {
    /**
     * Holds the replyTo of the most recent request. Each operation's completion goes to the
     * replyTo captured when that operation was enqueued.
     */
    private var replyMessenger: Messenger? = null
    private fun executeRequest(context: Context?, data: Bundle?, requestId: String, msg: Message) {
        // A null bundle returns without queuing anything, so the client gets the id but never a
        // completion message.
        if (data == null) return
        val request = fromBundle(data)
        FileManagerLog.debugWithTag(
            TAG,
            "executeRequest -> operateRequest = $request"
        )
        request.requestId = requestId
        val messenger = replyMessenger
        // A null context falls back to the one given to the constructor.
        FileServiceImpl.instance.enqueueRequest(context ?: this.context, request, {
            FileManagerLog.debugWithTag(
                TAG,
                "executeRequest -> send msg to stop FileOperateService"
            )
            // Reuses the response Message that already carried the id, replacing its code and its
            // bundle.
            msg.what = 2
            msg.data = Bundle()
            try {
                messenger?.send(msg)
            } catch (e: RemoteException) {
                FileManagerLog.errorWithTag(
                    TAG,
                    "executeRequest -> send message error: $e"
                )
            }
        })
    }

    private fun generateRequestId(): String {
        // The id has the form "<millis>_<random UUID>", so two requests made in the same
        // millisecond still get different ids.
        val requestId = System.currentTimeMillis().toString() + "_" + UUID.randomUUID().toString()
        return requestId
    }

    private fun replyClient(msg: Message, requestId: String) {
        FileManagerLog.debugWithTag(
            TAG,
            "replyClient -> requestId = " + requestId
        )
        val data = Bundle()
        // The client reads the id from the "result" key.
        data.putString("result", requestId)
        msg.data = data
        msg.what = 1
        try {
            // With no replyTo on the request, no reply is sent and nothing is reported.
            replyMessenger?.send(msg)
        } catch (e: RemoteException) {
            FileManagerLog.errorWithTag(
                TAG,
                "replyClient -> error: $e"
            )
        }
    }

    private fun replyMessage(msgRequest: Message): Message {
        var msgRespond: Message = Message.obtain()
        FileManagerLog.debugWithTag(
            TAG,
            "replyMessage -> msg = " + msgRequest.what
        )
        if (msgRequest.what == 2) {
            try {
                replyMessenger = msgRequest.replyTo
                val requestId: String = generateRequestId()
                // The id goes out before the work starts, so it reaches the client before the
                // completion reply that reuses the same message. A null bundle skips execution,
                // but the client still receives an id.
                replyClient(msgRespond, requestId)
                executeRequest(context, msgRequest.data, requestId, msgRespond)
            } catch (e: RemoteException) {
                FileManagerLog.errorWithTag(
                    TAG,
                    "onBind -> replyTo error: " + e.message
                )
            }
        } else {
            // Any code other than 2 goes to the base Handler.handleMessage, which does nothing.
            super.handleMessage(msgRequest)
        }
        return msgRespond
    }

    override fun handleMessage(msg: Message) {
        try {
            // The Message that replyMessage returns is not used here.
            replyMessage(msg)
        } catch (e: RemoteException) {
            FileManagerLog.errorWithTag(TAG, "handleMessage RemoteException: " + e.message)
        }
    }

    companion object {
        private const val TAG = "FileOperateHandler"
    }
}
