package com.oplus.pantaconnect.sdk.extensions.internal

import com.oplus.pantaconnect.sdk.SealedResult
import com.oplus.pantaconnect.sdk.extensions.Topic

/**
 * The data bus requests a publisher or subscriber sends to the connection service.
 */
interface DataBusClients {
    fun createPublisher(topic: Topic): SealedResult

    fun createSubscriber(topic: Topic): SealedResult

    fun observeSubscriber(topic: Topic, callback: (Topic, Boolean) -> Unit)

    fun publish(topic: Topic, payload: String?): SealedResult

    fun removePublisher(topic: Topic): SealedResult

    fun removeSubscriber(topic: Topic): SealedResult

    fun subscribe(topic: Topic, callback: (Topic, String, String) -> Unit)
}
