// Stand-in for the UI kit's physics library spring animation (package physics, outside code that
// can't be had): runs an androidx.dynamicanimation SpringAnimation on a SpringPhysicsForce.
package physics

import androidx.dynamicanimation.animation.FloatPropertyCompat
import androidx.dynamicanimation.animation.FloatValueHolder
import androidx.dynamicanimation.animation.SpringAnimation

class SpringPhysicsAnimation private constructor(private val animation: SpringAnimation) {
    private var spring = SpringPhysicsForce()

    fun interface OnAnimationUpdateListener {
        fun onAnimationUpdate(animation: SpringPhysicsAnimation, value: Float, velocity: Float)
    }

    fun interface OnAnimationEndListener {
        fun onAnimationEnd(animation: SpringPhysicsAnimation, canceled: Boolean, value: Float, velocity: Float)
    }

    constructor(holder: FloatValueHolder) : this(SpringAnimation(holder))

    constructor(target: Any, property: FloatPropertyCompat<*>, finalPosition: Float) :
        this(newAnimation(target, property)) {
        spring.setFinalPosition(finalPosition)
    }

    fun getSpring(): SpringPhysicsForce = spring

    fun setSpring(force: SpringPhysicsForce): SpringPhysicsAnimation {
        spring = force
        return this
    }

    fun setStartValue(startValue: Float): SpringPhysicsAnimation {
        animation.setStartValue(startValue)
        return this
    }

    fun start() {
        animation.spring = spring.force
        animation.start()
    }

    fun animateToFinalPosition(finalPosition: Float) {
        spring.setFinalPosition(finalPosition)
        animation.spring = spring.force
        animation.animateToFinalPosition(finalPosition)
    }

    fun cancel() {
        animation.cancel()
    }

    fun isRunning(): Boolean = animation.isRunning

    fun addUpdateListener(listener: OnAnimationUpdateListener): SpringPhysicsAnimation {
        animation.addUpdateListener { _, value, velocity -> listener.onAnimationUpdate(this, value, velocity) }
        return this
    }

    fun addEndListener(listener: OnAnimationEndListener): SpringPhysicsAnimation {
        animation.addEndListener { _, canceled, value, velocity ->
            listener.onAnimationEnd(this, canceled, value, velocity)
        }
        return this
    }

    private companion object {
        @Suppress("UNCHECKED_CAST")
        fun newAnimation(target: Any, property: FloatPropertyCompat<*>): SpringAnimation =
            SpringAnimation(target, property as FloatPropertyCompat<Any>)
    }
}
