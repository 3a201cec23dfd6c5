package scanmode

/**
 * Called at the midpoint of a list/grid switch animation, when the new layout is applied.
 */
interface OnSwitchListener {
    fun onSwitch()
}
