/*
 * Picks the card background color from the theme's couiColorCard attribute, replaced in dark mode
 * by a fixed color chosen through the system dark mode style setting.
 */
package com.velvatra.common.utils

import android.content.Context
import android.provider.Settings
import app.ui.theme.DarkModeUtils
import color.ColorUtils
import com.velvatra.common.MyApplication
import com.velvatra.common.ColorRes

object CardColorUtils {

    @JvmStatic
    fun getCardBackgroundColor(context: Context): Int {
        val cardColor = ColorUtils.getAttrColor(context, ColorRes.couiColorCard)
        return if (DarkModeUtils.isDarkMode(context)) {
            // Style values 0, 1 and 2 each select a fixed color, and any other value keeps the
            // attribute color; an absent setting reads as 0.
            when (getDarkModeStyle()) {
                2 -> 0xFF454545.toInt()
                1 -> 0xFF2F2F2F.toInt()
                0 -> 0xFF1A1A1A.toInt()
                else -> cardColor
            }
        } else {
            cardColor
        }
    }

    fun getDarkModeStyle() = Settings.System.getInt(MyApplication.getContext().contentResolver, "DarkMode_style_key", 0)
}
