/*
 * Sorter whose field is the placeholder Filter.UNUSED_FIELD; descending by default.
 */
package com.oplus.dmp.sdk.search.bean

import androidx.annotation.Keep

@Keep
class FileFolderSorter(order: Sorter.SortOrder = Sorter.SortOrder.DESC) : Sorter(order) {
    val field: String = Filter.UNUSED_FIELD
}
