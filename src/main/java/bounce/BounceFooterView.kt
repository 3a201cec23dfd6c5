/*
 * Shows a load-more footer that follows a drag and spins while loading. The parent layout drives
 * it by reporting the drag offset and calling startLoading and finishLoading. The offset, the
 * threshold and the loading flag together answer the layout's questions.
 */
package bounce

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import gesture.touch.RefreshFooter
import kotlin.math.abs

/**
 * The load-more footer under a bounce layout: it follows the drag into view and spins while more
 * results load.
 */
open class BounceFooterView(context: Context) : FrameLayout(context), RefreshFooter {

    private val progress = ProgressBar(context).apply {
        isIndeterminate = true
        visibility = View.INVISIBLE
    }
    /**
     * Stays 0 until the layout sets it. While it is 0, isOverThreshold is always false.
     */
    private var threshold = 0
    private var offset = 0f
    private var loading = false
    private var canTranslation = true

    init {
        addView(progress, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    override fun setDragDistanceThreshold(threshold: Int) {
        this.threshold = threshold
    }

    override fun onOffsetChanged(offset: Float) {
        // Only the size of the drag counts. An offset of -80 and one of 80 both store 80.
        this.offset = abs(offset)
        if (canTranslation) {
            // The footer moves up by the trailed distance, here the full drag of 80 pixels.
            translationY = -trail(this.offset)
        }
        // While loading, the spinner stays visible even once the drag returns to 0.
        if (!loading) {
            progress.visibility = if (this.offset > 0f) View.VISIBLE else View.INVISIBLE
        }
    }

    /** How far the view itself moves for a drag of [offset] (it follows the drag). */
    protected open fun trail(offset: Float): Float = offset

    /**
     * With a threshold of 120, a drag of 130 is over it and a drag of 110 is not.
     */
    override fun isOverThreshold(): Boolean = threshold > 0 && offset >= threshold

    /**
     * True only after startLoading, once the drag has settled back to the threshold or below.
     */
    override fun shouldStartLoading(): Boolean = loading && offset <= threshold

    override fun canLoadMore(): Boolean = !loading

    override fun startLoading() {
        loading = true
        progress.visibility = View.VISIBLE
    }

    override fun finishLoading() {
        loading = false
        progress.visibility = View.INVISIBLE
    }

    override fun setParent(parent: ViewGroup?) {
        // The footer adds itself only when it has no parent yet, so repeated calls never add it
        // twice.
        if (parent != null && this.parent == null) {
            parent.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    override fun setCanTranslation(canTranslation: Boolean) {
        this.canTranslation = canTranslation
        // Turning translation off snaps the footer back to its resting place at once.
        if (!canTranslation) {
            translationY = 0f
        }
    }
}
