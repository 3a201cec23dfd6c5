// Stand-in for the UI kit's physics animation library (package physics, outside code that can't be
// had): the view properties a spring can drive, taken from androidx.dynamicanimation.
package physics

import android.view.View
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.FloatPropertyCompat

object PhysicsAnimation {
    @JvmField
    val SCALE_X: FloatPropertyCompat<View> = DynamicAnimation.SCALE_X

    @JvmField
    val SCALE_Y: FloatPropertyCompat<View> = DynamicAnimation.SCALE_Y

    @JvmField
    val ALPHA: FloatPropertyCompat<View> = DynamicAnimation.ALPHA

    @JvmField
    val ROTATION: FloatPropertyCompat<View> = DynamicAnimation.ROTATION
}
