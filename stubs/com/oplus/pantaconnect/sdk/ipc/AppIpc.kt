// Stand-in for the connection SDK's IPC to the system connection service. That service is not on
// this device, so every request is answered as by a device with nothing connected: a failed
// SealedResult, and no callback is ever called.
package com.oplus.pantaconnect.sdk.ipc

import callback.OneArgCallback
import com.oplus.pantaconnect.sdk.ErrorCode
import com.oplus.pantaconnect.sdk.RequestScope
import com.oplus.pantaconnect.sdk.ResultCode
import com.oplus.pantaconnect.sdk.SealedResult

object AppIpc {
    fun remoteRequest(
        scope: RequestScope,
        operation: String,
        param: String? = null,
        reqData: ByteArray? = null,
        unitCallback: ((ByteArray) -> Boolean)? = null
    ): ByteArray = unavailable("$scope/$operation")

    /** The agents' requests, named by method; no callback is ever called. */
    fun remoteRequest(method: String, requestBytes: ByteArray, callback: OneArgCallback? = null): ByteArray =
        unavailable(method)

    private fun unavailable(request: String): ByteArray = SealedResult.newBuilder()
        .setResultCode(ResultCode.SERVICE_UNAVAILABLE)
        .setErrorCode(ErrorCode.SERVICE_NOT_FOUND)
        .setMessage("$request: connection service not available")
        .build()
        .toByteArray()
}
