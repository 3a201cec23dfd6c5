package com.oplus.dmp.sdk.search.bean

import androidx.annotation.Keep
import com.oplus.dmp.sdk.common.utils.GsonHelper

/**
 * Orders results by recall group first, then within a group by that group's own sorter. Both are
 * sent in one JSON object keyed mainSorter and subSorters; a group is keyed by its strategies'
 * indexes in the request's strategy list, such as "[3]".
 */
@Keep
class RecallTypeGroupSorter(
    mainSorter: RecallTypeSorter,
    recallStrategies: List<RecallStrategy>,
    subSorters: Map<List<RecallStrategy>, Sorter>
) : Sorter() {
    @SuppressWarnings("unused")
    private val field: String = GsonHelper.toJson(
        mapOf(
            "mainSorter" to mainSorter,
            "subSorters" to subSorters.mapKeys { (group, _) ->
                group.map { recallStrategies.indexOf(it) }.toString()
            }
        )
    )
}
