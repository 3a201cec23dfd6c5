package animation

import android.view.animation.Animation

/**
 * An Animation.AnimationListener whose callbacks do nothing, so a caller overrides only the one
 * it needs.
 */
abstract class AnimationListenerAdapter : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {}

    override fun onAnimationEnd(animation: Animation) {}

    override fun onAnimationRepeat(animation: Animation) {}
}
