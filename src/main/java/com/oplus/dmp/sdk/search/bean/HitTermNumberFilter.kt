package com.oplus.dmp.sdk.search.bean

import androidx.annotation.Keep
import org.json.JSONObject

/**
 * @param percent value sent as filterPercent.
 * @param onlyDefaultRecall whether this filter only applies to the results of [DefaultRecallStrategy].
 *   Default true.
 */
@Keep
class HitTermNumberFilter @JvmOverloads constructor(percent: Double, onlyDefaultRecall: Boolean = true) : Filter() {

    /**
     * Sent as JSON with keys filterOnlyDefaultRecall and filterPercent. A NaN or infinite percent
     * makes JSONObject.put throw JSONException.
     */
    init {
        val jsonObject = JSONObject()
        jsonObject.put("filterOnlyDefaultRecall", onlyDefaultRecall)
        jsonObject.put("filterPercent", percent)
        params = jsonObject.toString()
    }

}
