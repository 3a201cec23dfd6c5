// Stand-in for the connection SDK's IPC to the system connection service. That service is not on
// this device, so every request is answered as by a device with nothing connected: a failed
// SealedResult, and no callback is ever called.
package com.oplus.pantaconnect.sdk.ipc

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
    ): ByteArray = SealedResult.newBuilder()
        .setResultCode(ResultCode.SERVICE_UNAVAILABLE)
        .setErrorCode(ErrorCode.SERVICE_NOT_FOUND)
        .setMessage("$scope/$operation: connection service not available")
        .build()
        .toByteArray()
}
