/*
 * Listens to a scale animator. At start it moves a view that has overlapping rendering and no
 * layer onto a hardware layer. At end it resets scale to 1 and removes the layer only if this
 * listener added it.
 */
package ui.transition

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

import androidx.core.view.ViewCompat

internal class ScaleTransitionListener(targetView: View) : AnimatorListenerAdapter() {
    private val targetView: View
    var layerTypeChanged = false

    override fun onAnimationStart(animator: Animator) {
        if (ViewCompat.hasOverlappingRendering(targetView) && targetView.layerType == View.LAYER_TYPE_NONE) {
            layerTypeChanged = true
            targetView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }
    }

    override fun onAnimationEnd(animator: Animator) {
        targetView.scaleX = 1f
        targetView.scaleY = 1f
        if (layerTypeChanged) {
            targetView.setLayerType(View.LAYER_TYPE_NONE, null)
        }
    }

    init {
        this.targetView = targetView
    }
}
