package drawable

import android.graphics.drawable.GradientDrawable

/**
 * A card background: one colour with rounded corners of the given radius in pixels.
 */
class RoundCornerDrawable(cornerRadius: Int, color: Int) : GradientDrawable() {
    init {
        shape = RECTANGLE
        this.cornerRadius = cornerRadius.toFloat()
        setColor(color)
    }
}
