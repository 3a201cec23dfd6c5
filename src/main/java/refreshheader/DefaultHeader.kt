package refreshheader

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import gesture.touch.RefreshFooter
import kotlin.math.abs

/**
 * The pull-to-refresh header at the top of a bounce layout: it comes into view as the content is
 * pulled down (at [setDragDistanceRatio] of the pull's speed) and spins while the page refreshes.
 */
class DefaultHeader(context: Context) : FrameLayout(context), RefreshFooter {

    private val progress = ProgressBar(context).apply {
        isIndeterminate = true
        visibility = View.INVISIBLE
    }
    private var threshold = 0
    private var offset = 0f
    private var refreshing = false
    private var canTranslation = true
    private var dragDistanceRatio = 1f

    init {
        addView(progress, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    /** The share of the pull distance the header itself moves (1 moves with the content). */
    fun setDragDistanceRatio(ratio: Float) {
        dragDistanceRatio = ratio
    }

    override fun setDragDistanceThreshold(threshold: Int) {
        this.threshold = threshold
    }

    override fun onOffsetChanged(offset: Float) {
        this.offset = abs(offset)
        if (canTranslation) {
            // The layout scrolls its content (and this header) down by the offset; the header
            // trails behind by the rest of the ratio.
            translationY = -this.offset * (1 - dragDistanceRatio)
        }
        if (!refreshing) {
            progress.visibility = if (this.offset > 0f) View.VISIBLE else View.INVISIBLE
        }
    }

    override fun isOverThreshold(): Boolean = threshold > 0 && offset >= threshold

    override fun shouldStartLoading(): Boolean = refreshing && offset <= threshold

    override fun canLoadMore(): Boolean = !refreshing

    override fun startLoading() {
        refreshing = true
        progress.visibility = View.VISIBLE
    }

    override fun finishLoading() {
        refreshing = false
        progress.visibility = View.INVISIBLE
    }

    override fun setParent(parent: ViewGroup?) {
        if (parent != null && this.parent == null) {
            parent.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    override fun setCanTranslation(canTranslation: Boolean) {
        this.canTranslation = canTranslation
        if (!canTranslation) {
            translationY = 0f
        }
    }
}
