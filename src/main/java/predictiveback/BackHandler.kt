package predictiveback

/**
 * A party that may take the back gesture: while every registered handler answers true, the
 * activity leaves back to them instead of the system's predictive back callback.
 */
fun interface BackHandler {
    fun shouldIntercept(): Boolean
}
