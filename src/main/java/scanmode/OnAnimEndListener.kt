package scanmode

/**
 * Called when a list/grid switch animation has ended.
 */
interface OnAnimEndListener {
    fun onAnimEnd()
}
