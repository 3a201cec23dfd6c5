package com.oplus.dmp.sdk.search.bean

import androidx.annotation.Keep

/**
 * A way of recalling candidates for a search; its simple class name is sent as the strategy name.
 * A strategy with a higher priority is tried first.
 */
@Keep
abstract class RecallStrategy(val priority: Int) {
    val name: String = javaClass.simpleName
}
