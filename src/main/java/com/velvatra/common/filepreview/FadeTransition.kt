/*
 * Fades views in and out during a Visibility transition by animating transitionAlpha.
 * captureStartValues records the current alpha, and onAppear and onDisappear read it back through
 * getStartAlpha. createAnimator then returns the ObjectAnimator the framework runs, and
 * LayerTypeListener adds a hardware layer while it runs. Rows that hold a file_list_item_icon view
 * are handled separately: on appear only their text fades, and on disappear the icon and duration
 * text vanish at once.
 */
package com.velvatra.common.filepreview

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.transition.Transition
import android.transition.TransitionListenerAdapter
import android.transition.TransitionValues
import android.transition.Visibility
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.children

class FadeTransition : Visibility() {
    /**
     * Lets a fade start from the view's present alpha, such as 0.4 after an interrupted fade.
     */
    override fun captureStartValues(transitionValues: TransitionValues) {
        super.captureStartValues(transitionValues)
        transitionValues.values[PROPNAME_ALPHA] = transitionValues.view.transitionAlpha
    }

    override fun onAppear(
        sceneRoot: ViewGroup?,
        view: View,
        startValues: TransitionValues?,
        endValues: TransitionValues?
    ): Animator? {
        // With no captured values the fade starts at 0. A captured 1 counts as fully shown and
        // restarts from 0, while a captured 0.4 animates from 0.4 to 1.
        val startAlpha = getStartAlpha(startValues, 0f)
        return createAnimator(
            view,
            if (startAlpha == 1f) 0f else startAlpha, 1f, true
        )
    }

    override fun onDisappear(
        sceneRoot: ViewGroup?,
        view: View,
        startValues: TransitionValues?,
        endValues: TransitionValues?
    ): Animator? {
        // Defaults to 1, so a view with no captured values fades from fully visible to 0.
        val transitionAlpha = getStartAlpha(startValues, 1f)
        return createAnimator(view, transitionAlpha, 0f, false)
    }

    companion object {
        const val PROPNAME_ALPHA: String = "android:fade:transitionAlpha"
    }

    private fun createAnimator(
        view: View,
        startAlpha: Float,
        endAlpha: Float,
        isAppear: Boolean
    ): Animator? {
        // Alpha would not change, so no animator is returned.
        if (startAlpha == endAlpha) {
            return null
        }
        // The animator below gets only an end value and reads its start from the view, so the
        // start alpha is set here first.
        view.setTransitionAlpha(startAlpha)

        val callback = ObjectAnimator.ofFloat(view, "transitionAlpha", endAlpha).apply {
            addListener(LayerTypeListener(view))
        }
        // Puts alpha back to 1 at transition end so a reused view is not left faded; the listener
        // then removes itself.
        addListener(object : TransitionListenerAdapter() {
            override fun onTransitionEnd(transition: Transition) {
                view.setTransitionAlpha(1f)
                transition.removeListener(this)
            }
        })

        val parent1 = view as? ViewGroup
        val mediaOperationFrame = parent1?.findViewById<View>(com.velvatra.common.ViewIdResIds.file_list_item_icon)

        if (mediaOperationFrame != null) {
            // The row jumps to the end alpha, and only its text children fade in.
            if (isAppear) {
                (view as ViewGroup).let {
                    it.setTransitionAlpha(endAlpha)
                    animateTextChildren(it, startAlpha, endAlpha)
                }
            } else {
                // The icon frame and duration text drop to the end alpha at once and get alpha 1
                // back when the transition ends.
                mediaOperationFrame.setTransitionAlpha(endAlpha)
                val durationTv = (view as? ViewGroup)?.findViewById<View>(com.velvatra.common.ViewIdResIds.file_duration_tv)
                durationTv?.setTransitionAlpha(endAlpha)
                addListener(object : TransitionListenerAdapter() {
                    override fun onTransitionEnd(transition: Transition) {
                        mediaOperationFrame.setTransitionAlpha(1f)
                        durationTv?.setTransitionAlpha(1f)
                        transition.removeListener(this)
                    }
                })
            }
        }

        return callback
    }

    private fun getStartAlpha(
        transitionValues: TransitionValues?,
        defaultAlpha: Float
    ): Float {
        var startAlpha = defaultAlpha
        transitionValues?.let {
            startAlpha = transitionValues.values[PROPNAME_ALPHA] as Float
        }
        return startAlpha
    }

    /**
     * Walks the tree depth-first, skipping the duration text and buttons. Each TextView gets its
     * own 133 ms animator, started at once and separate from the transition, and is reset to alpha
     * 1 when that animator ends.
     */
    private fun animateTextChildren(viewGroup: ViewGroup, startAlpha: Float, endAlpha: Float) {
        viewGroup.children.forEach scope@{ child ->
            if (child.id == com.velvatra.common.ViewIdResIds.file_duration_tv) return@scope
            if (child is Button) return@scope

            if (child is ViewGroup) {
                animateTextChildren(child, startAlpha, endAlpha)
            } else if (child is TextView) {
                child.setTransitionAlpha(startAlpha)
                ObjectAnimator.ofFloat(child, "transitionAlpha", endAlpha).apply {
                    duration = 133
                    addListener(object : Animator.AnimatorListener {
                        override fun onAnimationCancel(animator: Animator) {
                        }

                        override fun onAnimationEnd(animator: Animator) {
                            (child as TextView).setTransitionAlpha(1f)
                            animator.removeListener(this)
                        }

                        override fun onAnimationRepeat(animator: Animator) {
                        }

                        override fun onAnimationStart(animator: Animator) {
                        }
                    })
                }.start()
            }
        }
    }

    private class LayerTypeListener(view: View) : AnimatorListenerAdapter() {
        private var view: View? = view
        private var layerChanged = false

        override fun onAnimationStart(animation: Animator) {
            view?.let {
                // Adds a layer only when the view has overlapping content and no layer of its own.
                // It records this so onAnimationEnd removes only a layer added here.
                if (it.hasOverlappingRendering() && it.layerType == View.LAYER_TYPE_NONE) {
                    layerChanged = true
                    view?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                }
            }
        }

        override fun onAnimationEnd(animation: Animator) {
            view?.setTransitionAlpha(1f)
            if (layerChanged) {
                view?.setLayerType(View.LAYER_TYPE_NONE, null)
            }
            // Clearing the listeners and the view reference keeps this one-shot listener from
            // touching the view again.
            animation.removeAllListeners()
            view = null
        }
    }
}
