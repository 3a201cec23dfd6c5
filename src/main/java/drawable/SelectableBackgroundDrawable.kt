package drawable

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF

/**
 * The selectable shape of a side navigation row: the hover colour in a rounded rectangle while
 * the row is highlighted or focused, nothing otherwise. [type] is the row style the callers pass.
 */
class SelectableBackgroundDrawable(context: Context, val type: Int) : HoverColorDrawable(context) {
    private var rect = RectF()
    private var radiusX = 0f
    private var radiusY = 0f
    private var highlighted = false
    private var focused = false

    /** The shape drawn, in the owner's coordinates; the caller's rectangle is kept and read at each draw. */
    fun setRoundRect(rect: RectF, radiusX: Float, radiusY: Float) {
        this.rect = rect
        this.radiusX = radiusX
        this.radiusY = radiusY
        invalidateSelf()
    }

    fun setHighlightState(highlighted: Boolean, visible: Boolean, animate: Boolean) {
        this.highlighted = highlighted && visible
        invalidateSelf()
    }

    fun setFocusState(focused: Boolean, visible: Boolean, animate: Boolean) {
        this.focused = focused && visible
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        if (!highlighted && !focused) return
        val shape = if (rect.isEmpty) RectF(bounds) else rect
        canvas.drawRoundRect(shape, radiusX, radiusY, paint)
    }
}
