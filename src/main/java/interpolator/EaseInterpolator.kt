package interpolator

import android.view.animation.PathInterpolator

/**
 * The standard "ease" curve (cubic Bezier 0.25, 0.1, 0.25, 1): a quick start that slows gently.
 */
class EaseInterpolator : PathInterpolator(0.25f, 0.1f, 0.25f, 1f)
