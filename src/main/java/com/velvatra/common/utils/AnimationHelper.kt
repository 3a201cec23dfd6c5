package com.velvatra.common.utils

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.MenuItem
import android.view.animation.AlphaAnimation
import android.view.animation.PathInterpolator
import android.view.animation.TranslateAnimation
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.velvatra.common.MyApplication

object AnimationHelper {

    private const val DEFAULT_FADE_DURATION = 100L
    fun fadeInAnimation(fadeInDuration: Long = DEFAULT_FADE_DURATION): AlphaAnimation {
        return AlphaAnimation(0.0f, 1.0f).apply {
            interpolator = PathInterpolator(0.33f, 0.0f, 0.67f, 1.0f)
            this.duration = fadeInDuration
        }
    }

    /**
     * Used by both halves of animateTitleChange, so a title swap takes 200 ms in total.
     */
    private const val TITLE_FADE_DURATION = 100L
    /**
     * The default here is 300 ms, longer than fadeInAnimation's 100 ms default.
     */
    fun fadeOutAnimation(fadeOutDuration: Long = 300L): AlphaAnimation {
        return AlphaAnimation(1.0f, 0.0f).apply {
            interpolator = PathInterpolator(0.33f, 0.0f, 0.67f, 1.0f)
            this.duration = fadeOutDuration
        }
    }

    private const val ALPHA_START = 255
    private const val ALPHA_END = 0
    /**
     * Fades the old icon 255 to 0 over 200 ms, swaps in iconRes, then fades the new icon 0 to 255
     * over 200 ms.
     */
    @JvmStatic
    fun animateIconChange(
        item: MenuItem?, iconRes: Int, context: Activity?
    ) {
        var oldIconDrawable = item?.icon
        // Stays null until the first animator ends. The second animator can only update it because
        // playSequentially starts it afterwards.
        var newIconDrawable: Drawable? = null

        // Create alpha animation for old icon (255->0)
        val oldIconAnimator = ValueAnimator.ofInt(ALPHA_START, ALPHA_END)
        oldIconAnimator.addUpdateListener {
            // Update old icon alpha
            oldIconDrawable?.alpha = (it.animatedValue as Int)
        }

        // Add listener to set new icon after old icon animation completes
        oldIconAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                // Save reference to the old icon (currently at alpha 0)
                val oldIcon = oldIconDrawable

                // Get new icon drawable
                val applicationContext = context ?: MyApplication.getAppContext()
                newIconDrawable = ContextCompat.getDrawable(applicationContext, iconRes)

                // Starts transparent so the new icon does not flash at full opacity before the
                // second animator's first frame.
                newIconDrawable?.alpha = 0

                // Set the item's icon to the new drawable
                item?.icon = newIconDrawable

                // Make the old icon visible again
                oldIcon?.alpha = 255
            }

            // A cancelled ValueAnimator also calls onAnimationEnd, so the icon is still swapped
            // after this runs.
            override fun onAnimationCancel(animation: Animator) {
                oldIconDrawable?.alpha = 255
            }

            override fun onAnimationRepeat(animation: Animator) {}
        })

        // Set duration and interpolator
        oldIconAnimator.duration = 200
        oldIconAnimator.interpolator = PathInterpolator(0.33f, 0.0f, 0.67f, 1.0f)

        // Create alpha animation for new icon (0->255)
        val newIconAnimator = ValueAnimator.ofInt(0, 255)
        newIconAnimator.addUpdateListener {
            newIconDrawable?.alpha = (it.animatedValue as Int)
        }

        // Add listener to ensure new icon remains visible
        newIconAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                // Ensure new icon is fully visible after animation
                newIconDrawable?.alpha = 255
            }

            override fun onAnimationCancel(animation: Animator) {
                // If cancelled, still make new icon visible
                newIconDrawable?.alpha = 255
            }

            override fun onAnimationRepeat(animation: Animator) {}
        })

        // Set duration and interpolator
        newIconAnimator.duration = 200
        newIconAnimator.interpolator = PathInterpolator(0.33f, 0.0f, 0.67f, 1.0f)

        // Play animations sequentially
        val animatorSet = AnimatorSet()
        // The order matters: newIconDrawable is assigned only when oldIconAnimator ends.
        animatorSet.playSequentially(oldIconAnimator, newIconAnimator)
        animatorSet.start()
    }

    fun createSlideUp(): TranslateAnimation {
        // Slides in from 288 px below its final position over 460 ms.
        return TranslateAnimation(0f, 0f, 288f, 0f)
            .apply {
                interpolator = PathInterpolator(0.22f, 0.0f, 0.0f, 1.0f)
                duration = 460
            }
    }


    /**
     * Fades the title text out over 100 ms, sets the new title, then fades it in over 100 ms. The
     * title colour ends as opaque black, replacing any earlier title colour.
     */
    fun animateTitleChange(toolbar: Toolbar?, title: String?) {
        // Fade the title out, then swap it
        val animator = ValueAnimator.ofInt(255, 0)
        animator.addUpdateListener {
            toolbar?.setTitleTextColor(Color.argb((it.animatedValue as Int), 0, 0, 0))
        }
        animator.addListener(TitleChangeListener(toolbar, title))
        animator.duration = TITLE_FADE_DURATION // 0.1 seconds
        animator.start()
    }

    class TitleChangeListener(
        private val toolbar: Toolbar?,
        private val title: String?
    ) : Animator.AnimatorListener {
        override fun onAnimationEnd(animation: Animator) {
            // When transparency animation ends, set the new title
            toolbar?.title = title

            // Start new animation to fade in the title
            val fadeInAnimator = ValueAnimator.ofInt(0, 255)
            fadeInAnimator.addUpdateListener {
                toolbar?.setTitleTextColor(Color.argb((it.animatedValue as Int), 0, 0, 0))
            }
            fadeInAnimator.duration = TITLE_FADE_DURATION
            fadeInAnimator.start()
        }

        /**
         * onAnimationEnd still follows a cancel, so the new title is set and faded in anyway.
         */
        override fun onAnimationCancel(animation: Animator) {
            toolbar?.setTitleTextColor(Color.argb(0, 0, 0, 0))
        }

        override fun onAnimationRepeat(animation: Animator) {}

        override fun onAnimationStart(animation: Animator) {}
    }
}
