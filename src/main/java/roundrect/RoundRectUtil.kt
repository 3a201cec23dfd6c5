/*
 * Builds a path for a rectangle whose corners each use one shared radius or stay square.
 */
package roundrect

import android.graphics.Path
import android.graphics.RectF

/**
 * Paths of rectangles whose corners may each be rounded or square.
 */
object RoundRectUtil {
    @JvmStatic
    fun getPath(
        left: Float, top: Float, right: Float, bottom: Float, radius: Float,
        topLeft: Boolean, topRight: Boolean, bottomRight: Boolean, bottomLeft: Boolean
    ): Path {
        // The radius is capped at half the shorter side and floored at 0: a 40×20 rectangle with
        // radius 15 uses 10.
        val r = radius.coerceAtMost(minOf(right - left, bottom - top) / 2).coerceAtLeast(0f)
        fun corner(round: Boolean) = if (round) r else 0f
        // Each corner's x and y radii come in pairs, going clockwise from the top-left, as
        // addRoundRect expects.
        val radii = floatArrayOf(
            corner(topLeft), corner(topLeft), corner(topRight), corner(topRight),
            corner(bottomRight), corner(bottomRight), corner(bottomLeft), corner(bottomLeft)
        )
        return Path().apply { addRoundRect(RectF(left, top, right, bottom), radii, Path.Direction.CW) }
    }
}
