// Stand-in for the interconnect share SDK's entry (outside code, not served by a registry), through
// which an app takes part in tap-to-share between devices. The share service is not on this
// device: registering and unregistering for share events answer that the service is unavailable,
// no agent is ever found, and an incoming intent carries no shared data.
package com.oplus.interconnect.share.sdk

import android.content.Context
import android.content.Intent
import com.oplus.interconnect.share.sdk.data.CardOptions
import com.oplus.interconnect.share.sdk.data.ResultCode
import com.oplus.interconnect.share.sdk.data.ShareEvent
import com.oplus.interconnect.share.sdk.data.SharedData
import com.oplus.interconnect.share.sdk.data.TaskResult
import java.util.concurrent.CompletableFuture

class Share private constructor() {
    fun getSharedData(intent: Intent): SharedData? = null

    fun isTapShareAvailable(): Boolean = false

    fun on(event: ShareEvent, callback: ShareEventCallback): CompletableFuture<TaskResult> = unavailable(event)

    fun off(event: ShareEvent): CompletableFuture<TaskResult> = unavailable(event)

    private fun unavailable(event: ShareEvent): CompletableFuture<TaskResult> =
        CompletableFuture.completedFuture(
            TaskResult(ResultCode.UNAVAILABLE_ERROR.value, "${event.value}: share service not available")
        )

    companion object {
        @JvmStatic
        fun create(context: Context): Share = Share()
    }
}

/**
 * A device found for a share event, to which the app hands its data and card.
 */
interface ShareAgent {
    fun share(data: SharedData, options: CardOptions?): CompletableFuture<TaskResult>
}

/**
 * Told of each device found for a share event the app registered for.
 */
interface ShareEventCallback {
    fun onAgentFound(shareAgent: ShareAgent)
}
