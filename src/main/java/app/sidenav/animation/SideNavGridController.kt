/*
 * Ties a side navigation bar's opening or closing to a relayout of a grid RecyclerView.
 * doOpenOrCloseAnimation sets a new span count for the width the bar leaves, puts a
 * SideNavigationWithGridLayoutAnimator in as the item animator, pads the list and marks an open or
 * a close as pending. When that animator reports it has finished, postOpenOrClose opens or closes
 * the bar after the reported delay. The bar's opened and closed callbacks then restore the list's
 * width, padding and earlier item animator, and clear the animating flag. destroy detaches the
 * listeners and drops the view references.
 */
package app.sidenav.animation

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.coui.appcompat.sidenavigation.COUISideNavigationBar
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.view.FileManagerRecyclerView
import decoration.FileBrowserSettings
import app.filelist.BaseListAdapter
import app.filelist.ListItemHolder
import app.helper.DisplayUtils

class SideNavGridController(
    recyclerView: FileManagerRecyclerView,
    sideNavigationContainer: COUISideNavigationBar
    ) {

    /**
     * Nullable so that destroy can drop it; every later use goes through a safe call and does
     * nothing once it is null.
     */
    private var recyclerView: FileManagerRecyclerView? = recyclerView
    private var sideNavigationBar: COUISideNavigationBar? = sideNavigationContainer

    /**
     * doOpenOrCloseAnimation sets one of these flags and clears the other. The finished listener
     * reads them, and postOpenOrClose clears the flag for the branch it runs.
     */
    private var openPending = false
    private var closePending = false

    private var delayAnimator: SideNavigationWithGridLayoutAnimator? = null

    /**
     * These are captured in doOpenOrCloseAnimation and put back in resetRecyclerView.
     */
    private var savedItemAnimator: RecyclerView.ItemAnimator? = null
    private var savedPaddingLeft = 0
    private var savedPaddingRight = 0

    /**
     * Set at the start of an animated open or close and cleared only in resetRecyclerView, so
     * further requests are ignored until the bar reports that it opened or closed.
     */
    private var animating: Boolean = false

    private var drawerListener: COUISideNavigationBar.SideNavigationListener? = null

    /**
     * Runs the action at once on the main thread unless the list is computing layout; otherwise it
     * posts the action to the list. With a null recyclerView the post is skipped and the action
     * never runs. An IllegalStateException is logged and not rethrown on either path.
     */
    private fun runSafelyOnUiThread(action: () -> Unit) {
        if (recyclerView?.isComputingLayout == true ||
            Looper.myLooper() != Looper.getMainLooper()) {
            recyclerView?.post {
                try {
                    action()
                } catch (e: IllegalStateException) {
                    FileManagerLog.errorWithTag(
                        TAG, "checkComputingAndExecute exception: " + e.message)
                }
            }
            return
        }
        try {
            action()
        } catch (e: IllegalStateException) {
            FileManagerLog.errorWithTag(
                TAG, "checkComputingAndExecute UI-Thread exception: ${e.message}")
        }

    }

    /**
     * Clears the finished listener first so that a late onFinished cannot post a bar open or
     * close. The drawer listener is removed while sideNavigationBar is still set.
     */
    fun destroy() {
        FileManagerLog.debugWithTag(TAG, "destroy")
        delayAnimator?.setFinishedListener(null)
        recyclerView = null
        savedItemAnimator = null
        drawerListener?.let { sideNavigationBar?.removeDrawerListener(it) }
        sideNavigationBar = null
        drawerListener = null
    }

    /**
     * Called once from init. Of the drawer callbacks, only opened and closed do anything.
     */
    private fun setupListeners() {
        drawerListener = object : COUISideNavigationBar.SideNavigationListener {

            override fun onDrawerStateChanged(newState: Int) {
            }

            override fun onDrawerWidthChanged(
                leftSideNavigationWidth: Int,
                index: Int,
                showSmallSize: Int
            ) {

            }

            override fun onDrawerSlide(
                drawerView: View,
                slideOffset: Float,
                leftSideNavigationWidth: Int,
                showSmallSize: Int
            ) {
            }

            override fun onDrawerOpened(drawerView: View) {
                resetRecyclerView(true)
            }

            override fun onDrawerClosed(drawerView: View) {
                resetRecyclerView(false)
            }

            override fun onDrawerModeChanged(drawerStatus: Int) {
            }

        }.also { sideNavigationBar?.addDrawerListener(it) }
        delayAnimator = SideNavigationWithGridLayoutAnimator().apply {
            setFinishedListener(object : SideNavigationWithGridLayoutAnimator.OnFinishedListener {
                // Passes openPending as isOpen, so when only closePending is set the bar is
                // closed.
                override fun onFinished(delayMillis: Long) {
                    FileManagerLog.debugWithTag(TAG, "onStartMove isOpenStart $openPending " +
                        "isCloseStart $closePending delayMillis $delayMillis" )
                    if (openPending || closePending) {
                        postOpenOrClose(openPending,delayMillis)
                    }
                }
            })
        }
    }

    init {
        setupListeners()
    }

    fun isDoingAnimation(): Boolean {
        FileManagerLog.debugWithTag(TAG, "isDoingAnimation $animating")
        return animating
    }

    /** Whether an open or close animation is still running. */
    fun isRunning(): Boolean = isDoingAnimation()

    /**
     * Padding is restored only after an open, because only the open path changes it. The saved
     * values come from before that change, so the list returns to its earlier padding.
     */
    private fun resetRecyclerView(isOpen: Boolean) {
        recyclerView?.apply {
            setOpenOrCloseSideNavigation(false)
            layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
            if (isOpen) {
                setPadding(savedPaddingLeft, paddingTop, savedPaddingRight, paddingBottom)
            }
            requestLayout()
            recyclerView?.itemAnimator = savedItemAnimator
            animating = false
            FileManagerLog.debugWithTag(TAG, "reset recyclerView width and itemAnimator")
        }
    }

    /**
     * When the list exists but is not visible, the bar is toggled directly, without the grid
     * animation and without setting animating. Otherwise a request that arrives during an
     * animation is ignored.
     */
    fun doOpenOrCloseAnimation(
        isOpen: Boolean, windowWidth: Int,
        sideNavViewWidth: Int, typeColumnOrGrid: Int,
        typeSmallMediumLargeOrExtraByWidth: Int = 0,
    ) {

        if (recyclerView != null && recyclerView?.visibility != View.VISIBLE) {
            FileManagerLog.debugWithTag(TAG, "recyclerView visible is false, isOpen: $isOpen")
            if (isOpen) {
                sideNavigationBar?.open()
            } else {
                sideNavigationBar?.close()
            }
            return
        }

        if (isDoingAnimation()) {
            FileManagerLog.debugWithTag(TAG, "has was doing animation")
            return
        }
        animating = true

        val spanCount = computeSpanCount(
            isOpen, windowWidth, sideNavViewWidth, typeColumnOrGrid, typeSmallMediumLargeOrExtraByWidth
        )

        (recyclerView?.layoutManager as? GridLayoutManager)?.setSpanCount(spanCount)
        (recyclerView?.getItemDecorationAt(0) as? ListItemHolder)
            ?.setMode(spanCount)
        (recyclerView?.getItemDecorationAt(0) as? BaseListAdapter)
            ?.position = spanCount

        FileManagerLog.debugWithTag(TAG, "doOpenOrCloseAnim spanCount $spanCount")

        // Saved before the delay animator replaces it. The animating guard keeps a second call
        // from saving the delay animator in its place.
        savedItemAnimator = recyclerView?.itemAnimator
        recyclerView?.setWindowWidth(windowWidth)
        recyclerView?.itemAnimator = delayAnimator
        val adapter = recyclerView?.adapter
        adapter?.let {
            runSafelyOnUiThread {
                recyclerView?.setHasCheckAnim(false)
                // Padding is read inside the action, before the open branch changes it.
                // notifyDataSetChanged makes the list lay out again with the new span count
                // through the delay animator.
                savedPaddingLeft = recyclerView?.paddingLeft ?: 0
                savedPaddingRight = recyclerView?.paddingRight ?: 0
                adapter.notifyDataSetChanged()
                if (isOpen) {
                    openPending = true
                    closePending = false
                    recyclerView?.apply {
                        // The bar's width is added as padding on the end edge: the left edge in
                        // RTL and the right edge in LTR.
                        if (ViewCompat.getLayoutDirection(this) ==
                            ViewCompat.LAYOUT_DIRECTION_RTL
                        ) {
                            setPadding(sideNavViewWidth, paddingTop, paddingRight, paddingBottom)
                        } else {
                            setPadding(paddingLeft, paddingTop, sideNavViewWidth, paddingBottom)
                        }
                    }
                } else {
                    closePending = true
                    openPending = false
                }

                // The width is fixed to the window width while the animation runs;
                // resetRecyclerView sets it back to MATCH_PARENT.
                recyclerView?.layoutParams?.width = windowWidth
                recyclerView?.setOpenOrCloseSideNavigation(true)
            }
        }
    }

    /**
     * When opening, the width is what remains beside the bar. For example, a 2000 px window with a
     * 600 px bar passes 1400 px to pxToDp; when closing, the full 2000 px is used. Type 4 uses the
     * medium count for sizes 1 or 2, and type 8 uses it for size 4.
     */
    private fun computeSpanCount(
        isOpen: Boolean, windowWidth: Int,
        sideNavViewWidth: Int, typeColumnOrGrid: Int,
        typeSmallMediumLargeOrExtraByWidth: Int
    ): Int {
        val context = MyApplication.getAppContext()
        val widthDp = if (isOpen) {
            DisplayUtils.pxToDp(context, windowWidth - sideNavViewWidth)
        } else {
            DisplayUtils.pxToDp(context, windowWidth)
        }
        // The layout type picks the span count; for the larger grids the size type narrows it
        return when (typeColumnOrGrid) {
            1 ->  FileBrowserSettings.spanCountSmall(widthDp)
            2 -> FileBrowserSettings.spanCountMedium(widthDp)
            4 -> {
                if (typeSmallMediumLargeOrExtraByWidth == 1
                || typeSmallMediumLargeOrExtraByWidth == 2) {
                    FileBrowserSettings.spanCountMedium(widthDp)
                } else {
                    FileBrowserSettings.spanCountLarge(widthDp)
                }
            }
            10 -> FileBrowserSettings.spanCountExtra(widthDp)
            8 -> {
                if (typeSmallMediumLargeOrExtraByWidth == 4) {
                    FileBrowserSettings.spanCountMedium(widthDp)
                } else {
                    FileBrowserSettings.spanCountLarge(widthDp)
                }
            }
            else -> FileBrowserSettings.spanCountLarge(widthDp)
        }
    }

    /**
     * The log reads the flags when the posted action runs. Only the flag for the branch taken is
     * cleared. With a null recyclerView nothing is posted, and the flags stay set.
     */
    private fun postOpenOrClose(isOpen: Boolean, delayMillis: Long) {
        recyclerView?.postDelayed({
            FileManagerLog.debugWithTag(TAG, "openOrCloseSideNavigation isOpen=$openPending" +
                " isClose=$closePending")
            if (isOpen) {
                sideNavigationBar?.open()
                openPending = false
            } else {
                sideNavigationBar?.close()
                closePending = false
            }
        }, delayMillis)
    }

    companion object {
        /**
         * Log tag used for every message from this class.
         */
        private const val TAG = "SideNavigationWithGridLayoutAnimationController"
    }

}
