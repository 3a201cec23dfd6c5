/*
 * Drives a press-and-release shrink effect on the image of a RecyclerView row. On press, the touch
 * listener starts a ScaleAnimation on the view. That animation's start callback starts a
 * ValueAnimator with the same range, duration and interpolator, so the current scale can be read
 * back. The update listener stores that value in mCurrentScale, capped by a limit based on the
 * view's height. On release or cancel, the stored scale is where a slower restore animation back
 * to full size begins. imageView must be set before registerListeners and attachTouchListener are
 * called, because each reads it once.
 */
package com.velvatra.common.viewholder

import android.annotation.SuppressLint
import android.animation.ValueAnimator
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.PathInterpolator
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import animation.AnimationListenerAdapter

abstract class PressScaleViewHolder(contentView: View) : RecyclerView.ViewHolder(contentView) {
    var imageView: ImageView? = null
    /**
     * When true the touch listener returns at once without starting any animation.
     */
    var touchDisabled = false
    private var mCurrentScale = 0f
    val scaleAnimator: ValueAnimator

    init {
        scaleAnimator = createPressValueAnimator()
    }

    /**
     * Call after imageView is assigned, or the detach callback is not added. On detach the
     * callback removes every update listener from scaleAnimator, clears the view's animation and
     * unregisters itself, so the scale is no longer tracked until this is called again.
     */
    fun registerListeners() {
        scaleAnimator.addUpdateListener(animatorUpdateListener)

        imageView?.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) {
                scaleAnimator.removeAllUpdateListeners()
                v.clearAnimation()
                v.removeOnAttachStateChangeListener(this)
            }
        })
    }

    /**
     * The animator runs from 1 down to 0.95, and this keeps mCurrentScale at or below the height
     * limit. For a view 300 pixels high (limit 0.9825), a value of 0.99 is stored as 0.9825 while
     * 0.96 is stored as is.
     */
    private val animatorUpdateListener: ValueAnimator.AnimatorUpdateListener =
        ValueAnimator.AnimatorUpdateListener { animation: ValueAnimator ->
            val view = imageView
            if (view != null) {
                val scaleLimit: Float = getPressScaleLimit(view)
                mCurrentScale = animation.animatedValue as Float
                if (mCurrentScale >= scaleLimit) {
                    mCurrentScale = scaleLimit
                }
            }
        }


    /**
     * The animator starts from the view animation's onAnimationStart, so both begin together and
     * stay in step. Clearing first drops any restore animation still running.
     */
    fun startPressAnimation(animator: ValueAnimator) {
        val view = imageView
        if (view != null) {
            view.clearAnimation()
            val animation: ScaleAnimation = createPressAnimation(view)

            animation.setAnimationListener(object : AnimationListenerAdapter() {
                override fun onAnimationStart(animation: Animation) {
                    animator.start()
                }
            })
            view.startAnimation(animation)
        }
    }

    fun restoreScale(scale: Float) {
        val view = imageView
        if (view != null) {
            view.clearAnimation()
            val animation: ScaleAnimation = createRestoreAnimation(view, scale)
            view.startAnimation(animation)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    fun attachTouchListener() {
        val view = imageView
        if (view != null) {
            view.setOnTouchListener(
                View.OnTouchListener { _: View, event: MotionEvent ->
                    if (touchDisabled) {
                        return@OnTouchListener false
                    }

                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            if (scaleAnimator.isRunning) {
                                scaleAnimator.cancel()
                            }
                            // Reset so that a release arriving before the first animator update
                            // restores from full size.
                            mCurrentScale = 1f
                            startPressAnimation(scaleAnimator)
                        }

                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            if (scaleAnimator.isRunning) {
                                scaleAnimator.cancel()
                            }
                            // Cancelling first freezes mCurrentScale at its last stored value,
                            // which becomes the restore's starting scale.
                            restoreScale(mCurrentScale)
                        }

                        else -> {}
                    }
                    // Returning false leaves the event unconsumed, so the view's click and
                    // long-click handling still receive it.
                    false
                })
        }
    }

    companion object {
        const val PRESSED_SCALE: Float = 0.95f
        private const val PRESSED_SCALE_NORMAL = 0.9825f
        private const val PRESSED_SCALE_LARGE = 0.9965f
        private const val PRESSED_SCALE_SMALL = 0.995f

        private const val PRESS_ANIMATOR_DURATION = 200
        private const val RESTORE_ANIMATOR_DURATION = 355

        private val interpolator: PathInterpolator = PathInterpolator(0.4f, 0f, 0.2f, 1f)

        /**
         * Thresholds compare the view's height in pixels: 600 or more gives 0.9965, 156 to 599
         * gives 0.9825, and anything smaller, including an unmeasured 0, gives 0.995.
         */
        fun getPressScaleLimit(view: View): Float {
            return if (view.height >= 600) {
                PRESSED_SCALE_LARGE
            } else {
                if (view.height >= 156) {
                    PRESSED_SCALE_NORMAL
                } else {
                    PRESSED_SCALE_SMALL
                }
            }
        }

        /**
         * The pivot is in absolute pixels at the view's centre, read when the animation is built,
         * so a view with size 0 shrinks towards its top-left corner. fillAfter holds the 0.95
         * scale until a restore replaces it.
         */
        fun createPressAnimation(imageView: View): ScaleAnimation {
            val animation =
                ScaleAnimation(
                    1f, PRESSED_SCALE, 1f, PRESSED_SCALE,
                    imageView.width / 2f,
                    imageView.height / 2f
                )
            animation.duration = PRESS_ANIMATOR_DURATION.toLong()
            animation.fillAfter = true
            animation.interpolator = Companion.interpolator
            return animation
        }


        fun createPressValueAnimator(): ValueAnimator {
            val scale = ValueAnimator.ofFloat(1f, PRESSED_SCALE)
            scale.duration = PRESS_ANIMATOR_DURATION.toLong()
            scale.interpolator = Companion.interpolator
            return scale
        }


        fun createRestoreAnimation(imageView: View, currentScale: Float): ScaleAnimation {
            val animation =
                ScaleAnimation(
                    currentScale, 1f,
                    currentScale, 1f,
                    imageView.width / 2f,
                    imageView.height / 2f
                )
            animation.duration = RESTORE_ANIMATOR_DURATION.toLong()
            animation.fillAfter = true
            animation.interpolator = Companion.interpolator
            return animation
        }
    }
}
