package shortcut

import android.app.Activity
import app.filelist.FileItem2
import filemanager.navigation.BrowserCallbacks

/**
 * The shortcut-folder module as the rest of the program reaches it (through Koin): one of the browse
 * pages' callbacks (the router forwards the host's calls to its fragment), its screen, and the stored
 * shortcut folders.
 */
interface ShortcutFolderApi : BrowserCallbacks {
    fun getActivityTitle(activity: Activity): String?
    fun startShortcutFolderActivity(activity: Activity, dbId: Long, title: String, path: String, categoryType: Int)
    fun updatePaths(paths: List<String>)
    fun checkPaths(paths: List<String>)
    fun updatePath(oldPath: String, newPath: String)
    suspend fun addShortcuts(list: MutableList<Long>?): Any?
    /** Stores these folders as shortcut folders; the new rows' ids (-1 on failure). */
    fun addShortcutFolders(paths: List<String>?): List<Long>
    suspend fun saveShortcuts(list: MutableList<Long>?)
    fun deletePaths(paths: List<String>)
    suspend fun loadShortcuts(): Any?
    fun deleteShortcuts(list: MutableList<Long>)
    suspend fun existsById(dbId: Long): Boolean
    /** Marks the listed folders that already are shortcut folders (FileItem2.addFlagShown). */
    fun updateList(list: List<FileItem2?>)
}
