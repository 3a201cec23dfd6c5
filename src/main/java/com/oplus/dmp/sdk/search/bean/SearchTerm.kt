package com.oplus.dmp.sdk.search.bean

import androidx.annotation.Keep

/**
 * A word searched in one field of the index. A synonym term comes from a rewrite of the query.
 */
@Keep
data class SearchTerm @JvmOverloads constructor(
    val term: String,
    val field: String,
    val matchPattern: MatchPattern = MatchPattern.TERM
) : Operand {
    var isSynonym: Boolean = false

    @Keep
    enum class MatchPattern {
        TERM, PREFIX, SUBSTRING
    }
}
