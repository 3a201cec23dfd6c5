/*
 * One shared instance builds round-rectangle paths. A null rect gives an empty path, and a
 * negative radius is treated as 0.
 */
package shape

import android.graphics.Path
import android.graphics.RectF

/**
 * Makes the path of a rectangle with all four corners rounded.
 */
class RoundRectPathFactory private constructor() {
    fun createPath(rect: RectF?, radius: Float): Path {
        val path = Path()
        if (rect != null) {
            path.addRoundRect(rect, radius.coerceAtLeast(0f), radius.coerceAtLeast(0f), Path.Direction.CW)
        }
        return path
    }

    companion object {
        /**
         * Created eagerly with the companion object, so getInstance returns this same object on
         * every call.
         */
        private val instance = RoundRectPathFactory()

        @JvmStatic
        fun getInstance(): RoundRectPathFactory = instance
    }
}
