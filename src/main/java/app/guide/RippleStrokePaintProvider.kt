/*
 * Builds a new anti-aliased stroke Paint for a file thumbnail, reading its color and width from
 * the view's resources on every call.
 */
package app.guide

import android.graphics.Paint
import com.velvatra.common.ColorRes
import com.velvatra.common.DimenRes
import com.velvatra.common.view.FileThumbView

class RippleStrokePaintProvider(private val fileThumbView: FileThumbView) : Function0<Paint> {

    operator override fun invoke(): Paint {
        return Paint().apply {
            isAntiAlias = true
            color = fileThumbView.context.getColor(ColorRes.color_text_ripple_bg_color)
            style = Paint.Style.STROKE
            // Width is the divider background height dimension, in pixels as getDimension returns
            // it.
            strokeWidth = fileThumbView.context.resources.getDimension(DimenRes.divider_background_height)
        }
    }
}
