package animation

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.animation.PathInterpolator

/**
 * Switches a list's rows in and out of edit mode. Rows that take part are attached while they are
 * on screen; a switch tells each of them the new mode, then animates the edit progress (1 is fully
 * in edit mode, 0 fully out of it) towards the new mode.
 */
class AnimationHelper {

    /** A row that follows the edit mode. */
    interface EditAnimationListener {
        fun onEditModeChanged(enterEdit: Boolean)

        /** [fraction] is the edit progress: 1 in edit mode, 0 outside it. */
        fun onAnimationUpdate(fraction: Float, enterEdit: Boolean)
    }

    private val editListeners = LinkedHashSet<EditAnimationListener>()
    private var animator: ValueAnimator? = null

    var isEditMode: Boolean = false
        private set

    fun setEditMode(editMode: Boolean) {
        isEditMode = editMode
    }

    /** Adds a row and brings it to the given mode at once; a row attached in edit mode is shown fully in it. */
    fun attach(listener: EditAnimationListener, editMode: Boolean) {
        editListeners.add(listener)
        listener.onEditModeChanged(editMode)
        if (editMode) listener.onAnimationUpdate(1f, true)
    }

    fun detach(listener: EditAnimationListener) {
        editListeners.remove(listener)
    }

    /** Stops a running switch where it is. */
    fun stopAnimation() {
        animator?.cancel()
    }

    /** Stops a running switch and shows every attached row fully in the mode set last. */
    fun reset() {
        stopAnimation()
        editListeners.toList().forEach { it.onAnimationUpdate(if (isEditMode) 1f else 0f, isEditMode) }
    }

    /** Tells every attached row the mode set last and animates them into it. */
    fun startAnimation() {
        animator?.cancel()
        val enterEdit = isEditMode
        editListeners.toList().forEach { it.onEditModeChanged(enterEdit) }
        animator = ValueAnimator.ofFloat(if (enterEdit) 0f else 1f, if (enterEdit) 1f else 0f).apply {
            duration = ANIMATION_DURATION
            interpolator = PathInterpolator(0.3f, 0f, 0.1f, 1f)
            addUpdateListener { anim ->
                val fraction = anim.animatedValue as Float
                editListeners.toList().forEach { it.onAnimationUpdate(fraction, enterEdit) }
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    if (animator === animation) animator = null
                }
            })
            start()
        }
    }

    private companion object {
        const val ANIMATION_DURATION = 300L
    }
}
