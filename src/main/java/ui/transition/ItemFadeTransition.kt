package ui.transition

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.util.Log
import android.util.Property
import android.view.View
import android.view.ViewGroup

import androidx.transition.TransitionValues
import androidx.transition.Visibility

class ItemFadeTransition(fadingMode: Int) : Visibility() {
    companion object {
        /**
         * Key for the transitionAlpha captured in start values; end values carry nothing under
         * this key.
         */
        private const val PROP_ALPHA = "layout:item_fade:transitionAlpha"

        private fun updateViewAlpha(
            targetView: View,
            alphaEnd: Float,
            animation: ValueAnimator
        ) {
            targetView.transitionAlpha = (animation.animatedValue as Float)
            // onAppear sets alpha to 0 to hide the view during its start delay; every frame of a
            // fade toward 1 restores it.
            if (alphaEnd == 1.0f) {
                targetView.alpha = 1.0f
            }
        }
    }

    /**
     * A null view reads as null and ignores writes.
     */
    class TransitionAlphaProperty(type: Class<Float>?) : Property<View?, Float>(
        type, "translationAlpha"
    ) {

        fun getTransitionAlpha(view: View?): Float? {
            return view?.transitionAlpha
        }

        fun setTransitionAlpha(view: View?, alpha: Float) {
            view?.transitionAlpha = alpha
        }

        override fun get(`object`: View?): Float? {
            return getTransitionAlpha(`object`)
        }

        override fun set(`object`: View?, value: Float) {
            setTransitionAlpha(`object`, value)
        }
    }

    private val alphaProperty: Property<View?, Float> = TransitionAlphaProperty(Float::class.java)

    private fun getCapturedAlpha(values: TransitionValues, defaultAlpha: Float): Float {
        val alpha = values.values[PROP_ALPHA]
        // A missing or non-Float entry falls back to defaultAlpha.
        return if (alpha is Float) {
            alpha
        } else defaultAlpha
    }

    private fun createAlphaAnimator(
        targetView: View, startAlpha: Float, endAlpha: Float
    ): Animator? {
        // No change means no animator, so the transition runs nothing for this view.
        if (startAlpha == endAlpha) {
            return null
        }
        // Must come before ofFloat: given only an end value, the animator reads its start from the
        // property getter.
        targetView.transitionAlpha = startAlpha
        val animator = ObjectAnimator.ofFloat(targetView, alphaProperty, endAlpha)
        animator.addListener(TransitionAlphaListener(targetView))
        animator.addUpdateListener { value: ValueAnimator ->
            updateViewAlpha(targetView, endAlpha, value)
        }
        return animator
    }

    override fun captureStartValues(transitionValues: TransitionValues) {
        super.captureStartValues(transitionValues)
        transitionValues.values[PROP_ALPHA] = transitionValues.view.transitionAlpha
    }

    /**
     * Called by the [Transition] when a container view is becoming
     * visible, but it is not shown in both the start and end Scene. For example,
     * if we have a Transition the moves Views around in the scene,
     * each target View will have a visibility set on it for
     * both the start and end Scenes. But Views that are created
     * as part of one Scene and not part of another will not
     * have had visibility set on it. In this case, this method
     * will be called with a startValues of null, which means
     * that this container view is becoming visible for the first
     * time.
     *
     *
     * This method returns an [Animator] that will be involved
     * in the animation for this transition.
     *
     * @param sceneRoot The root of the transition hierarchy
     * @param view The View to be appearing. This will be the
     * View created in this container instance with no visibility.
     * @param startValues The View values as captured during [ ][Transition.captureStartValues]. Will be `null` if the View
     * did not exist prior to the startScene.
     * @param endValues The View values that should be appearing
     * in the endScene.
     * @return An Animator to be started at the appropriate time in the
     * overall transition for this scene change. A null value means no animation
     * should be run.
     */
    override fun onAppear(
        sceneRoot: ViewGroup, view: View, startValues: TransitionValues?, endValues: TransitionValues?
    ): Animator? {
        // Missing start values count as opaque and are then mapped to 0, so new views fade in from
        // 0; a partial alpha such as 0.4 resumes from 0.4.
        val startAlpha = if (startValues == null) 1.0f else getCapturedAlpha(
            startValues, 0.0f
        )
        val realStartAlpha = if (startAlpha == 1.0f) 0.0f else startAlpha
        Log.d(
            "ItemFadeTransition",
            "onAppear -> startValues is null " + (startValues == null) + " startAlpha = " + startAlpha
        )
        // Hidden through the 253 ms delay until updateViewAlpha sets it back to 1.
        view.alpha = 0.0f
        val animator = createAlphaAnimator(view, realStartAlpha, 1.0f)
        // These set timing for the whole transition, not only this animator: a 180 ms fade after
        // 253 ms.
        setDuration(180)
        setStartDelay(253)
        return animator
    }

    /**
     * Called by the [Transition] when a View of this container
     * instance is being removed. For example, when this container is in a
     * hierarchy that interacts with scenes and there is a change of scene
     * that removes this container's View for one of the scenes. In
     * this case, this method will be called with endValues being `null`.
     *
     *
     * This method returns an [Animator] that will be involved
     * in the animation for this transition.
     *
     * @param sceneRoot The root of the transition hierarchy
     * @param view The View to be disappearing. This will be
     * the View created in this container instance, as it does not
     * exist in a startScene of this transition.
     * @param startValues The View values as captured during [ ][Transition.captureStartValues]. Will be `null` if the View
     * did not exist prior to the startScene.
     * @param endValues The View values as captured in the
     * endScene of a Transition. This will be `null` because
     * the View does not exist in the end scene.
     * @return An Animator to be started at the appropriate time in the
     * overall transition for this scene change. A null value means no animation
     * should be run.
     */
    override fun onDisappear(
        sceneRoot: ViewGroup, view: View, startValues: TransitionValues?, endValues: TransitionValues?
    ): Animator? {
        // Missing start values or alpha default to 1, so the view fades fully out.
        val startAlpha = if (startValues == null) 1.0f else getCapturedAlpha(
            startValues, 1.0f
        )
        Log.d(
            "ItemFadeTransition",
            "onDisappear -> startValues is null " + (startValues == null) + " startAlpha = " + startAlpha
        )
        val animator = createAlphaAnimator(view, startAlpha, 0.0f)
        setDuration(180)
        return animator
    }

    init {
        // 1 limits this to appearing views and 2 to disappearing ones, per Visibility.MODE_IN and
        // MODE_OUT.
        setMode(fadingMode)
    }
}
