/*
 * Converts between dp, px and sp using the display metrics of the given context's resources.
 */
package com.velvatra.common.utils

import android.content.Context

object DensityUtils {
    /**
     * 按logic density转换为px
     */
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int {
        val densityLogic =  context.resources.displayMetrics.density
        // The product is truncated toward zero, so 3 dp at density 2.75 gives 8.25 and returns 8
        // px.
        return (dp * densityLogic).toInt()
    }

    /*
     * 单位转换 px->sp
     */
    @JvmStatic
    fun pxToSp(context: Context, pxValue: Int): Float {
        val fontScale = context.resources.displayMetrics.scaledDensity
        // No rounding is applied, so 30 px at scaledDensity 3.0 returns 10.0f sp.
        return pxValue / fontScale
    }
}
