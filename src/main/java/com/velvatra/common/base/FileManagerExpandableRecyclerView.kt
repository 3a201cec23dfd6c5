package com.velvatra.common.base

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.R
import expandable.ExpandableRecyclerView

class FileManagerExpandableRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.recyclerViewStyle
) : ExpandableRecyclerView(context, attrs, defStyleAttr) {

    companion object {}

    /**
     * reset overscroll when stop scroll
     */
    override fun stopScroll() {
        // Overscroll is reset with zero deltas and ranges before the scroll itself stops.
        resetOverScroll()
        super.stopScroll()
    }

    private fun resetOverScroll() {
        super.overScrollBy(0, 0, 0, 0, 0, 0, 0, 0, false)
    }

    /**
     * No fading edge at the top
     */
    override fun getTopFadingEdgeStrength(): Float {
        return 0f
    }

    /**
     * The bottom padding is taken into account as fading edge offset
     */
    override fun isPaddingOffsetRequired(): Boolean {
        return true
    }

    /**
     * Adds paddingBottom to the bottom fade area, as enabled by isPaddingOffsetRequired.
     */
    override fun getBottomPaddingOffset(): Int {
        return paddingBottom
    }
}
