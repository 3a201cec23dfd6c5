package com.oplus.dmp.sdk.search.bean

import androidx.annotation.Keep

/**
 * Orders results by the score the given recall strategy gave them; the strategy is sent as its
 * index in the request's strategy list.
 */
@Keep
class RecallStrategyScoreSorter(
    recallStrategy: RecallStrategy,
    recallStrategies: List<RecallStrategy>
) : Sorter() {
    @SuppressWarnings("unused")
    val field: String = recallStrategies.indexOf(recallStrategy).toString()
}
