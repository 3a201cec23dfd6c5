package bounce

import android.view.View
import gesture.touch.ViewSelector

/**
 * Tells a bounce layout where its scrolling target stands: at its end (nothing left to scroll
 * towards the footer) or at its start.
 */
class DefaultBounceHandler : ViewSelector {
    /** The target cannot scroll any further down. */
    override fun isSelectable(view: View): Boolean = !view.canScrollVertically(1)

    /** The target cannot scroll any further up. */
    override fun isDraggable(view: View): Boolean = !view.canScrollVertically(-1)
}
