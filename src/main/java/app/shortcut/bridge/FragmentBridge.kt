/*
 * Connects the shortcut-folder feature to callers that only know the ShortcutFolderApi interface.
 * Each fragment-facing call checks whether the given fragment is a PreviewCombineFragment and
 * forwards to it. Any other fragment gets no action, false or an empty path. getFragment builds
 * that combined fragment with ShortcutFragmentFactory, so the preview it shows is a
 * ShortcutFolderFragment. Data calls on shortcut paths and ids pass straight to
 * ShortcutDataManager and keep their suspend or plain form.
 */
package app.shortcut.bridge

import android.app.Activity
import android.content.Intent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.fragment.app.Fragment
import com.velvatra.common.filepreview.FilePreviewView
import com.velvatra.common.filepreview.PreviewCombineFragment
import com.velvatra.common.filepreview.PreviewCreator
import com.oplus.filemanager.shortcutfolder.ui.ShortcutFolderActivity
import com.oplus.filemanager.shortcutfolder.ui.ShortcutFolderFragment
import app.filelist.FileItem2
import shortcut.ShortcutFolderApi
import shortcutdata.ShortcutDataManager

/**
 * 快捷方式模块处理类
 */
class FragmentBridge : ShortcutFolderApi {

    /**
     * 为预览页面创建快捷文件夹列表片段
     */
    class ShortcutFragmentFactory : PreviewCreator {
        /**
         * This is the creator handed over in getFragment, and each call returns a new
         * ShortcutFolderFragment instance.
         */
        override fun create(): FilePreviewView {
            return ShortcutFolderFragment()
        }
    }

    override fun getCurrentPath(fragment: Fragment): String {
        // Returns an empty string, not null, for any other fragment, so callers cannot tell that
        // case from an empty current path.
        return if (fragment is PreviewCombineFragment) fragment.currentPath else ""
    }

    override fun setCurrentFilePath(fragment: Fragment, currentPath: String?) {
        // A null path is dropped before the type check, so the fragment keeps whatever path it
        // had.
        if (currentPath == null) {
            return
        }
        if (fragment is PreviewCombineFragment) {
            fragment.onCurrentPathChanged(currentPath)
        }
    }

    override fun onSideNavigationClicked(fragment: Fragment, isOpen: Boolean): Boolean {
        // Returns false for any other fragment, as onMenuItemSelected, onNavigationItemSelected
        // and pressBack also do.
        return if (fragment is PreviewCombineFragment) {
            fragment.onSideNavToggle(isOpen)
        } else false
    }

    override fun onResumeLoadData(fragment: Fragment) {
        if (fragment is PreviewCombineFragment) {
            fragment.onResumeLoadData()
        }
    }

    override fun onCreateOptionsMenu(fragment: Fragment, menu: Menu, inflater: MenuInflater) {
        if (fragment is PreviewCombineFragment) {
            fragment.onCreateOptionsMenu(menu, inflater)
        }
    }

    override fun onMenuItemSelected(fragment: Fragment, item: MenuItem): Boolean {
        return if (fragment is PreviewCombineFragment) {
            fragment.onMenuItemSelected(item)
        } else false
    }

    override fun onNavigationItemSelected(fragment: Fragment, item: MenuItem): Boolean {
        return if (fragment is PreviewCombineFragment) {
            fragment.onNavigationItemSelected(item)
        } else false
    }

    override fun backToTop(fragment: Fragment) {
        if (fragment is PreviewCombineFragment) {
            fragment.onListFragmentStart()
        }
    }

    override fun exitSelectionMode(fragment: Fragment) {
        if (fragment is PreviewCombineFragment) {
            fragment.onListFragmentStop()
        }
    }

    /**
     * Once permission is granted, this triggers the same reload as onResumeLoadData.
     */
    override fun permissionSuccess(fragment: Fragment) {
        if (fragment is PreviewCombineFragment) {
            fragment.onResumeLoadData()
        }
    }

    override fun pressBack(fragment: Fragment): Boolean {
        return if (fragment is PreviewCombineFragment) {
            fragment.pressBack()
        } else false
    }

    override fun fromSelectPathResult(fragment: Fragment, requestCode: Int, resPath: List<*>?
    ) {
        if (fragment is PreviewCombineFragment) {
            fragment.onSelectPathResult(requestCode, resPath)
        }
    }

    override fun setIsHalfScreen(fragment: Fragment, requestCode: Int, isHalfScreen: Boolean) {
        if (fragment is PreviewCombineFragment) {
            fragment.updateListFragmentVisibility(isHalfScreen)
        }
    }

    override fun getFragment(activity: Activity): Fragment {
        // A new PreviewCombineFragment is built on each call, and setting the creator here makes
        // its preview content the shortcut folder list.
        return PreviewCombineFragment().apply {
            this.setPreviewCreator(ShortcutFragmentFactory())
        }
    }

    override fun getActivityTitle(activity: Activity): String? {
        // Returns null instead of failing the cast when the activity is not a
        // ShortcutFolderActivity.
        return (activity as? ShortcutFolderActivity)?.getFragmentTitle()
    }

    override fun startShortcutFolderActivity(activity: Activity, dbId: Long, title: String, path: String, categoryType: Int
    ) {
        // The four values travel as intent extras under these string keys, so the reading side has
        // to use the same names to find them.
        val intent = Intent(activity, ShortcutFolderActivity::class.java).apply {
            putExtra("P_TITLE", title)
            putExtra("file_path", path)
            putExtra("db_id", dbId)
            putExtra("DIDE_CATEGORY_TYPE", categoryType)
        }
        // Starting from an Activity context puts the new screen on the caller's task without
        // needing a new-task flag.
        activity.startActivity(intent)
    }

    /**
     * Path updates, checks and deletions go to ShortcutDataManager unchanged, and this class does
     * no filtering of empty or duplicate lists.
     */
    override fun updatePaths(paths: List<String>) {
        ShortcutDataManager.updatePaths(paths)
    }

    override fun checkPaths(paths: List<String>) {
        ShortcutDataManager.checkPaths(paths)
    }

    override fun updatePath(oldPath: String, newPath: String) {
        ShortcutDataManager.updatePath(oldPath, newPath)
    }

    /**
     * The suspending result is passed through untyped as Any?, so callers must cast it to whatever
     * ShortcutDataManager returns.
     */
    override suspend fun addShortcuts(list: MutableList<Long>?): Any? {
        return ShortcutDataManager.addShortcuts(list)
    }

    override fun addShortcutFolders(paths: List<String>?): List<Long> {
        return ShortcutDataManager.addShortcutFolders(paths)
    }

    override suspend fun saveShortcuts(list: MutableList<Long>?) {
        ShortcutDataManager.saveShortcuts(list)
    }

    override fun deletePaths(paths: List<String>) {
        ShortcutDataManager.deletePaths(paths)
    }

    override suspend fun loadShortcuts(): Any? {
        return ShortcutDataManager.loadShortcuts()
    }

    override fun deleteShortcuts(list: MutableList<Long>) {
        ShortcutDataManager.deleteShortcuts(list)
    }

    override suspend fun existsById(dbId: Long): Boolean {
        return ShortcutDataManager.existsById(dbId)
    }

    override fun updateList(list: List<FileItem2?>) {
        ShortcutDataManager.updateList(list)
    }
}
