/*
 * Builds and runs the property animations that move a filter panel, its content and a dimming mask
 * together in one direction or the other. build() hands a PanelAnimBuilder for the chosen
 * direction to a caller's block, and each of the builder's methods appends ValueAnimators to the
 * builder's list. build() then cancels any earlier set and keeps the new animators, and play()
 * starts them all at once in one AnimatorSet. The playing flag blocks a second play() until the
 * set ends. The end of a set clears the stored animators, so each play() needs a fresh build().
 */
package com.oplus.filemanager.category.globalsearch.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import callback.OneArgCallback
import com.velvatra.common.utils.FileManagerLog

class GlobalSearchFilterPanelAnimHelper {
    /**
     * The set started by the latest play(); reset() cancels and drops it.
     */
    private var animatorSet: AnimatorSet? = null
    /**
     * Animators taken from the last builder by build() and waiting for play(); cleared by reset(),
     * which also runs when each played set ends.
     */
    private val animators = mutableListOf<Animator>()
    /**
     * True from the set's start callback until its end callback; while true, play() returns
     * without starting anything or attaching its listener.
     */
    private var playing = false

    companion object {
        private const val TAG = "GlobalSearchFilterPanelAnimHelper"
    }

    /**
     * Collects animators for one direction, where show picks the start and end values of every
     * animator. Each build method appends to animators and returns this for chaining; a null
     * argument only logs and appends nothing.
     */
    class PanelAnimBuilder(private val show: Boolean) {

        val animators = mutableListOf<Animator>()

        /**
         * Each array holds the x1, y1, x2, y2 control points of a cubic Bézier curve, passed in
         * that order to PathInterpolator.
         */
        private val contentInterpolator = floatArrayOf(0.33f, 0.0f, 0.67f, 1.0f)
        private val maskInterpolator = floatArrayOf(0.3f, 0.0f, 0.1f, 1.0f)
        private val sizeInterpolator = floatArrayOf(0.3f, 0.0f, 0.1f, 1f)
        private val spareInterpolator = floatArrayOf(0.33f, 0.0f, 0.33f, 1.0f)
        private val cornerInterpolator = floatArrayOf(0.33f, 0.0f, 0.33f, 1.0f)

        fun buildMaskAnim(target: View?): PanelAnimBuilder {
            if (target == null) {
                FileManagerLog.errorWithTag(TAG, "buildMaskAnim: null target ")
                return this
            }

            // clearAnimation only removes a view Animation; property animators from an earlier
            // build are stopped by reset(), not here.
            target.clearAnimation()

            // With show the mask alpha falls from 0.4 to 0; otherwise it rises from 0 to 0.4.
            val animation: ValueAnimator = if (show) {
                ValueAnimator.ofFloat(0.4f, 0f)
            } else {
                ValueAnimator.ofFloat(0f, 0.4f)
            }

            animation.interpolator = PathInterpolator(
                maskInterpolator[0],
                maskInterpolator[1],
                maskInterpolator[2],
                maskInterpolator[3]
            )

            // 417 ms is the longest timing used; every other animator's delay plus duration stays
            // within it, so the whole set lasts 417 ms.
            animation.duration = 417
            animation.addUpdateListener { animator ->
                val pro = animator.animatedValue as Float
                target.alpha = pro
            }


            animation.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    FileManagerLog.debugWithTag(
                        "GlobalSearchFilterPanelAnimHelper",
                        "buildMaskAnim:onAnimationStart"
                    )

                }

                override fun onAnimationEnd(animation: Animator) {
                    FileManagerLog.debugWithTag(
                        "GlobalSearchFilterPanelAnimHelper",
                        "buildMaskAnim:onAnimationEnd "
                    )
                    // Pins the alpha to the range's end value, so the view lands exactly there.
                    if(show){
                        target.alpha = 0f
                    }else{
                        target.alpha = 0.4f
                    }
                }

