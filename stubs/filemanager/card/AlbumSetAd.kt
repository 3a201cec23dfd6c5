// Stands in for the ad card module's list ad loader (filemanager.card.AlbumSetAd), which can't be had:
// no ad is supported and none loads.
package filemanager.card

import android.app.Activity
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView

class AlbumSetAd(lifecycle: Lifecycle) {

    /** The ad view for [tag]'s list; null, no ad. */
    fun loadAd(tag: String): View? = null

    fun refreshAdLayout() {}

    /** Asks for the phone-storage list's ad row; no ad comes, so the list stays as it is. */
    fun requestPhoneStorageAd(activity: Activity, adapter: RecyclerView.Adapter<*>, files: List<*>) {}

    fun onSelectionMode() {}

    /** Asks for the album list's ad row; no ad comes, so the list stays as it is. */
    fun requestSubAlbumSetAd(activity: Activity, adapter: RecyclerView.Adapter<*>, files: List<*>) {}

    companion object {
        fun isSupportPhotoStorageAd(): Boolean = false

        fun isSupportAudioAd(): Boolean = false

        fun isSupportAlbumSetAd(): Boolean = false
    }
}
