package anim

import android.animation.ValueAnimator
import android.view.View

/**
 * Widens or narrows a list pane as the preview's edit mode turns on or off: editing takes the whole
 * screen width, leaving it gives the side drawer its width back.
 */
class EditModeAnimator(private val target: View) {
    private var animator: ValueAnimator? = null

    fun isRunning(): Boolean = animator?.isRunning == true

    /** [speed] divides the base duration (a larger value runs faster). */
    fun start(isEditable: Boolean, screenWidth: Int, drawerWidth: Int, speed: Int) {
        val to = if (isEditable) screenWidth else screenWidth - drawerWidth
        animator?.cancel()
        animator = ValueAnimator.ofInt(target.width, to).apply {
            duration = BASE_DURATION / speed.coerceAtLeast(1)
            addUpdateListener {
                val params = target.layoutParams ?: return@addUpdateListener
                params.width = it.animatedValue as Int
                target.layoutParams = params
            }
            start()
        }
    }

    private companion object {
        const val BASE_DURATION = 900L
    }
}
