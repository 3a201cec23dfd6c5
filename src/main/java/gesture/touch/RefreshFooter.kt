package gesture.touch

import android.view.ViewGroup

/**
 * The load-more footer a bounce layout drags into view: it follows the drag offset and tells when
 * the drag has passed its threshold. Implemented by a View, which also supplies [post].
 */
interface RefreshFooter {
    /** The drag distance in pixels past which a release loads more. */
    fun setDragDistanceThreshold(threshold: Int)

    fun onOffsetChanged(offset: Float)

    fun isOverThreshold(): Boolean

    /** Whether the footer, settling at its loading position, should start the load now. */
    fun shouldStartLoading(): Boolean

    fun canLoadMore(): Boolean

    fun startLoading()

    fun finishLoading()

    /** The layout the footer is shown in. */
    fun setParent(parent: ViewGroup?)

    /** Whether the footer moves with the drag; false keeps it in place. */
    fun setCanTranslation(canTranslation: Boolean)

    fun post(action: Runnable): Boolean
}
