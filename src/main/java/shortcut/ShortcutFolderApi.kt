package shortcut

import android.app.Activity
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.fragment.app.Fragment

/**
 * The shortcut-folder module as the rest of the program reaches it (through Koin): its screen and
 * fragment, the calls the host forwards to that fragment, and the stored shortcut folders.
 */
interface ShortcutFolderApi {
    fun getCurrentPath(fragment: Fragment): String
    fun setCurrentFilePath(fragment: Fragment, currentPath: String?)
    fun onSideNavigationClicked(fragment: Fragment, isOpen: Boolean): Boolean
    fun onResumeLoadData(fragment: Fragment)
    fun onCreateOptionsMenu(fragment: Fragment, menu: Menu, inflater: MenuInflater)
    fun onMenuItemSelected(fragment: Fragment, item: MenuItem): Boolean
    fun onNavigationItemSelected(fragment: Fragment, item: MenuItem): Boolean
    fun backToTop(fragment: Fragment)
    fun exitSelectionMode(fragment: Fragment)
    fun permissionSuccess(fragment: Fragment)
    fun pressBack(fragment: Fragment): Boolean
    fun fromSelectPathResult(fragment: Fragment, requestCode: Int, resPath: MutableList<String>?)
    fun setIsHalfScreen(fragment: Fragment, requestCode: Int, isHalfScreen: Boolean)
    fun getFragment(activity: Activity): Fragment
    fun getActivityTitle(activity: Activity): String?
    fun startShortcutFolderActivity(activity: Activity, dbId: Long, title: String, path: String, categoryType: Int)
    fun updatePaths(paths: List<String>)
    fun checkPaths(paths: List<String>)
    fun updatePath(oldPath: String, newPath: String)
    suspend fun addShortcuts(list: MutableList<Long>?): Any?
    suspend fun saveShortcuts(list: MutableList<Long>?)
    fun deletePaths(paths: List<String>)
    suspend fun loadShortcuts(): Any?
    fun deleteShortcuts(list: MutableList<Long>)
    suspend fun existsById(dbId: Long): Boolean
}
