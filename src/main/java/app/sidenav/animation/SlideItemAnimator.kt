package app.sidenav.animation

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import androidx.recyclerview.widget.RecyclerView

/**
 * Item animator of the file lists: when a folder is opened (or left) the new items slide in from
 * the right (or the left) while fading in, and the old ones fade out. A span change (list/grid)
 * only fades. While the [SkipChecker] says so (the loading view is shown), or after
 * [setInstantAnimations], items are shown at once without animation.
 */
class SlideItemAnimator : BaseItemAnimator() {

    /** Tells whether the animation can be skipped, e.g. while a loading view covers the list. */
    interface SkipChecker {
        fun canSkip(): Boolean
    }

    private var skipChecker: SkipChecker? = null
    private var slideRight = true
    private var spanChangeAnim = false
    private var instantAnimations = false
    private var runSpanChange = false
    private var runInstant = false

    fun setSkipChecker(checker: SkipChecker?) {
        skipChecker = checker
    }

    fun setLoadingController(checker: SkipChecker?) = setSkipChecker(checker)

    fun setOnStartHandler(checker: SkipChecker?) = setSkipChecker(checker)

    fun clearSkipChecker() {
        skipChecker = null
    }

    /** True: items come in from the right (opening a folder); false: from the left. */
    fun setSlideRight(right: Boolean) {
        slideRight = right
    }

    fun setIsFolderInAnimation(isFolderIn: Boolean) = setSlideRight(isFolderIn)

    /** The next run only fades, for a change between list and grid. */
    fun setSpanChangeAnim(spanChange: Boolean) {
        spanChangeAnim = spanChange
    }

    /** The next run shows the items at once. */
    fun setInstantAnimations(instant: Boolean) {
        instantAnimations = instant
    }

    fun release() {
        clearSkipChecker()
        endAnimations()
    }

    override fun runPendingAnimations() {
        runSpanChange = spanChangeAnim
        runInstant = instantAnimations
        spanChangeAnim = false
        instantAnimations = false
        super.runPendingAnimations()
    }

    private fun shouldSkip(): Boolean = runInstant || skipChecker?.canSkip() == true

    private fun slideDistance(holder: RecyclerView.ViewHolder): Float =
        if (runSpanChange) 0f else holder.itemView.width * SLIDE_RATIO

    override fun animateAddImpl(holder: RecyclerView.ViewHolder) {
        val view = holder.itemView
        if (shouldSkip()) {
            resetView(view)
            dispatchAddFinished(holder)
            dispatchFinishedWhenDone()
            return
        }
        view.translationX = if (slideRight) slideDistance(holder) else -slideDistance(holder)
        view.alpha = 0f
        val animation = view.animate()
        // Registered before start so isRunning() reports it until onAnimationEnd.
        addAnimations.add(holder)
        animation.translationX(0f).alpha(1f).setDuration(addDuration)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animator: Animator) {
                    dispatchAddStarting(holder)
                }

                override fun onAnimationEnd(animator: Animator) {
                    animation.setListener(null)
                    resetView(view)
                    addAnimations.remove(holder)
                    dispatchAddFinished(holder)
                    dispatchFinishedWhenDone()
                }
            }).start()
    }

    override fun prepareAddAnimation(holder: RecyclerView.ViewHolder) {
        val view = holder.itemView
        if (shouldSkip()) {
            resetView(view)
            dispatchRemoveFinished(holder)
            dispatchFinishedWhenDone()
            return
        }
        val to = if (slideRight) -slideDistance(holder) else slideDistance(holder)
        val animation = view.animate()
        removeAnimations.add(holder)
        animation.translationX(to).alpha(0f).setDuration(removeDuration)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animator: Animator) {
                    dispatchRemoveStarting(holder)
                }

                override fun onAnimationEnd(animator: Animator) {
                    animation.setListener(null)
                    resetView(view)
                    removeAnimations.remove(holder)
                    dispatchRemoveFinished(holder)
                    dispatchFinishedWhenDone()
                }
            }).start()
    }

    companion object {
        private const val SLIDE_RATIO = 0.3f
    }
}
