/*
 * Receives an AI search result over Binder, logs it, and passes only the bundle to
 * AiSearchManager.
 */
package com.oplus.dmp.sdk.aisearch

import android.os.Bundle
import com.oplus.dmp.sdk.IApiCallback
import com.oplus.dmp.sdk.common.log.Logger

private class DoAiSearchCallback : IApiCallback.Stub() {
    /**
     * Must be assigned before onResult runs, or accessing it throws.
     */
    lateinit var manager: AiSearchManager

    override fun onResult(code: Int, result: String, bundle: Bundle?) {
        Logger.d("AiSearchManager", "doAiSearch onResult: code=$code, message=$result")
        manager.dispatchSearchResult(null, bundle)
    }
}
