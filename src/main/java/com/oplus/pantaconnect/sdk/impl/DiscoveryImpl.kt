/*
 * Starts and stops advertising and discovery for one SDK client. Each request runs on the common
 * fork-join pool and reports its outcome through a CompletableFuture<Boolean>. The start calls
 * register the caller's service under this instance's clientId with the Provider or Seeker role.
 * They pass a listener that parses raw bytes into an AgentEvent and hands it to handleEvents with
 * the caller's callback. The stop calls pass the same clientId through buildAgentClient. Any
 * non-SUCCESS status becomes a ServerRemoteException, so the returned future completes
 * exceptionally instead of with false.
 */
package com.oplus.pantaconnect.sdk.impl

import com.oplus.pantaconnect.agents.AgentEvent
import com.oplus.pantaconnect.agents.Role
import com.oplus.pantaconnect.sdk.ResultCode
import com.oplus.pantaconnect.sdk.connection.ConnectionCallback
import com.oplus.pantaconnect.sdk.discovery.AdvertisingOptions
import com.oplus.pantaconnect.sdk.discovery.Discovery
import com.oplus.pantaconnect.sdk.discovery.DiscoveryCallback
import com.oplus.pantaconnect.sdk.discovery.DiscoveryOptions
import com.oplus.pantaconnect.sdk.exception.ServerRemoteException
import com.oplus.pantaconnect.sdk.logger.SdkLogger
import java.util.concurrent.CompletableFuture

/**
 * <pre>
 *     desc    : discovery impl.
 * </pre>
 */
class DiscoveryImpl(
    private val agentsRegister: AgentsRegister = agentRegister,
    private val connectionClients: ConnectionClients = createConnectionClients()
) : Discovery {
    private val logger = SdkLogger.getDefault("DiscoveryImpl")

    /**
     * Derived from the identity hash of this instance, so it stays the same for the object's
     * lifetime and is what the start and stop calls made on it share.
     */
    override val clientId: String
        get() = getIdentityHash()

    private fun getIdentityHash(): String = System.identityHashCode(this).toString()

    override fun startAdvertising(
        serviceId: String,
        options: AdvertisingOptions,
        callback: ConnectionCallback
    ): CompletableFuture<Boolean> {
        logger.info("startAdvertising, serviceId, $serviceId")
        return CompletableFuture.supplyAsync {
            // Each incoming byte array is parsed and dispatched before the listener returns true;
            // if parseFrom throws, the exception leaves the listener instead.
            val client = agentsRegister.registerAgents(clientId, serviceId, Role.Provider) { bytes ->
                val event = AgentEvent.parseFrom(bytes)
                handleEvents(callback, event)
                true
            }

            val status = connectionClients.startAdvertising(client, options)
            if (status.resultCode != ResultCode.SUCCESS) {
                throw ServerRemoteException(status.errorCode.number, status.message)
            }
            true
        }
    }

    override fun startDiscovery(
        serviceId: String,
        options: DiscoveryOptions,
        callback: DiscoveryCallback
    ): CompletableFuture<Boolean> {
        logger.printPTCSdkInfo()
        logger.info("startDiscovery, serviceId, $serviceId")
        return CompletableFuture.supplyAsync {
            // Same flow as advertising but registered as Seeker, so parsed events reach the
            // DiscoveryCallback.
            val client = agentsRegister.registerAgents(clientId, serviceId, Role.Seeker) { bytes ->
                val event = AgentEvent.parseFrom(bytes)
                handleEvents(callback, event)
                true
            }

            val status = connectionClients.startDiscovery(client, options)
            if (status.resultCode != ResultCode.SUCCESS) {
                throw ServerRemoteException(status.errorCode.number, status.message)
            }
            true
        }
    }

    override fun stopAdvertising(): CompletableFuture<Boolean> {
        return CompletableFuture.supplyAsync {
           // A client is built again from clientId rather than reusing the one returned at
           // registration.
           val status = connectionClients.stopAdvertising(buildAgentClient(clientId))
            if (status.resultCode != ResultCode.SUCCESS) {
                throw ServerRemoteException(status.errorCode.number, status.message)
            }
            true
        }
    }

    override fun stopDiscovery(): CompletableFuture<Boolean> {
        return  CompletableFuture.supplyAsync {
            val status =  connectionClients.stopDiscovery(buildAgentClient(clientId))
            if (status.resultCode != ResultCode.SUCCESS) {
                throw ServerRemoteException(status.errorCode.number, status.message)
            }
            true
        }
    }

}
