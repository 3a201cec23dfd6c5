/*
 * Resolves theme attribute colors, passing 0 as the fallback, and sets a TextView's text color
 * from them.
 */
package com.velvatra.common.utils

import android.content.Context
import android.widget.TextView
import color.ColorUtils
import config.ConfigManager
import com.velvatra.common.ColorRes

object TextColorUtils {
    @JvmStatic
    fun getColor(context: Context, attrId: Int): Int {
        return ColorUtils.getAttrColorOrDefault(context, attrId, 0)
    }

    fun isDarkTheme(context: Context): Boolean =
        ConfigManager.getInstance().isDarkTheme(context)

    fun applyTextColor(view: TextView?, color: Int = -1) {
        view ?: return
        val ctx = view.context
        // The default -1 means no attribute was given. In a dark theme or with -1 the
        // couiColorLabelTheme attribute is used; otherwise color is read as an attribute id.
        if (isDarkTheme(ctx) || color == -1) {
            view.setTextColor(getColor(ctx, ColorRes.couiColorLabelTheme))
        } else {
            view.setTextColor(getColor(ctx, color))
        }
    }
}
