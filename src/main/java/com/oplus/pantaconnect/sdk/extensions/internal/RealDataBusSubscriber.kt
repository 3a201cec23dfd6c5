/*
 * Runs subscriber operations as supplyAsync tasks over DataBusClients, failing the future with
 * ServerRemoteException when a reply's resultCode is not SUCCESS. Both subscribe forms register
 * the message listener before asking for the subscriber to be created, and differ only in whether
 * the publishing device id reaches the callback. release removes the subscriber for the topic.
 */
package com.oplus.pantaconnect.sdk.extensions.internal

import com.oplus.pantaconnect.sdk.ResultCode
import com.oplus.pantaconnect.sdk.exception.ServerRemoteException
import com.oplus.pantaconnect.sdk.extensions.DataBusSubscriber
import com.oplus.pantaconnect.sdk.extensions.MessageCallback
import com.oplus.pantaconnect.sdk.extensions.MessageExtensionCallback
import com.oplus.pantaconnect.sdk.extensions.Topic
import java.util.concurrent.CompletableFuture

class RealDataBusSubscriber(
    override val topic: Topic,
    private val clients: DataBusClients = DataBusClientsImpl()
) : DataBusSubscriber {
    override fun subscribe(callback: MessageCallback): CompletableFuture<DataBusSubscriber> {
        return CompletableFuture.supplyAsync {
            // pubDeviceId is dropped for this callback type; the listener stays registered even if
            // creation below fails.
            clients.subscribe(topic) { receivedTopic, message, _ ->
                callback.onReceive(receivedTopic, message)
            }
            val result = clients.createSubscriber(topic)
            if (result.resultCode != ResultCode.SUCCESS) {
                throw ServerRemoteException(result.errorCode.number, result.message)
            }
            this@RealDataBusSubscriber
        }
    }

    override fun subscribe(callback: MessageExtensionCallback): CompletableFuture<DataBusSubscriber> {
        return CompletableFuture.supplyAsync {
            // Same order as above, but the device id is passed through.
            clients.subscribe(topic) { receivedTopic, message, pubDeviceId ->
                callback.onReceive(receivedTopic, message, pubDeviceId)
            }
            val result = clients.createSubscriber(topic)
            if (result.resultCode != ResultCode.SUCCESS) {
                throw ServerRemoteException(result.errorCode.number, result.message)
            }
            // Returning itself lets callers release it later from the completed future.
            this@RealDataBusSubscriber
        }
    }

    override fun release(): CompletableFuture<Boolean> {
        return CompletableFuture.supplyAsync {
            val result = clients.removeSubscriber(topic)
            if (result.resultCode != ResultCode.SUCCESS) {
                throw ServerRemoteException(result.errorCode.number, result.message)
            }
            // Reached only on success, so the value is never false.
            true
        }
    }

    override fun toString(): String {
        return "RealDataBusSubscriber(topic=$topic)"
    }
}
