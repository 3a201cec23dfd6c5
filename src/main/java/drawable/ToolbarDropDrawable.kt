package drawable

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF

/**
 * The highlight behind a toolbar entry that a drag hovers: the hover colour in a rounded
 * rectangle for a menu item, in a circle for the back button.
 */
class ToolbarDropDrawable(context: Context) : HoverColorDrawable(context) {
    private val density = context.resources.displayMetrics.density
    private val rect = RectF()

    /** Corner radius in pixels; [CIRCLE] rounds the shorter side fully. */
    private var cornerRadius = 0f

    fun applyMenuStyle() {
        cornerRadius = MENU_RADIUS_DP * density
        invalidateSelf()
    }

    fun applyBackStyle(radius: Float) {
        cornerRadius = radius
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        rect.set(bounds)
        val radius = if (cornerRadius == CIRCLE) minOf(rect.width(), rect.height()) / 2f else cornerRadius
        canvas.drawRoundRect(rect, radius, radius, paint)
    }

    companion object {
        private const val MENU_RADIUS_DP = 8f
        private const val CIRCLE = -1f

        /** The back button's highlight: index 0 is the circle, any other the menu's rounded rectangle. */
        @JvmStatic
        fun getBackStyle(context: Context, index: Int): Float =
            if (index == 0) CIRCLE else MENU_RADIUS_DP * context.resources.displayMetrics.density
    }
}
