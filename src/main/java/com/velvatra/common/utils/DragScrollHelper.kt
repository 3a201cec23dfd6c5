/*
 * Auto-scrolls a RecyclerView while a drag hovers near its top or bottom edge. handleDragScroll
 * sends location events to onDragMove, which records dragY and runs scrollRunnable. That runnable
 * scrolls 5 px per animation frame and reposts itself while autoScroll keeps scrolling. Drop, end
 * and exit events reset dragY to -1, which stops the loop on its next frame. offsetBefore and
 * offsetAfter hold the scroll offset around the last step, so hasOffsetChanged tells callers
 * whether that step moved the content.
 */
package com.velvatra.common.utils

import android.view.DragEvent
import androidx.recyclerview.widget.RecyclerView
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication

class DragScrollHelper(private var recyclerView: RecyclerView?) {

    /**
     * -1f means no drag is in progress, and both the runnable and autoScroll stop on it.
     */
    private var dragY = -1f
    /**
     * These zone sizes are in pixels. topScrollZone is also added to the bottom band when
     * recyclerHeight is set.
     */
    private val topScrollZone =
        ResourceUtils.resources2.getDimensionPixelSize(DimenRes.dimen_40dp)
    private val bottomScrollZone =
        ResourceUtils.resources2.getDimensionPixelSize(DimenRes.dimen_72dp)
    private val bottomScrollZoneLarge =
        ResourceUtils.resources2.getDimensionPixelSize(DimenRes.dimen_92dp)
    /**
     * The window height is read once, when the helper is created.
     */
    private val screenHeight = WindowUtils.getWindowHeight(MyApplication.getAppContext())
    private val edgeMargin =
        ResourceUtils.resources2.getDimensionPixelSize(DimenRes.dimen_16dp)

    /**
     * 0 means unset, which selects the view-bottom test in autoScroll. Any positive value selects
     * the recyclerHeight band test.
     */
    private var recyclerHeight = 0
    fun setRecyclerHeight(height: Int) {
        recyclerHeight = height
    }

    /**
     * removeCallbacks before postOnAnimation keeps at most one pending copy, so the loop runs once
     * per frame.
     */
    private val scrollRunnable = object : Runnable {
        override fun run() {
            if (dragY != -1f && autoScroll()) {
                recyclerView?.removeCallbacks(this)
                recyclerView?.postOnAnimation(this)
            }
        }
    }
    /**
     * Both offsets start equal, so hasOffsetChanged is false until a scroll step records different
     * values.
     */
    private var offsetBefore: Int? = recyclerView?.computeVerticalScrollOffset()
    private var offsetAfter: Int? = recyclerView?.computeVerticalScrollOffset()

    fun hasOffsetChanged(): Boolean {
        return offsetBefore != offsetAfter
    }

    fun handleDragScroll(event: DragEvent?) {
        FileManagerLog.debugWithTag(TAG, "handleDragScroll")
        // Other actions, such as drag start, are ignored. A null event matches no branch.
        when (event?.action) {
            DragEvent.ACTION_DRAG_LOCATION -> {
                // event is non-null here because its action matched.
                onDragMove(event!!)
            }

            DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED, DragEvent.ACTION_DRAG_EXITED -> {
                stopDragScroll()
            }
        }
    }

    private fun onDragMove(event: DragEvent) {
        val recyclerView = this.recyclerView ?: return
        dragY = event.y
        // Any queued frame is cancelled and a step runs at once, so repeated move events do not
        // stack loops.
        recyclerView.removeCallbacks(scrollRunnable)
        scrollRunnable.run()
        recyclerView.invalidate()
    }

    /**
     * Callbacks are not removed here. The next run sees -1f and stops reposting.
     */
    fun stopDragScroll() {
        dragY = -1f
    }

    private fun autoScroll(): Boolean {
        val recyclerView = this.recyclerView ?: return false

        if (dragY == -1f) {
            return false
        }

        val recyclerLocation = IntArray(2)
        recyclerView.getLocationOnScreen(recyclerLocation)

        // dragY is compared with the view's top on screen. With a top of 300 and a 100 px zone,
        // any dragY below 400 scrolls up.
        if (dragY < recyclerLocation[1] + topScrollZone) {
            offsetBefore = recyclerView.computeVerticalScrollOffset()
            recyclerView.scrollBy(0, -5)
            offsetAfter = recyclerView.computeVerticalScrollOffset()
            return true
        }

        val recyclerBottom = recyclerView.y + recyclerView.height
        if (recyclerHeight > 0) {
            // With recyclerHeight 1000, a large zone of 230 and a top zone of 100, a dragY between
            // 670 and 1000 scrolls down. So does any dragY within edgeMargin of the window bottom.
            val nearBottomInRegion =
                dragY > recyclerHeight - bottomScrollZoneLarge - topScrollZone && dragY < recyclerHeight
            val nearBottomOutRegion = dragY > screenHeight - edgeMargin
            if (nearBottomInRegion || nearBottomOutRegion) {
                offsetBefore = recyclerView.computeVerticalScrollOffset()
                recyclerView.scrollBy(0, 5)
                offsetAfter = recyclerView.computeVerticalScrollOffset()
                return true
            }
        } else {
            // This bottom uses the view's y within its parent plus its height, not its screen
            // position.
            if (dragY > recyclerBottom - bottomScrollZone) {
                offsetBefore = recyclerView.computeVerticalScrollOffset()
                this.recyclerView?.scrollBy(0, 5)  // Scroll down
                offsetAfter = recyclerView.computeVerticalScrollOffset()
                return true
            }
        }
        // Both offsets are zeroed so hasOffsetChanged reports false after a step that did not
        // scroll.
        offsetBefore = 0
        offsetAfter = 0
        return false
    }

    companion object {
        private const val TAG = "DragScrollHelper"
    }
}
