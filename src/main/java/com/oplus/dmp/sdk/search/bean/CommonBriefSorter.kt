/*
 * Sorter on a named field, descending unless another SortOrder is given.
 */
package com.oplus.dmp.sdk.search.bean

import androidx.annotation.Keep

@Keep
class CommonBriefSorter(field: String, order: SortOrder = SortOrder.DESC) : Sorter(order) {
    @SuppressWarnings("unused")
    val field: String = field
}
