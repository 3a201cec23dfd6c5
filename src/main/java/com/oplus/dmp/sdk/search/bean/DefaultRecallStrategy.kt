/*
 * Recall strategy carrying a caller's search expression, serialized with the search-request Gson;
 * priority defaults to 1.
 */
package com.oplus.dmp.sdk.search.bean

import androidx.annotation.Keep
import com.oplus.dmp.sdk.common.utils.GsonHelper

@Keep
class DefaultRecallStrategy @JvmOverloads constructor(searchExpr: SearchExpr, priority: Int = 1) : RecallStrategy(priority) {
    @SuppressWarnings("unused")
    val params: String = GsonHelper.getGsonOfSearchRequest().toJson(searchExpr)
}
