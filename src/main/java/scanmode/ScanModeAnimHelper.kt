package scanmode

import android.view.View

/**
 * Animates a list's switch between list and grid: the list fades out, the new layout is applied
 * at the switch point, and the list fades back in.
 */
class ScanModeAnimHelper(private val view: View) {
    fun startSwitchAnim(onSwitch: OnSwitchListener, onAnimEnd: OnAnimEndListener) {
        view.animate().cancel()
        view.animate().alpha(0f).setDuration(SWITCH_DURATION).withEndAction {
            onSwitch.onSwitch()
            view.animate().alpha(1f).setDuration(SWITCH_DURATION).withEndAction {
                onAnimEnd.onAnimEnd()
            }.start()
        }.start()
    }

    private companion object {
        const val SWITCH_DURATION = 150L
    }
}
