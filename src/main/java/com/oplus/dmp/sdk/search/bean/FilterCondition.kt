/*
 * Sealed condition base; conditionName is the runtime subclass's simple name.
 */
package com.oplus.dmp.sdk.search.bean

import androidx.annotation.Keep

@Keep
sealed class FilterCondition {
    val conditionName: String = javaClass.simpleName
}
