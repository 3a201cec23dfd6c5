/*
 * Condition holding a base string that must not be equal.
 */
package com.oplus.dmp.sdk.search.bean

import androidx.annotation.Keep

@Keep
data class NotEqual(val base: String) : FilterCondition()
