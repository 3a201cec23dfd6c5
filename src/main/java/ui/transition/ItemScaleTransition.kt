/*
 * Scales views in and out of a scene. An appearing view grows to full size from 0.8, or from its
 * captured start scale, after a 253 ms delay. A disappearing view shrinks from 1 to 0.8, and each
 * runs over 180 ms. Start and end capture store scaleX and onAppear reads it back.
 * createScaleAnimator drives both axes, while ScaleTransitionListener resets scale to 1 when the
 * animation ends.
 */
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

class ItemScaleTransition : Visibility() {
    companion object {
        private const val PROP_SCALE = "layout:item_scale:transitionScale"

        private fun updateViewScale(targetView: View, animation: ValueAnimator) {
            targetView.scaleX = (animation.animatedValue as Float)
            targetView.scaleY = (animation.animatedValue as Float)
        }
    }

    class TransitionScaleProperty(type: Class<Float>?) : Property<View?, Float>(
        type, "translationScale"
    ) {
        fun getTransitionScale(view: View?): Float? {
            return view?.scaleX
        }

        fun setTransitionScale(view: View?, scale: Float) {
            view?.scaleX = scale
            view?.scaleY = scale
        }

        override fun get(`object`: View?): Float? {
            return getTransitionScale(`object`)
        }

        override fun set(`object`: View?, value: Float) {
            setTransitionScale(`object`, value)
        }
    }

    private val scaleProperty: Property<View?, Float> = TransitionScaleProperty(Float::class.java)

    override fun captureStartValues(transitionValues: TransitionValues) {
        super.captureStartValues(transitionValues)
        captureValues(transitionValues)
    }

    override fun captureEndValues(transitionValues: TransitionValues) {
        super.captureEndValues(transitionValues)
        captureValues(transitionValues)
    }

    private fun captureValues(transitionValues: TransitionValues) {
        val view = transitionValues.view
        view.scaleX
        view.scaleY
        // Only scaleX is stored, since the setters here write both axes alike.
        transitionValues.values[PROP_SCALE] = transitionValues.view.scaleX
    }

    override fun onAppear(
        sceneRoot: ViewGroup, view: View, startValues: TransitionValues?, endValues: TransitionValues?
    ): Animator? {
        val startAlpha = if (startValues != null) getCapturedScale(
            startValues
        ) else 1.0f
        Log.d("ItemScaleTransition", "onAppear -> startAlpha = $startAlpha")
        // A start of 1 would match the end and give no animator, so it becomes 0.8. A null
        // startValues yields 1.0, then 0.8, so the view animates from 0.8 to 1.0; a captured 0.5
        // stays 0.5.
        val real = if (startAlpha == 1f) 0.8f else startAlpha
        val animator = createScaleAnimator(view, real, 1.0f)
        // These set the duration and delay of the whole transition, not of the returned animator.
        setDuration(180)
        setStartDelay(253)
        return animator
    }

    override fun onDisappear(
        sceneRoot: ViewGroup, view: View, startValues: TransitionValues?, endValues: TransitionValues?
    ): Animator? {
        val animator = createScaleAnimator(view, 1.0f, 0.8f)
        setDuration(180)
        return animator
    }

    fun getCapturedScale(values: TransitionValues): Float {
        val scale = values.values[PROP_SCALE]
        // A missing or non-Float entry yields 0, which onAppear then uses as the start scale.
        return if (scale is Float) scale else 0f
    }

    private fun createScaleAnimator(
        targetView: View, startScale: Float, endScale: Float
    ): Animator? {
        if (startScale == endScale) {
            return null
        }
        // The animator gets only an end value and takes its start from the property's current
        // value, so the start scale must be written first.
        targetView.scaleX = startScale
        targetView.scaleY = startScale
        val animator = ObjectAnimator.ofFloat(targetView, scaleProperty, endScale)
        animator.addListener(ScaleTransitionListener(targetView))
        animator.addUpdateListener { animation: ValueAnimator ->
            updateViewScale(
                targetView, animation
            )
        }
        return animator
    }
}
