package com.oplus.dmp.sdk.search.bean

import androidx.annotation.Keep
import com.oplus.dmp.sdk.common.utils.GsonHelper

/**
 * Orders results by which recall strategies found them: each group is a set of strategies, and a
 * result found by an earlier group comes first. Strategies are sent as their indexes in the
 * request's strategy list.
 */
@Keep
class RecallTypeSorter(
    recallStrategies: List<RecallStrategy>,
    groups: List<List<RecallStrategy>>
) : Sorter() {
    @SuppressWarnings("unused")
    val field: String = GsonHelper.toJson(groups.map { group -> group.map { recallStrategies.indexOf(it) } })
}
