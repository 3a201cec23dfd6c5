/*
 * Declares the data bus contracts: a publisher or subscriber works on one topic, publishes string
 * payloads or subscribes with a plain or device-aware callback, and is released. Every operation
 * completes through a CompletableFuture, and the callbacks are single-method interfaces, so
 * lambdas fit them.
 */
package com.oplus.pantaconnect.sdk.extensions

import java.util.concurrent.CompletableFuture

interface DataBusPublisher {
    val topic: Topic

    fun create(callback: PublishEventCallback): CompletableFuture<DataBusPublisher>

    fun create(): CompletableFuture<DataBusPublisher>

    fun publish(payload: String): CompletableFuture<Boolean>

    fun release(): CompletableFuture<Boolean>
}

interface DataBusSubscriber {
    val topic: Topic

    fun subscribe(callback: MessageCallback): CompletableFuture<DataBusSubscriber>

    fun subscribe(callback: MessageExtensionCallback): CompletableFuture<DataBusSubscriber>

    fun release(): CompletableFuture<Boolean>
}

fun interface PublishEventCallback {
    /**
     * Told whether a subscriber of the topic is available.
     */
    fun onSubscriberAvailable(topic: Topic, available: Boolean)
}

fun interface MessageCallback {
    fun onReceive(topic: Topic, message: String)
}

fun interface MessageExtensionCallback {
    fun onReceive(topic: Topic, message: String, pubDeviceId: String)
}
