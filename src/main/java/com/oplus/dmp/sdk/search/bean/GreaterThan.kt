/*
 * Condition holding a base string to be exceeded.
 */
package com.oplus.dmp.sdk.search.bean

import androidx.annotation.Keep

@Keep
data class GreaterThan(val base: String) : FilterCondition()
