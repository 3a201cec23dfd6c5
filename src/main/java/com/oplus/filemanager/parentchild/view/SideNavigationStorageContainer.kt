/*
 * Wraps one inflated side-storage item in a ViewGroup that draws a two-layer background: a
 * replaceable bottom layer under a rounded shape that shows highlight and focus states. Measuring
 * and layout are handed to that single child. onSizeChanged resets the rounded bounds, inset by a
 * horizontal padding. Once onFinishInflate calls setupBackground, setBackground only swaps the
 * bottom layer. Before that, applyHighlight and applyFocusHighlight do nothing because the shape
 * is still null.
 */
package com.oplus.filemanager.parentchild.view

import android.content.Context
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import config.ConfigManager
import drawable.LayerStackDrawable
import drawable.SelectableBackgroundDrawable
import resources2.DimenResources
import resources2.LayoutResources

class SideNavigationStorageContainer(
    context: Context,
    attrs: AttributeSet?
) : ViewGroup(context, attrs) {

    private var shapeDrawable: SelectableBackgroundDrawable? = null
    private var layerDrawable: LayerStackDrawable? = null
    /**
     * The same RectF is passed to the shape in setupBackground and is reset in onSizeChanged.
     */
    private val bounds = RectF()
    /**
     * Inflated with a null root, then added as the only child in init.
     */
    private val contentView = LayoutInflater.from(context).inflate(
        LayoutResources.item_side_storage,
        null
    )

    init {
        addView(contentView)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        ConfigManager.getInstance().init(context)

        setupBackground()
    }

    fun setupBackground() {
        // The platform focus highlight is turned off, so focus shows only through the shape's
        // focus state.
        setDefaultFocusHighlightEnabled(false)
        val shapeDrawable = SelectableBackgroundDrawable(
            context,
            1
        ).also {
            val cornerRadius =
                context.resources.getDimension(DimenResources.oplus_doc_sidebar_list_item_wrapper_corner_radius)
            it.setRoundRect(bounds, cornerRadius, cornerRadius)
        }
        this.shapeDrawable = shapeDrawable
        // The transparent first layer is the slot that setBackground later replaces, and the shape
        // stays on top.
        val layerDrawable = LayerStackDrawable(
            arrayOf<Drawable>(ColorDrawable(Color.TRANSPARENT), shapeDrawable)
        )
        this.layerDrawable = layerDrawable
        // super is called because layerDrawable is already set, so the override would only replace
        // the bottom layer instead of installing the stack.
        super.setBackground(layerDrawable)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // The child is inset by the start and end padding but keeps the full height. Example:
        // measuredWidth 300 with 16 padding on each side spans 16..284.
        contentView.layout(
            paddingStart,
            0,
            measuredWidth - paddingEnd,
            measuredHeight
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Padding is not subtracted here, so the child is measured wider than it is later laid
        // out.
        contentView.measure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(contentView.measuredWidth, contentView.measuredHeight)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val paddingHorizontal = context.resources.getDimension(
            DimenResources.oplus_doc_sidebar_list_item_wrapper_padding_horizontal
        )
        // Example: w 300 with a padding of 12 gives bounds 12..288 across the full height.
        bounds.set(paddingHorizontal, 0f, w - paddingHorizontal, h.toFloat())
    }

    // Once the layered background exists, new backgrounds replace only its bottom layer.
    override fun setBackground(background: Drawable?) {
        if (layerDrawable != null) {
            if (background == null) {
                // A null background becomes a transparent layer, so the stack always keeps its two
                // layers.
                layerDrawable?.setBackgroundLayer(ColorDrawable(Color.TRANSPARENT))
            } else {
                layerDrawable?.setBackgroundLayer(background)
            }
        } else {
            super.setBackground(background)
        }
    }

    fun applyHighlight(
        isAnimated: Boolean,
        animate: Boolean
    ) {
        // isAnimated is passed as both of the first two state arguments.
        shapeDrawable?.setHighlightState(isAnimated, isAnimated, animate)
    }

    fun applyFocusHighlight(
        isAnimated: Boolean,
        animate: Boolean
    ) {
        shapeDrawable?.setFocusState(isAnimated, isAnimated, animate)
    }
}
