/*
 * Filter on one named field whose params hold the given condition as GsonHelper JSON.
 */
package com.oplus.dmp.sdk.search.bean

import androidx.annotation.Keep
import com.oplus.dmp.sdk.common.utils.GsonHelper

@Keep
class CommonBriefFilter(fieldName: String, filterCondition: FilterCondition) : Filter() {
    init {
        params = GsonHelper.toJson(filterCondition)
        this.fieldName = fieldName
    }
}
