/*
 * Builds an anti-aliased Paint for video duration labels, colored with the on-color label token.
 */
package app.guide

import android.graphics.Paint
import app.helper.DisplayUtils
import com.velvatra.common.ColorRes as LabelColorTokens
import com.velvatra.common.DimenRes
import com.velvatra.common.view.GridThumbView

class DurationTextPaintProvider(private val thumbView: GridThumbView) : Function0<Paint> {

    operator override fun invoke(): Paint {
        return Paint().apply {
            isAntiAlias = true
            color = thumbView.context.getColor(LabelColorTokens.coui_color_label_on_color)
            // DisplayUtils scales the size from the video duration text size dimension; every
            // invoke builds a new Paint and reads the resources again.
            textSize = DisplayUtils.getScaledFontSize(
                thumbView.context,
                thumbView.resources.getDimension(DimenRes.video_duration_text_size),
                4
            )
        }
    }
}
