package album

import android.app.Activity
import android.net.Uri
import androidx.fragment.app.Fragment
import filemanager.navigation.BrowserCallbacks

/**
 * The album category as the main screen drives it: its fragment, the album activity, and the
 * screen's callbacks handed on to that fragment.
 */
interface AlbumApi : BrowserCallbacks {
    override fun getFragment(activity: Activity): Fragment

    fun startAlbumActivity(
        activity: Activity,
        uri: Uri?,
        imagesRelativePath: String?,
        title: String?,
        imageCoverPath: String?
    )
}
