package math

import kotlin.math.abs
import kotlin.math.sign

/**
 * Clamping of signed drag offsets.
 */
object MathClamp {
    /** value with its size limited to max, keeping its direction. */
    @JvmStatic
    fun atMost(value: Float, max: Int): Float {
        return if (abs(value) > max) max * sign(value) else value
    }
}
