package app.guide

import java.util.LinkedHashMap

/**
 * A simple [Function0] that returns a new [LinkedHashMap].
 */
class OrderedMapCreator : Function0<MutableMap<Any, Any>> {

    companion object {
        @JvmField
        val INSTANCE = OrderedMapCreator()
    }

    /**
     * Each call returns a new, empty map; callers never share state through it.
     */
    operator override fun invoke(): MutableMap<Any, Any> {
        return LinkedHashMap<Any, Any>()
    }
}
