/*
 * Sends every data-bus operation over IPC in the DATA_BUS scope, each carrying an option built
 * from this process id, this object's identity hash and the topic. Request/reply operations parse
 * the returned bytes as a SealedResult and leave its code for the caller to check. The two
 * listening operations instead register a callback that decodes each incoming message and hands it
 * on with the topic rebuilt as a RealTopic.
 */
package com.oplus.pantaconnect.sdk.extensions.internal

import android.os.Process
import com.oplus.pantaconnect.sdk.DataBusOption
import com.oplus.pantaconnect.sdk.InternalDataBusEvent
import com.oplus.pantaconnect.sdk.InternalDataBusPayload
import com.oplus.pantaconnect.sdk.InternalTopic
import com.oplus.pantaconnect.sdk.RequestScope
import com.oplus.pantaconnect.sdk.SealedResult
import com.oplus.pantaconnect.sdk.extensions.Topic
import com.oplus.pantaconnect.sdk.ipc.AppIpc

class DataBusClientsImpl : DataBusClients {
    /**
     * The getter recomputes on each read, but the value is fixed for this object, so all requests
     * from one instance share a client id; a separate instance usually gets a different one.
     */
    private val identityHash: Int
        get() = System.identityHashCode(this)

    private fun Topic.toInternal(): InternalTopic {
        return InternalTopic.newBuilder()
            .setName(name)
            .setTag(tag)
            .build()
    }

    private fun InternalTopic.get(): Topic {
        return RealTopic(name = name, tag = tag)
    }

    /**
     * Built fresh per call; the same three fields go into every operation, and the operation name
     * travels separately.
     */
    private fun Topic.buildDataBusOption(): DataBusOption {
        return DataBusOption.newBuilder()
            .setPid(Process.myPid())
            .setClientId(identityHash)
            .setTopic(toInternal())
            .build()
    }

    /**
     * Returns once the reply bytes are back; callers inspect resultCode themselves.
     */
    override fun createPublisher(topic: Topic): SealedResult {
        return SealedResult.parseFrom(
            AppIpc.remoteRequest(
                scope = RequestScope.DATA_BUS,
                operation = "createPublisher",
                reqData = topic.buildDataBusOption().toByteArray()
            )
        )
    }

    override fun createSubscriber(topic: Topic): SealedResult {
        return SealedResult.parseFrom(
            AppIpc.remoteRequest(
                scope = RequestScope.DATA_BUS,
                operation = "createSubscriber",
                reqData = topic.buildDataBusOption().toByteArray()
            )
        )
    }

    /**
     * Each event is parsed, but only state_sub_available is forwarded; the lambda answers true for
     * every event, ignored ones included.
     */
    override fun observeSubscriber(topic: Topic, callback: (Topic, Boolean) -> Unit) {
        AppIpc.remoteRequest(
            scope = RequestScope.DATA_BUS,
            operation = "observeSubscriber",
            reqData = topic.buildDataBusOption().toByteArray(),
            unitCallback = {
                InternalDataBusEvent.parseFrom(it).also { event ->
                    if (event.event == "state_sub_available") {
                        // param is parsed with toBoolean, so "true" in any letter case gives true
                        // and any other text, e.g. "1", gives false.
                        callback(event.topic.get(), event.param.toBoolean())
                    }
                }
                true
            }
        )
    }

    /**
     * The payload goes in param beside the option bytes and may be null.
     */
    override fun publish(topic: Topic, payload: String?): SealedResult {
        return SealedResult.parseFrom(
            AppIpc.remoteRequest(
                scope = RequestScope.DATA_BUS,
                operation = "publish",
                param = payload,
                reqData = topic.buildDataBusOption().toByteArray()
            )
        )
    }

    override fun removePublisher(topic: Topic): SealedResult {
        return SealedResult.parseFrom(
            AppIpc.remoteRequest(
                scope = RequestScope.DATA_BUS,
                operation = "removePublisher",
                reqData = topic.buildDataBusOption().toByteArray()
            )
        )
    }

    override fun removeSubscriber(topic: Topic): SealedResult {
        return SealedResult.parseFrom(
            AppIpc.remoteRequest(
                scope = RequestScope.DATA_BUS,
                operation = "removeSubscriber",
                reqData = topic.buildDataBusOption().toByteArray()
            )
        )
    }

    /**
     * Every payload is forwarded with its message and publishing device id, with no event
     * filtering as in observeSubscriber.
     */
    override fun subscribe(topic: Topic, callback: (Topic, String, String) -> Unit) {
        AppIpc.remoteRequest(
            scope = RequestScope.DATA_BUS,
            operation = "subscribe",
            reqData = topic.buildDataBusOption().toByteArray(),
            unitCallback = {
                InternalDataBusPayload.parseFrom(it).let { data ->
                    callback(data.topic.get(), data.message, data.pubDeviceId)
                }
                true
            }
        )
    }
}
