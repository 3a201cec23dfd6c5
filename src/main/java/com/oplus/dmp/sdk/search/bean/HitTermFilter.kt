/*
 * Filter that stores its three numbers as comma-joined text.
 */
package com.oplus.dmp.sdk.search.bean

import androidx.annotation.Keep
import java.util.StringJoiner

@Keep
class HitTermFilter(count: Int, limit: Int, percent: Double) : Filter() {

    init {
        // The order is percent, limit, count, so count 3, limit 10 and percent 0.5 give
        // "0.5,10,3".
        params = StringJoiner(",")
            .add(percent.toString())
            .add(limit.toString())
            .add(count.toString())
            .toString()
    }
}
