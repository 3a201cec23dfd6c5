// Stand-in for the connection SDK's remote connection (outside code): one connection to an agent,
// through which payloads are sent, accepted, rejected and cancelled.
package com.oplus.pantaconnect.sdk.connection

import android.net.Uri
import com.oplus.pantaconnect.sdk.Agent
import java.util.concurrent.CompletableFuture

interface RemoteConnection {
    val agent: Agent
    var isClosed: Boolean
    var isCancelled: Boolean

    fun send(payload: Payload): CompletableFuture<Int>

    fun acceptPayload(payloadId: Int, uri: Uri?): CompletableFuture<Boolean>

    fun rejectPayload(payloadId: Int): CompletableFuture<Boolean>

    fun cancelPayload(payloadId: Int): CompletableFuture<Boolean>

    fun registerConnectionReceiver(receiver: ConnectionReceiver)

    fun unregisterConnectionReceiver(receiver: ConnectionReceiver)

    fun close(reason: String?)
}
