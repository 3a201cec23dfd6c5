package com.oplus.dmp.sdk.search.bean

import androidx.annotation.Keep
import com.oplus.dmp.sdk.common.utils.GsonHelper

/**
 * Recalls documents whose fields contain the query as a substring; the parameter is sent as JSON.
 */
@Keep
class SubstringMatchRecallStrategy @JvmOverloads constructor(
    param: SubstringMatchRecallStrategyParam,
    priority: Int = 1
) : RecallStrategy(priority) {
    @SuppressWarnings("unused")
    val params: String = GsonHelper.getGsonOfSearchRequest().toJson(param)
}
