/*
 * Lays children out left to right and starts a new row when the next child's width, margins
 * included, would pass the inner width. Only maxLine rows are counted as shown. Every child from
 * the first row past that limit onward is set to GONE and passed to the listener. onLayout then
 * walks the same children, skips the GONE ones and breaks rows by the same width rule. layoutRow
 * places each row, offsetting it by gravity and mirroring x in right-to-left layouts. showedHeight
 * keeps the shown rows' height for callers.
 */
package com.oplus.filemanager.category.globalsearch.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

/**
 * Lays its children (the search history chips) out in rows, wrapping when a row is full. Only
 * [setMaxLine] rows are shown: the children that do not fit are hidden and handed to the
 * not-added listener after each measure.
 */
class FlowLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewGroup(context, attrs) {

    /**
     * Int.MAX_VALUE means there is no row limit. Each setter below calls requestLayout so that a
     * change is measured again.
     */
    private var maxLine = Int.MAX_VALUE
    private var mGravity = -1
    private var showedHeight = -1
    private var onNotAddViewListener: ((List<View?>) -> Unit)? = null

    fun setMaxLine(maxLine: Int) {
        this.maxLine = maxLine
        requestLayout()
    }

    /** -1 or a start gravity lines each row up at the start, center or end gravity moves it. */
    fun setMGravity(gravity: Int) {
        mGravity = gravity
        requestLayout()
    }

    fun setOnNotAddViewListener(listener: (List<View?>) -> Unit) {
        onNotAddViewListener = listener
    }

    /** The height of the rows shown; -1 before the first measure. */
    fun getShowedHight(): Int = showedHeight

    fun release() {
        onNotAddViewListener = null
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        // An UNSPECIFIED width gives no wrapping width, so every child stays on row 1.
        val maxWidth = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            Int.MAX_VALUE
        } else {
            widthSize - paddingLeft - paddingRight
        }
        val notAdded = ArrayList<View?>()
        var line = 1
        var lineWidth = 0
        var lineHeight = 0
        var height = 0
        var widest = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) {
                continue
            }
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
            val lp = child.layoutParams as MarginLayoutParams
            val childWidth = child.measuredWidth + lp.leftMargin + lp.rightMargin
            val childHeight = child.measuredHeight + lp.topMargin + lp.bottomMargin
            // The lineWidth > 0 check keeps a child wider than maxWidth on a row of its own
            // instead of wrapping before it onto an empty row. Example: with maxWidth 300 and
            // three children 120 wide, 120+120 fits, but 240+120=360 does not, so the third child
            // starts row 2.
            if (lineWidth > 0 && lineWidth + childWidth > maxWidth) {
                height += lineHeight
                line++
                lineWidth = 0
                lineHeight = 0
            }
            // Once a wrap passes maxLine, lineWidth stays 0, so no later wrap happens and every
            // later child lands here too. With maxLine 1, the third child of the example above is
            // hidden.
            if (line > maxLine) {
                notAdded.add(child)
                continue
            }
            lineWidth += childWidth
            lineHeight = maxOf(lineHeight, childHeight)
            widest = maxOf(widest, lineWidth)
        }
        // Adds the last shown row. If the loop wrapped past maxLine, lineHeight was reset to 0, so
        // nothing more is added.
        height += lineHeight
        // Set before resolveSize, so getShowedHight reports the content height even when the
        // parent clamps the measured height.
        showedHeight = height + paddingTop + paddingBottom
        // For AT_MOST and UNSPECIFIED modes, the width is the widest shown row plus horizontal
        // padding.
        val width = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            widthSize
        } else {
            widest + paddingLeft + paddingRight
        }
        setMeasuredDimension(width, resolveSize(showedHeight, heightMeasureSpec))
        if (notAdded.isNotEmpty()) {
            // Hidden children are skipped as GONE by onLayout and by later measures, so they are
            // not reported again unless made visible.
            notAdded.forEach { it?.visibility = GONE }
            onNotAddViewListener?.invoke(notAdded)
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Repeats onMeasure's row breaks against the final width without counting rows; children
        // past maxLine are already GONE here.
        val maxWidth = r - l - paddingLeft - paddingRight
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        val row = ArrayList<View>()
        var rowWidth = 0
        var top = paddingTop
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) {
                continue
            }
            val lp = child.layoutParams as MarginLayoutParams
            val childWidth = child.measuredWidth + lp.leftMargin + lp.rightMargin
            if (rowWidth > 0 && rowWidth + childWidth > maxWidth) {
                top += layoutRow(row, rowWidth, maxWidth, top, rtl)
                row.clear()
                rowWidth = 0
            }
            row.add(child)
            rowWidth += childWidth
        }
        // The last row is placed after the loop; an empty row places nothing.
        layoutRow(row, rowWidth, maxWidth, top, rtl)
    }

    /** Places one row at top and returns its height. */
    private fun layoutRow(row: List<View>, rowWidth: Int, maxWidth: Int, top: Int, rtl: Boolean): Int {
        // The row's free space is never negative. CENTER_HORIZONTAL takes half of it, RIGHT (END
        // masks to the same bits) takes all of it, and any other gravity takes none. Example:
        // maxWidth 300 and a row 240 wide give an offset of 30 when centered.
        val free = maxOf(0, maxWidth - rowWidth)
        val offset = when (mGravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
            Gravity.CENTER_HORIZONTAL -> free / 2
            Gravity.RIGHT -> free
            else -> 0
        }
        var x = offset
        var height = 0
        row.forEach { child ->
            val lp = child.layoutParams as MarginLayoutParams
            // In right-to-left layouts x counts from the right padding edge, so the first child
            // sits rightmost and the gravity offset moves the row leftward.
            val left = if (rtl) {
                width - paddingRight - x - lp.rightMargin - child.measuredWidth
            } else {
                paddingLeft + x + lp.leftMargin
            }
            val childTop = top + lp.topMargin
            child.layout(left, childTop, left + child.measuredWidth, childTop + child.measuredHeight)
            x += child.measuredWidth + lp.leftMargin + lp.rightMargin
            // The row height is its tallest child plus vertical margins; onLayout adds it to top
            // for the next row.
            height = maxOf(height, child.measuredHeight + lp.topMargin + lp.bottomMargin)
        }
        return height
    }

    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams = MarginLayoutParams(context, attrs)

    override fun generateDefaultLayoutParams(): LayoutParams =
        MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(p: LayoutParams?): LayoutParams = MarginLayoutParams(p)

    override fun checkLayoutParams(p: LayoutParams?): Boolean = p is MarginLayoutParams
}
