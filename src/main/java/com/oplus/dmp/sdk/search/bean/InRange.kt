/*
 * Condition bounded by begin and end, both given as strings.
 */
package com.oplus.dmp.sdk.search.bean

import androidx.annotation.Keep

@Keep
data class InRange(val begin: String, val end: String) : FilterCondition()
