package com.velvatra.common.utils

import android.content.Context
import android.view.View
import app.helper.DisplayUtils
import com.velvatra.common.DimenRes

object EmptyViewLayoutHelper {

    /**
     * Determine if empty view should be visible based on arguments and screen height.
     * @param context Context
     * @param screenHeight Screen height in pixels
     * @param argsSize Size of arguments (default is 0)
     * @return View.VISIBLE if empty view should show, View.GONE otherwise
     */
    @JvmStatic
    fun getEmptyViewVisibility(context: Context, screenHeight: Int, argsSize: Int = 0): Int {
        // With the default argsSize of 0, only the dp check below applies. Any non-positive
        // screenHeight hides the view here.
        if (argsSize >= screenHeight) {
            return View.GONE
        }
        val heightDp = DisplayUtils.pxToDp(context, screenHeight)
        // The height must be strictly over 200dp, so exactly 200dp hides the view.
        return if (heightDp > 200) View.VISIBLE else View.GONE
    }

    /**
     * Scale the empty content image based on screen size.
     * Scale to 0.6x if width < 360dp or height < 420dp.
     * @param parent The empty content image view
     * @param screenWidth Screen width in pixels
     * @param screenHeight Screen height in pixels
     */
    @JvmStatic
    fun scaleEmptyContentImage(parent: View?, screenWidth: Int, screenHeight: Int) {
        parent ?: return

        val widthDp = DisplayUtils.pxToDp(parent.context, screenWidth)
        val heightDp = DisplayUtils.pxToDp(parent.context, screenHeight)

        // Both dimensions must meet their threshold. For example, 400x400dp fails the 420dp height
        // and is scaled to 0.6.
        val scaleFactor = if (widthDp >= 360 && heightDp >= 420) {
            1.0f
        } else {
            0.6f
        }

        parent.layoutParams.apply {
            // Scaling always starts from the dimen value, so repeated calls do not compound. toInt
            // truncates, e.g. 101px * 0.6 = 60.6 becomes 60.
            width = (parent.resources.getDimensionPixelSize(DimenRes.empty_content_img_width) * scaleFactor).toInt()
            height = (parent.resources.getDimensionPixelSize(DimenRes.empty_content_img_height) * scaleFactor).toInt()
            // Assigning layoutParams again requests a new layout. Changing the fields alone would
            // not.
            parent.layoutParams = this
        }
    }
}
