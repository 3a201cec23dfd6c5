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

    /** The title of [tag]'s ad group; the stand-in has no ad groups, so the tag names it. */
    fun getTitle(tag: String): String = tag

    fun refreshAdLayout() {}

    /** Asks for the phone-storage list's ad row; no ad comes, so the list stays as it is. */
    fun requestPhoneStorageAd(activity: Activity, adapter: RecyclerView.Adapter<*>, files: List<*>) {}

    fun onSelectionMode() {}

    /** Asks for the album list's ad row; no ad comes, so the list stays as it is. */
    fun requestSubAlbumSetAd(activity: Activity, adapter: RecyclerView.Adapter<*>, files: List<*>) {}

    /** The key the apk list's ad slot is asked for under: the caller's tag (no ad is ever kept under it). */
    fun createAdKey(tag: String): String = tag

    /** Asks for the apk list's ad row; no ad comes, so the list stays as it is. */
    fun requestAd(activity: Activity, key: String, adapter: RecyclerView.Adapter<*>, files: List<*>, refresh: Boolean) {}

    /** Puts the loaded ad into the list; none is loaded. */
    fun bindAd(activity: Activity, adapter: RecyclerView.Adapter<*>, files: List<*>) {}

    fun onListChanged() {}

    fun onGridChanged() {}

    companion object {
        fun isSupportPhotoStorageAd(): Boolean = false

        fun isSupportAudioAd(): Boolean = false

        fun isSupportDocAd(): Boolean = false

        fun isSupportAlbumSetAd(): Boolean = false

        fun isSupportApkAd(): Boolean = false

        /** Whether the installed-apps tab goes without ads: it does, no ad is shown anywhere. */
        fun isHideApkInstallAd(): Boolean = true
    }
}
