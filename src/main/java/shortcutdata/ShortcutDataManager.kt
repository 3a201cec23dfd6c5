package shortcutdata

import app.filelist.FileItem2
import category.MainCategoryItem
import com.oplus.filemanager.provider.ShortFolderDBHelper
import com.oplus.filemanager.provider.ShortcutFolderRecycleDBHelper
import com.oplus.filemanager.room.model.ShortcutFolderEntity
import com.oplus.filemanager.room.model.ShortcutFolderRecycleEntity
import com.velvatra.common.utils.FileManagerLog
import java.io.File

/**
 * The stored shortcut folders (shortcut_folder) and the rows of those whose folder went to the
 * recycle bin (shortcut_folder_mapping_recycle); FragmentBridge hands every data call here.
 */
object ShortcutDataManager {
    private const val TAG = "ShortcutDataManager"

    /**
     * A folder on disk without a row gets one; a path gone from disk has its rows (the path and those
     * below it) moved to the recycle table, under that path as deleteFilePath.
     */
    fun updatePaths(paths: List<String>) {
        paths.forEach { path ->
            runCatching {
                if (File(path).isDirectory) {
                    if (ShortFolderDBHelper.getDao().findByPath(path) == null) {
                        ShortFolderDBHelper.insertItems(listOf(newEntity(path)))
                    }
                } else if (!File(path).exists()) {
                    ShortFolderDBHelper.removeByPath(path)?.forEach { entity ->
                        ShortcutFolderRecycleDBHelper.insertEntity(
                            ShortcutFolderRecycleEntity(filePath = entity.path).apply { deleteFilePath = path }
                        )
                    }
                }
            }.onFailure { FileManagerLog.e(TAG, "updatePaths error", it) }
        }
    }

    /** After a restore: the recycled rows of these paths whose folder is back become shortcut rows again. */
    fun checkPaths(paths: List<String>) {
        paths.forEach { path ->
            runCatching {
                val dao = ShortcutFolderRecycleDBHelper.getDao()
                val restored = dao.findByPathPrefix(path).orEmpty().filter { File(it.filePath).isDirectory }
                val entities = restored.map { it.filePath }.distinct()
                    .filter { ShortFolderDBHelper.getDao().findByPath(it) == null }
                    .map { newEntity(it) }
                ShortFolderDBHelper.insertItems(entities)
                dao.deleteAll(restored)
            }.onFailure { FileManagerLog.e(TAG, "checkPaths error", it) }
        }
    }

    /** After erasing: the recycled rows of these paths are dropped. */
    fun deletePaths(paths: List<String>) {
        paths.forEach { path ->
            runCatching {
                val dao = ShortcutFolderRecycleDBHelper.getDao()
                dao.deleteAll(dao.findByPathPrefix(path).orEmpty())
            }.onFailure { FileManagerLog.e(TAG, "deletePaths error", it) }
        }
    }

    fun updatePath(oldPath: String, newPath: String) {
        ShortFolderDBHelper.updatePath(oldPath, newPath)
    }

    /** Moves the recycled rows with these ids back to shortcut rows; returns the new rows' ids. */
    fun addShortcuts(list: MutableList<Long>?): List<Long> {
        val dao = ShortcutFolderRecycleDBHelper.getDao()
        val recycled = list.orEmpty().mapNotNull { id -> runCatching { dao.findById(id) }.getOrNull() }
        if (recycled.isEmpty()) {
            return emptyList()
        }
        val ids = ShortFolderDBHelper.insertItems(recycled.map { newEntity(it.filePath) })
        runCatching { dao.deleteAll(recycled) }.onFailure { FileManagerLog.e(TAG, "addShortcuts error", it) }
        return ids
    }

    fun addShortcutFolders(paths: List<String>?): List<Long> {
        return ShortFolderDBHelper.insertItems(paths.orEmpty().map { newEntity(it) })
    }

    /** Stores the order of the ids given (first first): loadShortcuts reads rows by modify time, newest first. */
    fun saveShortcuts(list: MutableList<Long>?) {
        val ids = list ?: return
        val base = System.currentTimeMillis()
        ids.forEachIndexed { index, id -> ShortFolderDBHelper.updateModifyTime(id, base - index) }
    }

    fun deleteShortcuts(list: MutableList<Long>) {
        list.forEach { ShortFolderDBHelper.deleteItem(it) }
    }

    /** The shortcut rows as the side panel's items; the folder is the item's one file (fileList[0]). */
    fun loadShortcuts(): List<MainCategoryItem> {
        return ShortFolderDBHelper.queryAll().map { entity ->
            MainCategoryItem().apply {
                dbId = entity.id
                name = entity.name
                path = entity.path
                fileList = arrayOf(entity.path)
                lastModified = entity.modifyTime
            }
        }
    }

    fun existsById(dbId: Long): Boolean {
        return ShortFolderDBHelper.queryById(dbId) != null
    }

    /** Flags the listed folders that already have a shortcut row. */
    fun updateList(list: List<FileItem2?>) {
        val items = list.filterNotNull()
        val paths = items.mapNotNull { it.path }
        val stored = ShortFolderDBHelper.queryByPaths(paths).orEmpty().map { it.path }.toSet()
        items.forEach { it.addFlagShown = it.path in stored }
    }

    private fun newEntity(path: String): ShortcutFolderEntity {
        return ShortcutFolderEntity(name = File(path).name, path = path).apply {
            modifyTime = System.currentTimeMillis()
        }
    }
}
