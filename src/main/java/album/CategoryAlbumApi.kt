/*
 * Implements AlbumApi as a singleton that hosts the album UI inside a PreviewCombineFragment fed
 * by AlbumFragmentFactory, and launches AlbumActivity with path, cover and title extras. Fragment
 * callbacks act only when the fragment is a PreviewCombineFragment; on any other type they do
 * nothing, and the Boolean ones return false. setCurrentFilePath and permissionSuccess only log,
 * and getCurrentPath always returns null.
 */
package album

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.fragment.app.Fragment
import com.velvatra.common.filepreview.PreviewCombineFragment
import com.velvatra.common.utils.FileManagerLog
import com.oplus.filemanager.category.album.ui.AlbumActivity

object CategoryAlbumApi : AlbumApi {
    override fun getFragment(activity: Activity): Fragment {
        FileManagerLog.debugWithTag("CategoryAlbumApi", "getFragment")
        // Each call builds a new container with its own factory instance.
        return PreviewCombineFragment().apply {
            setPreviewCreator(AlbumFragmentFactory())
        }
    }

    override fun startAlbumActivity(
        activity: Activity,
        uri: Uri?,
        imagesRelativePath: String?,
        title: String?,
        imageCoverPath: String?
    ) {
        FileManagerLog.debugWithTag("CategoryAlbumApi", "startAlbumActivity")
        Intent().apply {
            setClass(activity.baseContext, AlbumActivity::class.java)
            // A null uri leaves the intent without data, and null extras are still stored under
            // their keys.
            data = uri
            putExtra("images_relative_path", imagesRelativePath)
            putExtra("image_cover_path", imageCoverPath)
            putExtra("TITLE", title)
        }.also { activity.startActivity(it) }
    }

    override fun onCreateOptionsMenu(fragment: Fragment, menu: Menu, inflater: MenuInflater) {
        FileManagerLog.debugWithTag("CategoryAlbumApi", "onCreateOptionsMenu")
        (fragment as? PreviewCombineFragment)?.onCreateOptionsMenu(menu, inflater)
    }

    override fun onMenuItemSelected(fragment: Fragment, item: MenuItem): Boolean {
        FileManagerLog.debugWithTag("CategoryAlbumApi", "onMenuItemSelected")
        // A fragment of another type makes the safe cast null, so the result is false.
        return (fragment as? PreviewCombineFragment)?.onMenuItemSelected(item) ?: false
    }

    override fun onNavigationItemSelected(fragment: Fragment, item: MenuItem): Boolean {
        FileManagerLog.debugWithTag("CategoryAlbumApi", "onNavigationItemSelected")
        return (fragment as? PreviewCombineFragment)?.onNavigationItemSelected(item) ?: false
    }

    override fun onResumeLoadData(fragment: Fragment) {
        FileManagerLog.debugWithTag("CategoryAlbumApi", "onResumeLoadData")
        (fragment as? PreviewCombineFragment)?.onResumeLoadData()
    }

    /**
     * The path argument is ignored and only a log line is written.
     */
    override fun setCurrentFilePath(fragment: Fragment, path: String?) {
        FileManagerLog.debugWithTag("CategoryAlbumApi", "setCurrentFilePath")
    }

    override fun backToTop(fragment: Fragment) {
        FileManagerLog.debugWithTag("CategoryAlbumApi", "backToTop")
        (fragment as? PreviewCombineFragment)?.onListFragmentStart()
    }

    override fun pressBack(fragment: Fragment): Boolean {
        FileManagerLog.debugWithTag("CategoryAlbumApi", "pressBack")
        // False when the fragment is not a PreviewCombineFragment.
        return (fragment as? PreviewCombineFragment)?.pressBack() ?: false
    }

    override fun permissionSuccess(fragment: Fragment) {
        FileManagerLog.debugWithTag("CategoryAlbumApi", "permissionSuccess")
    }

    override fun fromSelectPathResult(
        fragment: Fragment,
        requestCode: Int,
        pathList: List<*>?
    ) {
        // requestCode and pathList pass through unchanged, including a null list.
        FileManagerLog.debugWithTag("CategoryAlbumApi", "fromSelectPathResult")
        (fragment as? PreviewCombineFragment)?.onSelectPathResult(requestCode, pathList)
    }

    /**
     * The from argument is unused; only the half-screen flag is passed on.
     */
    override fun setIsHalfScreen(fragment: Fragment, from: Int, isHalfScreen: Boolean) {
        (fragment as? PreviewCombineFragment)?.updateListFragmentVisibility(isHalfScreen)
    }

    /**
     * Leaving selection mode is forwarded as onListFragmentStop.
     */
    override fun exitSelectionMode(fragment: Fragment) {
        (fragment as? PreviewCombineFragment)?.onListFragmentStop()
    }

    override fun onSideNavigationClicked(fragment: Fragment, isOpen: Boolean): Boolean {
        return (fragment as? PreviewCombineFragment)?.onSideNavToggle(isOpen) ?: false
    }

    /**
     * Always null, whatever fragment is passed.
     */
    override fun getCurrentPath(fragment: Fragment): String? = null
}
