package album

import android.app.Activity
import android.net.Uri
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.fragment.app.Fragment

/**
 * The album category as the main screen drives it: its fragment, the album activity, and the
 * screen's callbacks handed on to that fragment.
 */
interface AlbumApi {
    fun getFragment(activity: Activity): Fragment

    fun startAlbumActivity(
        activity: Activity,
        uri: Uri?,
        imagesRelativePath: String?,
        title: String?,
        imageCoverPath: String?
    )

    fun onCreateOptionsMenu(fragment: Fragment, menu: Menu, inflater: MenuInflater)

    fun onMenuItemSelected(fragment: Fragment, item: MenuItem): Boolean

    fun onNavigationItemSelected(fragment: Fragment, item: MenuItem): Boolean

    fun onResumeLoadData(fragment: Fragment)

    fun setCurrentFilePath(fragment: Fragment, path: String?)

    fun backToTop(fragment: Fragment)

    fun pressBack(fragment: Fragment): Boolean

    fun permissionSuccess(fragment: Fragment)

    fun fromSelectPathResult(fragment: Fragment, requestCode: Int, pathList: MutableList<*>?)

    fun setIsHalfScreen(fragment: Fragment, from: Int, isHalfScreen: Boolean)

    fun exitSelectionMode(fragment: Fragment)

    fun onSideNavigationClicked(fragment: Fragment, isOpen: Boolean): Boolean
}
