package com.velvatra.common.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import com.velvatra.common.StyleableIds

/**
 * A card whose background is a rounded rectangle of its solid colour (corner_radius, solid_color,
 * or default_background when no solid colour is given), its content clipped to the same corners.
 * It also carries whether its list is in edit mode.
 */
class SmoothRoundedCornersConstraintLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private var cornerRadius = 0f
    private var solidColor = Color.TRANSPARENT
    private var edit = false

    init {
        context.obtainStyledAttributes(attrs, StyleableIds.SmoothRoundedCornersConstraintLayout, defStyleAttr, 0).apply {
            cornerRadius = getDimension(StyleableIds.SmoothRoundedCornersConstraintLayout_corner_radius, 0f)
            solidColor = getColor(
                StyleableIds.SmoothRoundedCornersConstraintLayout_solid_color,
                getColor(StyleableIds.SmoothRoundedCornersConstraintLayout_default_background, Color.TRANSPARENT)
            )
            recycle()
        }
        refreshCorner()
    }

    fun isEdit(): Boolean = edit

    fun setEdit(edit: Boolean) {
        this.edit = edit
    }

    /** Draws the rounded background again and clips the content to its corners. */
    fun refreshCorner() {
        background = GradientDrawable().apply {
            cornerRadius = this@SmoothRoundedCornersConstraintLayout.cornerRadius
            setColor(solidColor)
        }
        clipToOutline = cornerRadius > 0f
    }
}
