package draghelper

import android.app.Activity
import android.graphics.Rect
import android.view.DragEvent
import android.view.View
import android.view.ViewGroup
import com.velvatra.common.dragselection.DropTag

/**
 * Finds the drop targets under a drag: the innermost view tagged with a page's DropTag
 * (FRAGMENT_VIEW) and the innermost view tagged with any other DropTag (an item, toolbar entry
 * or tab). It tells its listeners when the hovered item target changes.
 */
class DropTargetTracker {
    private var targetView: View? = null
    private var itemDropTag: DropTag? = null
    private var fragmentDropTag: DropTag? = null
    private var onEnter: ((View?, DropTag?) -> Unit)? = null
    private var onExit: ((View?, DropTag?) -> Unit)? = null

    fun setOnEnterListener(listener: (View?, DropTag?) -> Unit) {
        onEnter = listener
    }

    fun setOnExitListener(listener: (View?, DropTag?) -> Unit) {
        onExit = listener
    }

    fun getItemDropTag(): DropTag? = itemDropTag

    fun getFragmentDropTag(): DropTag? = fragmentDropTag

    fun getTargetView(): View? = targetView

    /**
     * Looks up the targets under the drag point of [event] (window coordinates of [rootView]).
     * [pageView] is searched for the page target, [rootView] for the item target. When the list
     * under the drag has scrolled ([listScrolled]) the view under the point may now show another
     * item, so the target is entered again even if it is the same view. On a drop ([isDrop]) the
     * targets are only recorded, no enter or exit is told.
     */
    fun onDragLocation(
        rootView: View?,
        pageView: View?,
        event: DragEvent,
        activity: Activity,
        listScrolled: Boolean,
        isDrop: Boolean
    ) {
        if (activity.isFinishing) return
        val x = event.x.toInt()
        val y = event.y.toInt()
        fragmentDropTag = findTagged(pageView, x, y) { it.type != DropTag.Type.FRAGMENT_VIEW }?.tag as? DropTag
        val itemView = findTagged(rootView, x, y) { it.type == DropTag.Type.FRAGMENT_VIEW }
        if (itemView === targetView && !listScrolled) return
        val oldView = targetView
        val oldTag = itemDropTag
        targetView = itemView
        itemDropTag = itemView?.tag as? DropTag
        if (!isDrop) {
            if (oldView != null) onExit?.invoke(oldView, oldTag)
            if (itemView != null) onEnter?.invoke(itemView, itemDropTag)
        }
    }

    /** Leaves the hovered item, telling the exit listener. */
    fun resetHover() {
        val oldView = targetView ?: return
        val oldTag = itemDropTag
        targetView = null
        itemDropTag = null
        onExit?.invoke(oldView, oldTag)
    }

    /** Forgets both targets without telling anyone. */
    fun clearDropTags() {
        targetView = null
        itemDropTag = null
        fragmentDropTag = null
    }

    /** The innermost visible view under (x, y) whose DropTag is not [skip]ped. */
    private fun findTagged(view: View?, x: Int, y: Int, skip: (DropTag) -> Boolean): View? {
        if (view == null || view.visibility != View.VISIBLE || !contains(view, x, y)) return null
        if (view is ViewGroup) {
            for (i in view.childCount - 1 downTo 0) {
                findTagged(view.getChildAt(i), x, y, skip)?.let { return it }
            }
        }
        val tag = view.tag as? DropTag ?: return null
        return if (skip(tag)) null else view
    }

    private fun contains(view: View, x: Int, y: Int): Boolean {
        val rect = Rect()
        if (!view.getGlobalVisibleRect(rect)) return false
        return rect.contains(x, y)
    }
}
