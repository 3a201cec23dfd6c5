package com.oplus.dmp.sdk.search.bean.v2

import androidx.annotation.Keep

/**
 * Asks for the hits in a field to be marked: the field, how many characters to keep before the
 * first hit, and the longest fragment returned.
 */
@Keep
class FileHighlighter(
    val field: String,
    val prefixLength: Int,
    val maxLength: Int
)
