package com.velvatra.common.view

import android.content.Context
import android.util.AttributeSet
import com.coui.appcompat.bottomnavigation.COUINavigationView

/**
 * The bottom tool bar of the file lists; it keeps room below its items for the system
 * navigation bar.
 */
class NavigationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = com.google.android.material.R.attr.bottomNavigationStyle
) : COUINavigationView(context, attrs, defStyleAttr) {

    private var bottomPadding = 0

    fun getBottomPadding(): Int = bottomPadding

    /** Keeps [padding] pixels free below the items, over the system navigation bar. */
    fun adjustBottomPadding(padding: Int) {
        bottomPadding = padding
        setPadding(paddingLeft, paddingTop, paddingRight, padding)
    }

    /** Keeps room for the task bar, [height] pixels high, below the items. */
    fun setTaskBarHeight(height: Int) {
        adjustBottomPadding(height)
    }
}
