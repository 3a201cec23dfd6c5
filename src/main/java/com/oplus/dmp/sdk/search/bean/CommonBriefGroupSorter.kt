/*
 * Sorter that combines a main sorter with named sub-sorters into one JSON string.
 */
package com.oplus.dmp.sdk.search.bean

import androidx.annotation.Keep
import com.oplus.dmp.sdk.common.utils.GsonHelper

@Keep
class CommonBriefGroupSorter(
    mainSorter: CommonBriefSorter,
    subSorters: Map<String, Sorter>,
) : Sorter() {
    /**
     * JSON object with the keys mainSorter and subSorters, built once at construction.
     */
    @SuppressWarnings("unused")
    private val field: String = GsonHelper.toJson(
        mapOf("mainSorter" to mainSorter, "subSorters" to subSorters)
    )
}
