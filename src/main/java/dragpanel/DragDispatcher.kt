package dragpanel

import android.animation.ValueAnimator
import com.coui.appcompat.animation.COUIMoveEaseInterpolator

/**
 * Drives the side list's drag panel when a drag starts or ends: the progress runs from 0 to 1 on
 * entering drag mode and back to 0 on leaving it. Each frame goes to the callback with whether the
 * list is in edit mode. A new run cancels the one still going.
 */
class DragDispatcher {

    private var animator: ValueAnimator? = null

    fun enterDragMode(isEdit: Boolean, callback: (Float, Boolean) -> Unit) = run(0f, 1f, isEdit, callback)

    fun exitDragMode(isEdit: Boolean, callback: (Float, Boolean) -> Unit) = run(1f, 0f, isEdit, callback)

    private fun run(from: Float, to: Float, isEdit: Boolean, callback: (Float, Boolean) -> Unit) {
        animator?.cancel()
        animator = ValueAnimator.ofFloat(from, to).apply {
            duration = 350L
            interpolator = COUIMoveEaseInterpolator()
            addUpdateListener { callback(it.animatedValue as Float, isEdit) }
            start()
        }
    }
}
