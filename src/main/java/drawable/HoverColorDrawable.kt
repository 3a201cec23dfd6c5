package drawable

import android.content.Context
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import com.velvatra.common.ColorRes

/** A highlight painted in the hover colour; the alpha and colour filter a view sets go to its paint. */
abstract class HoverColorDrawable(context: Context) : Drawable() {
    protected val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.getColor(ColorRes.coui_color_hover) }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
