/*
 * Runs RecyclerView item animations that scale and fade each item's view together. Each animation
 * is an AnimatorSet of scaleX, scaleY and alpha animators under one standard interpolator. It has
 * two listeners: one passes the view to resetView on cancel, and the other passes it to resetView
 * on end and then reports to the base animator.
 */
package app.sidenav.animation

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import androidx.recyclerview.widget.RecyclerView
import com.coui.appcompat.animation.COUIStandardInterpolator as StandardInterpolator

class ScaleFadeItemAnimator : BaseItemAnimator() {
    /**
     * Shrinks the view from full size to SCALE_VALUE and fades it to transparent over
     * removeDuration. On end, it reports a removal finished through dispatchRemoveFinished.
     */
    override fun prepareAddAnimation(holder: RecyclerView.ViewHolder) {
        val sx = ObjectAnimator.ofFloat(
            holder.itemView, "scaleX", 1f, SCALE_VALUE)
        val sy = ObjectAnimator.ofFloat(
            holder.itemView, "scaleY", 1f, SCALE_VALUE)
        val alpha = ObjectAnimator.ofFloat(
            holder.itemView, "alpha", 1f, 0.0f)
        sx.duration = removeDuration
        sy.duration = removeDuration
        alpha.duration = removeDuration
        val set = AnimatorSet()
        set.interpolator = StandardInterpolator()

        // This listener acts only on cancel. AnimatorSet.cancel also delivers onAnimationEnd, so a
        // cancelled set still reaches the dispatch calls in the second listener.
        set.addListener(object : Animator.AnimatorListener{
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
            }

            override fun onAnimationCancel(animation: Animator) {
                holder.itemView.let { resetView(it) }
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

        })
        set.addListener(object : Animator.AnimatorListener{
            override fun onAnimationStart(animation: Animator) {

            }

            // The view goes through resetView before the removal is dispatched.
            // dispatchFinishedWhenDone comes last, after this holder's own finish is reported.
            override fun onAnimationEnd(animation: Animator) {
                holder.itemView.let { resetView(it) }
                dispatchRemoveFinished(holder)
                dispatchFinishedWhenDone()
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }

        })
        // All three animators start together, and each one keeps the duration set on it above.
        set.play(sx).with(alpha).with(sy)
        set.start()
    }

    /**
     * Does the reverse of prepareAddAnimation: it grows the view from SCALE_VALUE to full size and
     * fades it in over addDuration. On end, it reports an add finished through
     * dispatchAddFinished.
     */
    override fun animateAddImpl(holder: RecyclerView.ViewHolder) {
        val sx = ObjectAnimator.ofFloat(
            holder.itemView, "scaleX", SCALE_VALUE, 1f)
        val sy = ObjectAnimator.ofFloat(
            holder.itemView, "scaleY", SCALE_VALUE, 1f)
        val alpha = ObjectAnimator.ofFloat(
            holder.itemView, "alpha", 0.0f, 1f)
        sx.duration = addDuration
        sy.duration = addDuration
        alpha.duration = addDuration
        val set = AnimatorSet()
        set.interpolator = StandardInterpolator()
        set.addListener(object : Animator.AnimatorListener{
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
            }

            // Only resets the view; the add is still dispatched from onAnimationEnd, which cancel
            // also triggers.
            override fun onAnimationCancel(animation: Animator) {
                holder.itemView.let { resetView(it) }
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

        })
        set.addListener(object : Animator.AnimatorListener{
            override fun onAnimationStart(animation: Animator) {

            }

            // The view goes through resetView before dispatchAddFinished and
            // dispatchFinishedWhenDone run.
            override fun onAnimationEnd(animation: Animator) {
                holder.itemView.let { resetView(it) }
                dispatchAddFinished(holder)
                dispatchFinishedWhenDone()
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }

        })
        set.play(sx).with(alpha).with(sy)
        set.start()
    }

    companion object{
        /**
         * Items start or end at 70% of full size.
         */
        private const val SCALE_VALUE = 0.7f
    }
}
