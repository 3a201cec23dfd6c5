/*
 * Builds a transition set whose parts run together on one curve: bounds changes, a slide toward
 * the end edge, and fades for appearing (mode 1) and disappearing (mode 2) views. An attached
 * listener only logs each lifecycle event under the class tag.
 */
package ui.transition

import android.view.Gravity
import android.view.animation.PathInterpolator

import androidx.transition.Fade
import androidx.transition.Slide
import androidx.transition.Transition
import androidx.transition.TransitionSet
import androidx.transition.ChangeBounds

import com.velvatra.common.utils.FileManagerLog

class SlideTransition : TransitionSet() {
    companion object {
        private const val TAG = "SlideTransition"
        /**
         * Same control points as the standard curve in ItemEnterTransition, kept as a separate
         * instance here.
         */
        private val standardInterpolator = PathInterpolator(0.3f, 0.0f, 0.1f, 1.0f)
    }

    init {
        setOrdering(ORDERING_TOGETHER)
        addTransition(ChangeBounds().apply { setInterpolator(standardInterpolator) })
            .addTransition(Slide(Gravity.END).apply {
                setInterpolator(standardInterpolator)
            })
            .addTransition(Fade(1).apply { setInterpolator(standardInterpolator) })
            .addTransition(Fade(2).apply { setInterpolator(standardInterpolator) })
            .addListener(SlideTransitionListener())
    }

    /**
     * Nested, not inner, so it holds no reference to the set. It only writes debug logs and
     * changes no transition state.
     */
    class SlideTransitionListener : Transition.TransitionListener {
        // Notification about the starting of the transition.
        override fun onTransitionStart(transition: Transition) {
            FileManagerLog.debugWithTag(TAG, "Slide onTransitionStart")
        }

        // Notification about the end of the transition.
        override fun onTransitionEnd(transition: Transition) {
            FileManagerLog.debugWithTag(TAG, "Slide onTransitionEnd")
        }

        // Notification about the cancellation of the transition.
        override fun onTransitionCancel(transition: Transition) {
            FileManagerLog.debugWithTag(TAG, "Slide onTransitionCancel")
        }

        // Notification about the pausing of the transition.
        override fun onTransitionPause(transition: Transition) {
            FileManagerLog.debugWithTag(TAG, "Slide onTransitionPause")
        }

        // Notification about the resuming of the transition.
        override fun onTransitionResume(transition: Transition) {
            FileManagerLog.debugWithTag(TAG, "Slide onTransitionResume")
        }
    }
}
