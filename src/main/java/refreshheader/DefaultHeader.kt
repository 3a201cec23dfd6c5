package refreshheader

import android.content.Context
import bounce.BounceFooterView

/**
 * The pull-to-refresh header at the top of a bounce layout: it comes into view as the content is
 * pulled down (at [setDragDistanceRatio] of the pull's speed) and spins while the page refreshes.
 */
class DefaultHeader(context: Context) : BounceFooterView(context) {

    private var dragDistanceRatio = 1f

    /** The share of the pull distance the header itself moves (1 moves with the content). */
    fun setDragDistanceRatio(ratio: Float) {
        dragDistanceRatio = ratio
    }

    // The layout scrolls its content (and this header) down by the offset; the header waits just
    // above the content (so it covers no row at rest) and trails behind by the rest of the ratio.
    override fun trail(offset: Float): Float = height + offset * (1 - dragDistanceRatio)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        translationY = -trail(0f)
    }
}
