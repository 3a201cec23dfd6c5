/*
 * Declares the connection operations the SDK delegates. Discovery and advertising are keyed by an
 * InternalAgentClient and answer synchronously with a SealedResult. Connection and payload steps
 * are keyed by an Agent and answer through a CompletableFuture<SealedResult>.
 * registerPayloadReceiver needs a payload callback, while its transfer, error and complete
 * callbacks default to null.
 */
package com.oplus.pantaconnect.sdk.impl

import com.oplus.pantaconnect.agents.InternalAgentClient
import com.oplus.pantaconnect.sdk.Agent
import com.oplus.pantaconnect.sdk.SealedResult
import com.oplus.pantaconnect.sdk.connection.ConnectionOptions
import com.oplus.pantaconnect.sdk.connection.Payload
import com.oplus.pantaconnect.sdk.discovery.AdvertisingOptions
import com.oplus.pantaconnect.sdk.discovery.DiscoveryOptions
import callback.OneArgCallback
import java.util.concurrent.CompletableFuture

interface ConnectionClients {

    /**
     * Start calls take the client plus options, while the matching stop calls take only the
     * client.
     */
    fun startDiscovery(client: InternalAgentClient, discoveryOptions: DiscoveryOptions): SealedResult

    fun stopDiscovery(agentClient: InternalAgentClient): SealedResult

    fun startAdvertising(client: InternalAgentClient, advertisingOptions: AdvertisingOptions): SealedResult

    fun stopAdvertising(agentClient: InternalAgentClient): SealedResult

    fun requestConnection(agent: Agent, options: ConnectionOptions): CompletableFuture<SealedResult>

    fun acceptConnection(agent: Agent, options: ConnectionOptions): CompletableFuture<SealedResult>

    fun rejectConnection(agent: Agent): CompletableFuture<SealedResult>

    fun authResponse(agent: Agent, accept: Boolean): CompletableFuture<SealedResult>

    fun close(agent: Agent, reason: String): CompletableFuture<SealedResult>

    fun registerPayloadReceiver(
        agent: Agent,
        payloadCallback: OneArgCallback,
        transferCallback: OneArgCallback? = null,
        errorCallback: OneArgCallback? = null,
        completeCallback: OneArgCallback? = null
    )

    /**
     * Takes only the agent, so it applies to whatever receiver was registered for that agent.
     */
    fun unregisterPayloadReceiver(agent: Agent)

    fun sendPayload(agent: Agent, payload: Payload): CompletableFuture<SealedResult>

    /**
     * Accept, reject and cancel take the same Agent and Payload pair as sendPayload, each
     * returning its own future.
     */
    fun acceptPayload(agent: Agent, payload: Payload): CompletableFuture<SealedResult>

    fun rejectPayload(agent: Agent, payload: Payload): CompletableFuture<SealedResult>

    fun cancelPayload(agent: Agent, payload: Payload): CompletableFuture<SealedResult>
}
