/*
 * Fades in and narrows a divider line under an app bar's toolbar as a scrolling view moves up
 * beneath it. The behavior never accepts a nested scroll. onStartNestedScroll is only a hook: it
 * captures the scroll target, looks up the toolbar and divider once, and attaches a scroll-change
 * listener. On each scroll, the code measures where the tracked child sits in the window and turns
 * its distance past a start y into an offset. updateView maps that offset first to divider alpha
 * and then to shrinking side margins.
 */
package com.velvatra.setting.ui.behavior

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import androidx.annotation.Keep
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.setting.api.R
import support.R as LibR
import com.coui.appcompat.toolbar.COUIToolbar
import com.google.android.material.appbar.AppBarLayout

@Keep
class SecondaryTitleBehavior(context: Context, attributeSet: AttributeSet? = null) : CoordinatorLayout.Behavior<AppBarLayout>(context, attributeSet), AbsListView.OnScrollListener {

    private val mContext: Context = context
    /**
     * Reused on every scroll to receive the window location; only index 1, the y coordinate, is
     * read.
     */
    private val mListViewLocation = IntArray(2)
    private var mToolbar: COUIToolbar? = null
    private var mDividerLine: View? = null
    private var mDividerParam: AppBarLayout.LayoutParams? = null
    /**
     * Side margin of the divider at width ratio 0; it shrinks linearly to 0 as the width ratio
     * reaches 1.
     */
    private var mDividerLineMargin = 0

    /** 分割线宽度缩短的高度 */
    private var mDividerWidthChangeOffset = 0

    /** 分割线透明度变化距离 */
    private var mDividerAlphaChangeOffset = 0

    /** 分割线高度 */
    private var mDividerHeight = 0

    /** 目标View初始y坐标 */
    private var mTargetViewInitY = 0

    /** 分割线显示和滑动的分界线 */
    private var mDividerSlideBoundary = 0

    /**
     * Set on the first scroll and never reset, so later scrolls keep measuring this same view.
     */
    private var mFirstView: View? = null
    private var mScrollView: ViewGroup? = null
    private var mChild: View? = null
    init {
        val resource = context.resources
        mDividerLineMargin =
            context.resources.getDimensionPixelOffset(com.velvatra.common.R.dimen.common_margin)
        mDividerWidthChangeOffset =
            resource.getDimensionPixelOffset(com.velvatra.common.R.dimen.line_width_range_count_height)
        mDividerAlphaChangeOffset =
            resource.getDimensionPixelOffset(com.velvatra.common.R.dimen.line_alpha_range_change_offset)
        mDividerHeight = resource.getDimensionPixelSize(LibR.dimen.toolbar_divider_height)
        mDividerSlideBoundary =
            resource.getDimensionPixelSize(com.velvatra.common.R.dimen.dimen_8dp)
    }

    /**
     * Returning false declines the nested scroll, so this call only runs initBehavior with the
     * current target.
     */
    override fun onStartNestedScroll(parent: CoordinatorLayout, child: AppBarLayout, directTargetChild: View, target: View, axes: Int, type: Int): Boolean {
        initBehavior(child, target)
        return false
    }

    /**
     * Maps the offset to alpha in [0,1] over the first mDividerAlphaChangeOffset pixels; with a
     * range of 20 px, offset 10 gives 0.5 and offset 30 gives 1.
     */
    private fun getDividerAlphaRatio(offset: Float): Float {
        val ratio = offset / mDividerAlphaChangeOffset
        return when {
            ratio > 1.0f -> 1.0f
            ratio < 0.0f -> 0.0f
            else -> ratio
        }
    }

    /**
     * The width ratio starts only after the alpha range is used up: with an alpha range of 20 and
     * a width range of 40, offset 40 gives (40 - 20) / 40 = 0.5, and any offset up to 20 gives 0.
     */
    private fun getDividerWidthRatio(offset: Float): Float {
        val ratio = (offset - mDividerAlphaChangeOffset) / mDividerWidthChangeOffset
        return when {
            ratio > 1.0f -> 1.0f
            ratio < 0.0f -> 0.0f
            else -> ratio
        }
    }

    /**
     * The scroll view is refreshed on each call, but the lookups and listener setup run only while
     * mToolbar is null.
     */
    private fun initBehavior(layout: AppBarLayout, view: View) {
        mScrollView = view as? ViewGroup
        if (mToolbar == null) {
            mToolbar = layout.findViewById(R.id.toolbar)
            mDividerLine = layout.findViewById(R.id.divider_line)
            mDividerParam = mDividerLine?.layoutParams as? AppBarLayout.LayoutParams
            // Start y of the tracked view, taken from the app bar's measured height, so the app
            // bar must already be measured.
            mTargetViewInitY = layout.measuredHeight - mDividerHeight + mContext.resources.getDimensionPixelOffset(com.velvatra.common.R.dimen.dimen_12dp)
            // A View holds only one scroll-change listener, so this replaces any earlier one on
            // the target.
            view.setOnScrollChangeListener { _, _, _, _, _ ->
                onListScroll()
            }
        }
    }

    private fun onListScroll() {
        mChild = null
        // The search for the first VISIBLE child runs only until mFirstView is set; with no
        // visible child, the scroll view itself is tracked.
        if (mFirstView == null && mScrollView != null && (mScrollView?.childCount ?: 0) > 0) {
            val childCount = mScrollView?.childCount ?: 0
            for (i in 0 until childCount) {
                if (mScrollView?.getChildAt(i)?.visibility == View.VISIBLE) {
                    mChild = mScrollView?.getChildAt(i)
                    break
                }
            }
        }
        if (mChild == null) {
            mChild = mScrollView
        }
        if (mFirstView == null) {
            mFirstView = mChild
        }
        val visible = mFirstView?.visibility == View.VISIBLE
        if (mFirstView != null && visible) {
            mFirstView?.getLocationInWindow(mListViewLocation)
            // The offset grows as the tracked view moves up in the window.
            val viewOffset = mTargetViewInitY - mListViewLocation[1]
            // Up to the 8dp boundary the divider is hidden and keeps full margins; beyond it, the
            // raw offset (not offset minus the boundary) drives both ratios.
            if (viewOffset <= mDividerSlideBoundary) {
                updateView(0f)
            } else {
                updateView(viewOffset.toFloat())
            }
        }
    }

    private fun updateView(targetViewOffset: Float) {
        val alphaRatio = getDividerAlphaRatio(targetViewOffset)
        val widthRatio = getDividerWidthRatio(targetViewOffset)
        mDividerLine?.apply {
            mDividerParam?.apply {
                setMargins(
                    (mDividerLineMargin * (1 - widthRatio)).toInt(),
                    topMargin,
                    (mDividerLineMargin * (1 - widthRatio)).toInt(),
                    bottomMargin
                )
            }
            // Reassigning the params makes the view apply the new margins through a layout
            // request.
            layoutParams = mDividerParam
            alpha = alphaRatio
        }
    }

    /**
     * Drives the same update when this object is registered as an AbsListView scroll listener.
     */
    override fun onScroll(absListView: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        onListScroll()
    }

    override fun onScrollStateChanged(absListView: AbsListView, scrollState: Int) {
    }
}
