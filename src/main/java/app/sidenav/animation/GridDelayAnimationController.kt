/*
 * Staggers a grid layout animation by row. When the direction priority is -1, each child's start
 * delay is its adjusted row index times staggerDelay; otherwise the framework grid delay applies.
 * The row is adjusted for the reverse and random orders and for the bottom-to-top vertical
 * direction.
 */
package app.sidenav.animation

import android.view.View
import android.view.animation.Animation
import android.view.animation.GridLayoutAnimationController
import android.view.animation.LayoutAnimationController
import java.util.Random

class GridDelayAnimationController(animation: Animation, val staggerDelay: Long) :
    GridLayoutAnimationController(animation) {

    /**
     * Reports overlap for any positive staggerDelay, since the rows then start at different times.
     */
    override fun willOverlap(): Boolean {
        return staggerDelay > 0
    }

    override fun getDelayForView(view: View): Long {
        // A direction priority of -1 switches to the row based stagger delay
        return if (directionPriority == -1) {
            computeViewDelay(view)
        } else super.getDelayForView(view)
    }

    /**
     * Maps the child's row to its place in the stagger order. For example, with 4 rows, row 1 and
     * ORDER_REVERSE, the result is 3 - 1 = 2; with BOTTOM_TO_TOP also set, it becomes 3 - 2 = 1.
     * For the random order, it uses mRandomizer when set, or else a new Random, and gives a value
     * from 0 to rowsCount - 1.
     */
    private fun computeOrderedRow(
        parameters: GridLayoutAnimationController.AnimationParameters
    ): Int {
        val maxRow = parameters.rowsCount - 1
        val order: Int = order
        val row: Int = when (order) {
            ORDER_REVERSE -> maxRow - parameters.row
            ORDER_RANDOM ->  ((mRandomizer
                ?: Random()).nextFloat() * parameters.rowsCount).toInt()
            else -> parameters.row
        }
        return if (direction and DIRECTION_VERTICAL_MASK == DIRECTION_BOTTOM_TO_TOP) {
            maxRow - row
        } else row
    }

    /**
     * A child without grid animation parameters gets no delay. For example, row 2 with a
     * staggerDelay of 50 gives 100 ms.
     */
    private fun computeViewDelay(view: View): Long {
        val layoutParams = view.layoutParams
        val parameters :LayoutAnimationController.AnimationParameters?=layoutParams.layoutAnimationParameters
        return if (parameters is GridLayoutAnimationController.AnimationParameters) {
            val row: Int = computeOrderedRow(
               parameters
            )
            row * staggerDelay
        } else 0
    }
}