                override fun onAnimationCancel(animation: Animator) {
                    FileManagerLog.debugWithTag(
                        "GlobalSearchFilterPanelAnimHelper",
                        "buildMaskAnim:onAnimationCancel"
                    )
                    // A cancel writes the same end value as a normal end, so a cancelled mask does
                    // not stay part-way.
                    if(show){
                        target.alpha = 0f
                    }else{
                        target.alpha = 0.4f
                    }
                }


            })
            animators.add(animation)
            return this
        }

        /**
         * Adds two animators: a slide that moves the panel's top margin by its height, and a
         * change of the background's bottom corner radius. Both target and bgDrawable must be
         * non-null, or nothing is added.
         */
        fun buildPanel(
            target: ViewGroup?,
            bgDrawable: GradientDrawable?,
            expectHeight: Int,
            screenHeight: Int
        ): PanelAnimBuilder {
            if (target == null) {
                FileManagerLog.errorWithTag(TAG, "buildPanel: null target ")
                return this
            }
            if (bgDrawable == null) {
                FileManagerLog.errorWithTag(TAG, "buildPanel: null bgDrawable ")
                return this
            }

            target.clearAnimation()

            // An unknown (0) or too large height falls back to the screen height
            var height = if (expectHeight == 0 || expectHeight >= screenHeight) {
                screenHeight
            } else {
                expectHeight
            }

            val layoutParams = target.layoutParams

            FileManagerLog.debugWithTag(TAG, "buildPanel -> height = $height")


            // The panel's height is fixed to the chosen value before animating, so the slide
            // covers exactly that height. For example, expectHeight 800 on a 2340 screen gives
            // 800, while 0 or 2400 gives 2340.
            layoutParams.height = height
            target.layoutParams = layoutParams


            val listAnimation: ValueAnimator = if (show) {
                ValueAnimator.ofInt(0, height)
            } else {
                ValueAnimator.ofInt(
                    height,
                   0
                )
            }

            // Each frame sets topMargin to minus the animated value. With show and a height of
            // 800, the margin moves from 0 to -800; without show it moves from -800 back to 0. The
            // layout params must be MarginLayoutParams, or the cast throws.
            listAnimation.addUpdateListener { animation ->
                val slide = animation.animatedValue as Int
                val layout = target.layoutParams as ViewGroup.MarginLayoutParams
                layout.topMargin = (-slide * 1)
                target.layoutParams = layout
            }


            listAnimation.interpolator = PathInterpolator(
                sizeInterpolator[0],
                sizeInterpolator[1],
                sizeInterpolator[2],
                sizeInterpolator[3]
            )


            listAnimation.duration = 417
            listAnimation.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    FileManagerLog.debugWithTag(TAG, "buildPanel:animTranslation onAnimationStart")
                }

                override fun onAnimationCancel(animation: Animator) {
                    FileManagerLog.debugWithTag(TAG, "buildPanel:animTranslation onAnimationCancel")
                }

                override fun onAnimationEnd(animation: Animator, isReverse: Boolean) {
                    FileManagerLog.debugWithTag(
                        TAG,
                        "buildPanel:animTranslation onAnimationEnd isReverse=${isReverse}"
                    )
                }
            })

            val cornerAnimator: ValueAnimator = if (show) {
                ValueAnimator.ofFloat(66f, 0f)
            } else {
                ValueAnimator.ofFloat(0f, 66f)
            }

            // With show the corner waits 100 ms and runs 317 ms, so it ends with the 417 ms slide;
            // without show it runs 200 ms from the start and finishes first.
            if (show) {
                cornerAnimator.startDelay = 100;
                cornerAnimator.duration = 317
            } else {
                cornerAnimator.duration = 200
            }

            cornerAnimator.interpolator = PathInterpolator(
                cornerInterpolator[0],
                cornerInterpolator[1],
                cornerInterpolator[2],
                cornerInterpolator[3]
            )

            cornerAnimator.addUpdateListener { animation ->
                val radius = animation.animatedValue as Float
                // GradientDrawable reads these eight values as x and y radii for the top-left,
                // top-right, bottom-right and bottom-left corners in that order. Only the two
                // bottom corners therefore take the animated radius.
                bgDrawable.cornerRadii =
                    floatArrayOf(0.0f, 0.0f, 0.0f, 0.0f, radius, radius, radius, radius)
                target.background = bgDrawable
            }
            animators.add(listAnimation)
            animators.add(cornerAnimator)
            return this
        }

        /**
         * Adds a fade and a top-margin shift for the panel content.
         */
        fun buildPanelContent(target: View?): PanelAnimBuilder {
            if (target == null) {
                FileManagerLog.errorWithTag(TAG, "buildPanelContent: null target ")
                return this
            }

            target.clearAnimation()

            val alphaAnim: ValueAnimator


            // The alpha is set before the animator runs, so the view shows the start value at
            // once. Without show, the first update only comes after the 100 ms delay, and the
            // content stays hidden until then.
            if (show) {
                target.alpha = 1f
                alphaAnim = ValueAnimator.ofFloat(1f, 0f)
                // With show the content fades out in 100 ms, well before the 417 ms margin shift
                // ends.
                alphaAnim.duration = 100
            } else {
                target.alpha = 0f
                alphaAnim = ValueAnimator.ofFloat(0f, 1f)
                alphaAnim.startDelay = 100
                alphaAnim.duration = 317
            }

            alphaAnim.interpolator = PathInterpolator(
                contentInterpolator[0],
                contentInterpolator[1],
                contentInterpolator[2],
                contentInterpolator[3]
            )
            alphaAnim.addUpdateListener { animator ->
                val pro = animator.animatedValue as Float
                target.alpha = pro
            }

            alphaAnim.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationCancel(animation: Animator) {
                    FileManagerLog.debugWithTag(
                        "GlobalSearchFilterPanelAnimHelper",
                        "buildPanelAlpha:onAnimationCancel"
                    )
                }

                override fun onAnimationEnd(animation: Animator) {
                    FileManagerLog.debugWithTag(
                        "GlobalSearchFilterPanelAnimHelper",
                        "buildPanelAlpha:onAnimationEnd "
                    )
                    // Pins alpha to the range's end value when the fade ends.
                    if(show){
                        target.alpha = 0f
                    }else{
                        target.alpha = 1f
                    }
                }
            })

            // Uses the measured height from the last layout pass. If the content has not been
            // measured, this is 0 and the margin does not move.
            val height = target.measuredHeight
            val listAnimation: ValueAnimator
            if (show) {
                listAnimation = ValueAnimator.ofInt(0, height)
            } else {
                listAnimation = ValueAnimator.ofInt(
                    height,
                    0
                )
            }

            listAnimation.duration = 417
            listAnimation.interpolator = PathInterpolator(
                sizeInterpolator[0],
                sizeInterpolator[1],
                sizeInterpolator[2],
                sizeInterpolator[3]
            )
            listAnimation.addUpdateListener { animator ->
                val margin = animator.animatedValue as Int
                val layout = target.layoutParams as ViewGroup.MarginLayoutParams
                // The margin moves by half the animated value, with integer division: a measured
                // height of 601 ends at a margin of 300. With show it goes from 0 to half the
                // height; without show it goes back to 0.
                layout.topMargin = (margin / 2)
                target.layoutParams = layout
            }

            listAnimation.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    FileManagerLog.debugWithTag(
                        "GlobalSearchFilterPanelAnimHelper",
                        "buildPanelContent:onAnimationStart"
                    )
                }

                override fun onAnimationCancel(animation: Animator) {
                    FileManagerLog.debugWithTag(
                        "GlobalSearchFilterPanelAnimHelper",
                        "buildPanelContent:onAnimationCancel"
                    )
                }

                override fun onAnimationEnd(animation: Animator) {
                    FileManagerLog.debugWithTag(
                        "GlobalSearchFilterPanelAnimHelper",
                        "buildPanelContent:onAnimationEnd:"
                    )
                }
            })
            animators.add(alphaAnim)
            animators.add(listAnimation)
            return this
        }
    }

    /**
     * Cancelling comes before removing listeners, so a started set still delivers its cancel and
     * end callbacks, and the end callback added in play() clears playing.
     */
    fun reset() {
        animatorSet?.cancel()
        animatorSet?.removeAllListeners()
        animatorSet = null
        animators.clear()
    }

    /**
     * Runs the block against a new builder for the given direction. Only then does it cancel any
     * previous set and replace the pending animators with the builder's. Returns this so play()
     * can be chained.
     */
    fun build(
        show: Boolean,
        block: OneArgCallback
    ): GlobalSearchFilterPanelAnimHelper {
        val builder = PanelAnimBuilder(show)
        block.invoke(builder)
        reset()
        animators.addAll(builder.animators)
        return this
    }

    /**
     * Starts every pending animator at the same moment. The caller's listener is added before the
     * internal one, so it hears the end before playing is cleared and the list is reset. A call
     * made after a set has ended, without a new build(), plays an empty list.
     */
    fun play(listener: Animator.AnimatorListener?) {
        if (playing) {
            FileManagerLog.debugWithTag(
                "GlobalSearchFilterPanelAnimHelper",
                "play: anim is playing"
            )
            return
        }
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(animators)
        listener?.apply {
            animatorSet.addListener(this)
        }
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator, isReverse: Boolean) {
                playing = true;
            }

            override fun onAnimationEnd(animation: Animator) {
                FileManagerLog.debugWithTag(
                    "GlobalSearchFilterPanelAnimHelper",
                    "onAnimationEnd: play all anim end"
                )
                // Clearing playing and then resetting drops the animators, so the next play()
                // needs a new build().
                playing = false;
                reset()
            }
        })
        animatorSet.start()
        // Kept after start() so a later reset() can cancel the running set.
        this.animatorSet = animatorSet
    }

}
