/*
 * Listens to an alpha animator. At start it moves a view with overlapping rendering and no layer
 * onto a hardware layer. At end it sets transition alpha back to 1 and clears the layer only if
 * this listener set it.
 */
package ui.transition

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

import androidx.core.view.ViewCompat

internal class TransitionAlphaListener(targetView: View) : AnimatorListenerAdapter() {
    private val targetView: View
    var layerTypeChanged = false

    override fun onAnimationStart(animator: Animator) {
        if (ViewCompat.hasOverlappingRendering(targetView) && targetView.layerType == View.LAYER_TYPE_NONE) {
            val layerType = View.LAYER_TYPE_HARDWARE
            layerTypeChanged = true
            targetView.setLayerType(layerType, null)
        }
    }

    override fun onAnimationEnd(animator: Animator) {
        targetView.transitionAlpha = 1f
        if (layerTypeChanged) {
            targetView.setLayerType(View.LAYER_TYPE_NONE, null)
        }
    }

    init {
        this.targetView = targetView
    }
}
