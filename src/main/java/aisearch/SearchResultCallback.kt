package aisearch

import android.content.Intent

/**
 * Receives one AI search answer: its error code, content and document info, whether the answer is
 * complete, the error text, the query id and the intent that opens the result.
 */
interface SearchResultCallback {
    fun onSearchResult(
        errorCode: Int,
        content: String,
        docInfo: String,
        isCompleted: Boolean,
        errorMsg: String,
        queryId: String,
        actionIntent: Intent?
    )
}
