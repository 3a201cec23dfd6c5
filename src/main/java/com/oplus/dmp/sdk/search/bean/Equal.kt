/*
 * Condition holding a base string that must be equal.
 */
package com.oplus.dmp.sdk.search.bean

import androidx.annotation.Keep

@Keep
data class Equal(val base: String) : FilterCondition()
