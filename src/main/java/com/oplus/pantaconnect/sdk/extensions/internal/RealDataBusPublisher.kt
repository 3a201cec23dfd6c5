/*
 * Turns each DataBusClients call into a CompletableFuture task run by supplyAsync on its default
 * executor. Any reply whose resultCode is not SUCCESS becomes a ServerRemoteException, so the
 * returned future completes exceptionally instead of yielding a value. The callback form of create
 * registers the subscriber-availability observer before creating the publisher; release removes
 * the publisher for the same topic.
 */
package com.oplus.pantaconnect.sdk.extensions.internal

import com.oplus.pantaconnect.sdk.ResultCode
import com.oplus.pantaconnect.sdk.exception.ServerRemoteException
import com.oplus.pantaconnect.sdk.extensions.DataBusPublisher
import com.oplus.pantaconnect.sdk.extensions.PublishEventCallback
import com.oplus.pantaconnect.sdk.extensions.Topic
import java.util.concurrent.CompletableFuture

class RealDataBusPublisher(
    override val topic: Topic,
    private val clients: DataBusClients = DataBusClientsImpl()
) : DataBusPublisher {
    override fun create(callback: PublishEventCallback): CompletableFuture<DataBusPublisher> {
        return CompletableFuture.supplyAsync {
            // Registered first, and not undone here if the create request below fails.
            clients.observeSubscriber(topic, callback::onSubscriberAvailable)
            val result = clients.createPublisher(topic)
            if (result.resultCode != ResultCode.SUCCESS) {
                // Thrown inside the task, so get() reports it wrapped in ExecutionException.
                throw ServerRemoteException(result.errorCode.number, result.message)
            }
            // Returning itself lets callers chain publish after create completes.
            this@RealDataBusPublisher
        }
    }

    override fun create(): CompletableFuture<DataBusPublisher> {
        return CompletableFuture.supplyAsync {
            val result = clients.createPublisher(topic)
            if (result.resultCode != ResultCode.SUCCESS) {
                throw ServerRemoteException(result.errorCode.number, result.message)
            }
            this@RealDataBusPublisher
        }
    }

    override fun publish(payload: String): CompletableFuture<Boolean> {
        return CompletableFuture.supplyAsync {
            val result = clients.publish(topic, payload)
            if (result.resultCode != ResultCode.SUCCESS) {
                throw ServerRemoteException(result.errorCode.number, result.message)
            }
            // Reached only on success, so this future never yields false.
            true
        }
    }

    override fun release(): CompletableFuture<Boolean> {
        return CompletableFuture.supplyAsync {
            val result = clients.removePublisher(topic)
            if (result.resultCode != ResultCode.SUCCESS) {
                throw ServerRemoteException(result.errorCode.number, result.message)
            }
            true
        }
    }

    override fun toString(): String {
        return "RealDataBusPublisher(topic=$topic)"
    }
}
