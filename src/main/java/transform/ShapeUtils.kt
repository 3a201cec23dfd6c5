package transform

import android.graphics.Path
import android.graphics.RectF

/** Paths for rounded shapes (the preview thumbnails' border, RoundedBorderTransform). */
object ShapeUtils {
    /** A rectangle whose corners named true are rounded by [radius]; the others stay square. */
    fun buildRoundedPath(
        left: Float, top: Float, right: Float, bottom: Float, radius: Float,
        topLeft: Boolean, topRight: Boolean, bottomRight: Boolean, bottomLeft: Boolean,
    ): Path {
        fun r(round: Boolean) = if (round) radius else 0f
        val radii = floatArrayOf(
            r(topLeft), r(topLeft), r(topRight), r(topRight),
            r(bottomRight), r(bottomRight), r(bottomLeft), r(bottomLeft),
        )
        return Path().apply { addRoundRect(RectF(left, top, right, bottom), radii, Path.Direction.CW) }
    }
}
