/*
 * Turns result Bundles into callback calls. Search bundles are unpacked field by field into one
 * onSearchResult call, and download bundles are dispatched on an integer "state" to
 * DownloadModelCallback. A null bundle is reported as code -6 on both paths. One shared instance
 * is exposed through the companion, and its config, coroutine scope and connector are created with
 * it.
 */
package aisearch

import android.content.Intent
import android.os.Bundle
import app.ai.search.AiSearchConfig
import com.oplus.dmp.sdk.DmpServiceConnector
import com.oplus.dmp.sdk.common.log.Logger
import kotlinx.coroutines.MainScope

class AiSearchManager {
    companion object {
        @JvmField
        val instance = AiSearchManager()
    }

    private val helper = AiSearchConfig()
    private val scope = MainScope()
    private val sdkClient= DmpServiceConnector()
    private fun handleSearchResult(callback: SearchResultCallback, bundle: Bundle?) {
        if (bundle==null) {
            callback.onSearchResult(-6, "", "", false, "", "", null)
            return
        }
        // Bundle.getInt returns 0 for an absent key, so a bundle without "errorCode" reports 0.
        val errorCode = bundle.getInt("errorCode")
        // Absent string keys become empty strings, so the callback never receives null for these
        // four fields; only actionIntent can be null.
        val content = bundle.getString("content") ?: ""
        val docInfo = bundle.getString("docInfo") ?: ""
        val isCompleted = bundle.getBoolean("isCompleted")
        val errorMsg = bundle.getString("errorMsg") ?: ""
        val queryId = bundle.getString("queryId") ?: ""
        val actionIntent =  bundle.getParcelable<Intent>("actionIntent")
        callback.onSearchResult(errorCode, content, docInfo, isCompleted, errorMsg, queryId, actionIntent)

    }

    private fun handleDownloadState(callback: DownloadModelCallback, bundle: Bundle?){
        if (bundle == null) {
            callback.onFail(-6, "")
            return
        }
        val state=bundle.getInt("state")
        Logger.d("AiSearchManager", "downloadModel state=$state")
       // States 1 to 5 map to start, downloading, progress, success and failure; any other value
       // is logged but triggers no callback.
       if (state==1){
           callback.onStart()
       }else if (state==2){
           callback.onDownloading()
       }else if (state==3){
           // Absent long keys read as 0, so a progress bundle missing fields reports zeros.
           val current= bundle.getLong("current")
           val percent=bundle.getLong("percent")
           val total=  bundle.getLong("total")
           callback.onProgress(DownloadProgress(current, percent,total))
       }else if (state==4){
           callback.onSuccess()
       }else if (state==5){
           val errorCode =  bundle.getInt("errorCode")
           // The failure message uses the key "errorMessage", while search results use "errorMsg".
           val errorMsg =  bundle.getString("errorMessage")?:""
           callback.onFail(errorCode,errorMsg)
       }

    }
}
