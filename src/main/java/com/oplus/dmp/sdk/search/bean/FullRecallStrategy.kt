/*
 * Recall strategy with no caller expression: params holds the internal full-search expression as
 * JSON, priority 1 by default.
 */
package com.oplus.dmp.sdk.search.bean

import androidx.annotation.Keep
import com.oplus.dmp.sdk.common.utils.GsonHelper

@Keep
class FullRecallStrategy @JvmOverloads constructor(priority: Int = 1) : RecallStrategy(priority) {
    @SuppressWarnings("unused")
    val params: String =
            GsonHelper.getGsonOfSearchRequest().toJson(SearchExpr.INTERNAL_FULL_SEARCH_EXPR)
}
