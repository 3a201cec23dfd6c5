/*
 * Sealed filter base: name is the runtime subclass's simple name, and subclasses set params and
 * sometimes fieldName.
 */
package com.oplus.dmp.sdk.search.bean

import androidx.annotation.Keep

@Keep
sealed class Filter {
    val name: String = javaClass.simpleName
    var params: String = ""
    var fieldName: String = UNUSED_FIELD

    companion object {
        const val UNUSED_FIELD = "__unused_field__"
    }
}
