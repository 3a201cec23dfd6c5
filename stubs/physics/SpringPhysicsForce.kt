// Stand-in for the UI kit's physics library spring (package physics, outside code that can't be had):
// a spring given by bounce (0 = no overshoot) and response (seconds per oscillation), carried by an
// androidx.dynamicanimation SpringForce.
package physics

import androidx.dynamicanimation.animation.SpringForce
import kotlin.math.PI

class SpringPhysicsForce {
    internal val force = SpringForce()

    fun setFinalPosition(finalPosition: Float): SpringPhysicsForce {
        force.finalPosition = finalPosition
        return this
    }

    fun setBounce(bounce: Float): SpringPhysicsForce {
        force.dampingRatio = (1f - bounce).coerceAtLeast(0f)
        return this
    }

    /** Stiffness of a unit mass whose period is [response]; no response means a stiff snap. */
    fun setResponse(response: Float): SpringPhysicsForce {
        force.stiffness = if (response > 0f) {
            (2 * PI / response).let { it * it }.toFloat()
        } else {
            SpringForce.STIFFNESS_HIGH
        }
        return this
    }
}
