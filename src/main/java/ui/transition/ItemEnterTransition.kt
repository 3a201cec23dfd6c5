/*
 * Builds one transition set whose four parts run together. The first part is a bounds change on a
 * standard curve. The other three use a decelerating curve: a scale, a fade for appearing views
 * (mode 1) and a fade for disappearing views (mode 2). The scale skips the two storage-description
 * views, and the whole set skips the remote-device item.
 */
package ui.transition

import android.view.animation.PathInterpolator
import androidx.transition.TransitionSet
import androidx.transition.ChangeBounds
import resources2.IdResources

class ItemEnterTransition(isFolded: Boolean) : TransitionSet() {
    init {
        setOrdering(ORDERING_TOGETHER)
        val set = ChangeBounds().run {
            setInterpolator(standardInterpolator)
            // Folded layouts move bounds at once, while other layouts wait 133 ms.
            setStartDelay(if (isFolded) 0L else 133L)
            this
        }
        addTransition(set)
            .addTransition(ItemScaleTransition().run {
                setInterpolator(decelerateInterpolator)
                excludeTarget(IdResources.sd_card_storage_space_desc, true)
                excludeTarget(IdResources.otg_external_storage_space_desc, true)
                this
            })
            .addTransition(ItemFadeTransition(1).run {
                setInterpolator(decelerateInterpolator)
                this
            }).addTransition(ItemFadeTransition(2).run {
                setInterpolator(decelerateInterpolator)
                this
            })
        excludeTarget(IdResources.main_remote_device_item, true)
    }

    companion object {
        private val standardInterpolator = PathInterpolator(0.3f, 0.0f, 0.1f, 1.0f)
        private val decelerateInterpolator = PathInterpolator(0f, 0.0f, 0.1f, 1.0f)
    }
}
