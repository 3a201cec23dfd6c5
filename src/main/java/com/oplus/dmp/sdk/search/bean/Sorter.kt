package com.oplus.dmp.sdk.search.bean

import androidx.annotation.Keep

/**
 * A sort step of a search request; its simple class name is sent as the sorter name.
 */
@Keep
abstract class Sorter @JvmOverloads constructor(val order: SortOrder = SortOrder.DESC) {
    val name: String = javaClass.simpleName

    @Keep
    enum class SortOrder {
        ASC, DESC
    }
}

typealias SortOrder = Sorter.SortOrder
