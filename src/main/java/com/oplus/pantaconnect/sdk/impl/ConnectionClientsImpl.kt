/*
 * Sends requests to the connection service through AppIpc and parses each reply into a
 * SealedResult. Discovery and advertising calls send only the agent client's bytes and block until
 * the reply arrives. Agent calls encode the connection id, the agent, an optional payload and a
 * string parameter, and return a future completed on the common fork-join pool. Payload-receiver
 * registration and removal are synchronous and return nothing to the caller.
 */
package com.oplus.pantaconnect.sdk.impl

import callback.OneArgCallback
import com.oplus.pantaconnect.agents.InternalAgentClient
import com.oplus.pantaconnect.sdk.Agent
import com.oplus.pantaconnect.sdk.SealedResult
import com.oplus.pantaconnect.sdk.connection.ConnectionOptions
import com.oplus.pantaconnect.sdk.connection.Payload
import com.oplus.pantaconnect.sdk.discovery.AdvertisingOptions
import com.oplus.pantaconnect.sdk.discovery.DiscoveryOptions
import com.oplus.pantaconnect.sdk.encode
import com.oplus.pantaconnect.sdk.ipc.AppIpc
import com.oplus.pantaconnect.sdk.writeBytesField
import java.util.concurrent.CompletableFuture

/**
 * Each call becomes one AppIpc request named after it. Connection and payload requests carry this
 * connection's id with the agent (and the payload), and run off the caller's thread.
 */
class ConnectionClientsImpl(private val connectionId: Long = 0L) : ConnectionClients {

    /**
     * Wraps AppIpc.remoteRequest and decodes its returned bytes with SealedResult.parseFrom; the
     * optional callback goes along with the request unchanged.
     */
    private fun request(method: String, requestBytes: ByteArray, callback: OneArgCallback? = null): SealedResult =
        SealedResult.parseFrom(AppIpc.remoteRequest(method = method, requestBytes = requestBytes, callback = callback))

    /**
     * Both the encoding and the IPC call run inside supplyAsync, so neither blocks the caller; an
     * exception from either completes the future exceptionally.
     */
    private fun Agent.request(method: String, payload: Payload? = null, param: String = ""): CompletableFuture<SealedResult> =
        CompletableFuture.supplyAsync { request(method, toRequestBytes(payload, param)) }

    /**
     * The field order is fixed: connection id, agent bytes, payload bytes (an empty array when
     * there is no payload), then param. For example, close(agent, "timeout") writes the id, the
     * agent, an empty payload field and "timeout".
     */
    private fun Agent.toRequestBytes(payload: Payload? = null, param: String = ""): ByteArray = encode {
        writeLong(connectionId)
        writeBytesField(toByteArray())
        writeBytesField(payload?.toByteArray() ?: ByteArray(0))
        writeUTF(param)
    }

    /**
     * Discovery and advertising calls block the calling thread until AppIpc returns.
     */
    override fun startDiscovery(client: InternalAgentClient, discoveryOptions: DiscoveryOptions): SealedResult =
        request("startDiscovery", client.toByteArray())

    override fun stopDiscovery(agentClient: InternalAgentClient): SealedResult =
        request("stopDiscovery", agentClient.toByteArray())

    override fun startAdvertising(client: InternalAgentClient, advertisingOptions: AdvertisingOptions): SealedResult =
        request("startAdvertising", client.toByteArray())

    override fun stopAdvertising(agentClient: InternalAgentClient): SealedResult =
        request("stopAdvertising", agentClient.toByteArray())

    /**
     * Connection requests send an empty payload field and an empty param.
     */
    override fun requestConnection(agent: Agent, options: ConnectionOptions) = agent.request("requestConnection")

    override fun acceptConnection(agent: Agent, options: ConnectionOptions) = agent.request("acceptConnection")

    override fun rejectConnection(agent: Agent) = agent.request("rejectConnection")

    /**
     * The decision travels as the text "true" or "false" in the param field.
     */
    override fun authResponse(agent: Agent, accept: Boolean) = agent.request("authResponse", param = accept.toString())

    /**
     * The close reason travels in the param field.
     */
    override fun close(agent: Agent, reason: String) = agent.request("close", param = reason)

    /**
     * The request carries one callback, payloadCallback; the service has no way to reach the
     * transfer, error and complete callbacks through it.
     */
    override fun registerPayloadReceiver(
        agent: Agent,
        payloadCallback: OneArgCallback,
        transferCallback: OneArgCallback?,
        errorCallback: OneArgCallback?,
        completeCallback: OneArgCallback?
    ) {
        // Runs on the caller's thread; the SealedResult is not passed back, since the method
        // returns Unit.
        request("registerPayloadReceiver", agent.toRequestBytes(), payloadCallback)
    }

    override fun unregisterPayloadReceiver(agent: Agent) {
        // Sends no callback, only the agent fields with an empty payload and param.
        request("unregisterPayloadReceiver", agent.toRequestBytes())
    }

    /**
     * Payload requests put the payload's bytes in the third field and leave param empty.
     */
    override fun sendPayload(agent: Agent, payload: Payload) = agent.request("sendPayload", payload)

    override fun acceptPayload(agent: Agent, payload: Payload) = agent.request("acceptPayload", payload)

    override fun rejectPayload(agent: Agent, payload: Payload) = agent.request("rejectPayload", payload)

    override fun cancelPayload(agent: Agent, payload: Payload) = agent.request("cancelPayload", payload)
}
