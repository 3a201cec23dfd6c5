/*
 * Returns a new, empty, insertion-ordered LinkedHashMap per call, and INSTANCE is shared as a
 * static field.
 */
package app.guide

import java.util.LinkedHashMap

class LinkedHashMapCreator : Function0<MutableMap<Any, Any>> {

    companion object {
        @JvmField
        val INSTANCE = LinkedHashMapCreator()
    }

    operator override fun invoke(): MutableMap<Any, Any> {
        return LinkedHashMap<Any, Any>()
    }
}
