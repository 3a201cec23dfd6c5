package drawable

import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable

/** Layers drawn bottom first, whose bottom layer can be swapped for another background. */
class LayerStackDrawable(layers: Array<Drawable>) : LayerDrawable(layers) {
    fun setBackgroundLayer(background: Drawable) {
        setDrawable(0, background)
    }
}
