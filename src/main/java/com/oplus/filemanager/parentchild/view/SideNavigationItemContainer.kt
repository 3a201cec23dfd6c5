/*
 * Gives a side navigation row a rounded, horizontally inset background drawable. Callers switch
 * its pressed highlight and selected focus through setHighlighted and setFocused, with or without
 * animation. The drawable is built once with the bounds rectangle, and onSizeChanged resets that
 * rectangle to the row's size.
 */
package com.oplus.filemanager.parentchild.view

import android.content.Context
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout
import drawable.SelectableBackgroundDrawable
import resources2.DimenResources

/**
 * The root of a side navigation row (item_side_options): draws the row's highlight (pressed) and
 * focus (selected) in a rounded shape inset like the storage rows'.
 */
class SideNavigationItemContainer(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private val bounds = RectF()
    private val shapeDrawable = SelectableBackgroundDrawable(context, 1).also {
        val cornerRadius =
            context.resources.getDimension(DimenResources.oplus_doc_sidebar_list_item_wrapper_corner_radius)
        it.setRoundRect(bounds, cornerRadius, cornerRadius)
    }

    init {
        // Turns off the platform's default focus highlight so focus shows only through the
        // drawable.
        setDefaultFocusHighlightEnabled(false)
        background = shapeDrawable
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val paddingHorizontal = context.resources.getDimension(
            DimenResources.oplus_doc_sidebar_list_item_wrapper_padding_horizontal
        )
        // Spans the full height, inset by the padding at both sides: a 300 px row with 16 px
        // padding gets left 16 and right 284.
        bounds.set(paddingHorizontal, 0f, w - paddingHorizontal, h.toFloat())
    }

    fun setHighlighted(highlighted: Boolean, animate: Boolean) {
        shapeDrawable.setHighlightState(highlighted, highlighted, animate)
    }

    fun setFocused(focused: Boolean, animate: Boolean) {
        shapeDrawable.setFocusState(focused, focused, animate)
    }
}
