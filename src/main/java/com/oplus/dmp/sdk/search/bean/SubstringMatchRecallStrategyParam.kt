package com.oplus.dmp.sdk.search.bean

import androidx.annotation.Keep

/**
 * What a substring-match recall looks for: the query, how it is matched, how the fields relate,
 * whether case is ignored, and the field to match (all searchable fields when null).
 */
@Keep
class SubstringMatchRecallStrategyParam @JvmOverloads constructor(
    val query: String?,
    val matchPattern: SearchTerm.MatchPattern,
    val fieldRelation: FieldRelation,
    val ignoreCase: Boolean,
    val fieldName: String? = null
) {
    @Keep
    enum class FieldRelation {
        AND, OR
    }
}
