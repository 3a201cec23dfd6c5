/*
 * Wraps one established connection to a remote agent and turns each payload operation into a
 * ConnectionClients call keyed by that agent. The default clients are created for the given
 * connectionId. Cancel, accept and reject run on the common pool and block there on the inner
 * future, so a failure there fails the returned future. Sending completes a separate future with
 * the payload id decoded from the reply. Receiver registration runs in the background, and only
 * log lines show its result.
 */
package com.oplus.pantaconnect.sdk.impl

import android.net.Uri
import com.oplus.pantaconnect.sdk.Agent
import com.oplus.pantaconnect.sdk.ResultCode
import com.oplus.pantaconnect.sdk.connection.ConnectionReceiver
import com.oplus.pantaconnect.sdk.connection.Payload
import com.oplus.pantaconnect.sdk.connection.RemoteConnection
import com.oplus.pantaconnect.sdk.logger.SdkLogger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CompletableFuture

/**
 * <pre>
 *     desc    : remote connection impl.
 * </pre>
 */
class RemoteConnectionImpl(
    override val agent: Agent,
    override var isClosed: Boolean,
    override var isCancelled: Boolean,
    private var connectionId: Long = 0L,
    private val connectionClients: ConnectionClients = ConnectionClientsImpl(connectionId = connectionId),
) : RemoteConnection {

    val logger = SdkLogger.getDefault("RemoteConnection")

    override fun cancelPayload(payloadId: Int): CompletableFuture<Boolean> {
        return CompletableFuture.supplyAsync {
            // Only payloadId comes from the caller; the type is always FILE whatever kind of
            // payload it was.
            connectionClients.cancelPayload(agent, Payload(Payload.Type.FILE, id = payloadId)).get()
            true
        }
    }

    override fun acceptPayload(payloadId: Int, uri: Uri?): CompletableFuture<Boolean> {
        // A null or Uri.EMPTY target selects STREAM; any other Uri selects FILE and travels with
        // the payload.
        val type = if (uri == null || uri == Uri.EMPTY) {
            Payload.Type.STREAM
        } else {
            Payload.Type.FILE
        }
        logger.info("accept payload, type: $type")
        return acceptPayload(Payload(type, uri, payloadId))
    }

    override fun close(reason: String?) {
        // A null reason is replaced, so the clients layer always gets a non-null string.
        connectionClients.close(agent, reason ?: "no reason.")
    }

    private fun acceptPayload(payload: Payload): CompletableFuture<Boolean> {
        return CompletableFuture.supplyAsync {
            connectionClients.acceptPayload(agent, payload).get()
            true
        }
    }

    /**
     *  Register payload status receiver
     */
    override fun registerConnectionReceiver(receiver: ConnectionReceiver) {
        // The registration result is not returned to the caller; success or failure is only
        // logged. Each callback catches its own exception, so a failing receiver method is logged
        // as a warning without reaching the clients layer. Inside these lambdas, this is the
        // connection itself.
        CompletableFuture.supplyAsync {
            connectionClients.registerPayloadReceiver(agent, {
                try {
                    receiver.onPayloadReceived(this, it)
                } catch (e: Exception) {
                    logger.warning("onPayloadReceived exception: $e")
                }
            }, {
                try {
                    receiver.onPayloadRequest(this, it)
                } catch (e: Exception) {
                    logger.warning("onPayloadRequest exception: $e")
                }
            }, {
                try {
                    receiver.onPayloadTransferUpdate(this, it)
                } catch (e: Exception) {
                    logger.warning("onPayloadTransferUpdate exception: $e")
                }

            }, {
                try {
                    receiver.onConnectionClosed(this, it)
                } catch (e: Exception) {
                    logger.warning("onConnectionClosed exception: $e")
                }
            })
        }.thenAcceptAsync {
            logger.info("register payload receiver success.")
        }.exceptionally { t ->
            logger.error(t.message)
            null
        }
    }

    override fun rejectPayload(payloadId: Int): CompletableFuture<Boolean> {
        return CompletableFuture.supplyAsync {
            connectionClients.rejectPayload(agent, Payload(Payload.Type.FILE, id = payloadId)).get()
            true
        }
    }

    override fun send(payload: Payload): CompletableFuture<Int> {
        // A separate future is returned so the caller gets an Int id instead of the raw status; an
        // error from sendPayload or from decoding is forwarded to it by exceptionally.
        val future = CompletableFuture<Int>()
        connectionClients.sendPayload(agent, payload).thenAcceptAsync {
            if (it.resultCode == ResultCode.SUCCESS) {
                val data = it.data.toByteArray()
                // An empty reply yields id 0; otherwise the first four bytes are read big-endian,
                // for example 00 00 01 02 gives 258, and extra bytes are ignored. One to three
                // bytes make getInt throw, which fails the caller's future.
                val id = if (data.isNotEmpty()) data.toInt32() else 0
                future.complete(id)
            } else {
                future.completeExceptionally(IllegalStateException("send payload failed, resultCode: ${it.resultCode}"))
            }
        }.exceptionally { t ->
            future.completeExceptionally(t)
            null
        }
        return future
    }

    private fun ByteArray.toInt32(): Int {
        val buffer: ByteBuffer = ByteBuffer.wrap(this)
        buffer.order(ByteOrder.BIG_ENDIAN)
        return buffer.getInt()
    }

    override fun toString(): String {
        return buildString {
            append("RemoteConnectionImpl(")
            append("connectionId=$connectionId, ")
            append("serviceId='${agent.serviceId}', ")
            append("displayName=${agent.displayName}")
            append(")")
        }
    }

    /**
     *  Unregister payload status receiver
     */
    override fun unregisterConnectionReceiver(receiver: ConnectionReceiver) {
        CompletableFuture.supplyAsync {
            // Removal is keyed by agent; the outcome is only logged, never returned.
            connectionClients.unregisterPayloadReceiver(agent)
        }.thenAcceptAsync {
            logger.info("unregister payload receiver.")
        }.exceptionally { t ->
            logger.error(t.message)
            null
        }
    }
}
