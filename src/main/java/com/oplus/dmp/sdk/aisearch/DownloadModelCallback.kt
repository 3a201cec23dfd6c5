/*
 * Receives a model download state over Binder, logs it, and passes only the bundle to
 * AiSearchManager.
 */
package com.oplus.dmp.sdk.aisearch

import android.os.Bundle
import com.oplus.dmp.sdk.IApiCallback
import com.oplus.dmp.sdk.common.log.Logger

private class DownloadModelCallback : IApiCallback.Stub() {
    /**
     * Must be assigned before onResult runs, or accessing it throws.
     */
    lateinit var manager: AiSearchManager

    override fun onResult(code: Int, message: String?, bundle: Bundle?) {
        Logger.d("AiSearchManager", "downloadModel onResult: code=$code, message=$message")
        manager.dispatchDownloadState(null, bundle)
    }
}
