// Stands in for the ad card module's home-page ad (filemanager.card.CategoryAd), which can't be had:
// the home ad is not supported and none loads.
package filemanager.card

import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView

class CategoryAd(lifecycle: Lifecycle) {

    /** Binds the ad to [list]'s ad stub [stubId]; no ad, so nothing is inflated. */
    fun attach(list: RecyclerView, stubId: Int) {}

    /** Asks for the home ad; none comes. */
    fun load(activity: Activity) {}

    companion object {
        fun isSupportHomeAd(): Boolean = false
    }
}
