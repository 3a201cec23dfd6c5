/*
 * Routes shortcut-folder rows through one DAO, created from AppDatabase on first use and then
 * cached for the object's lifetime. Every call runs inside runCatching and logs failures at error
 * level. On failure it returns a fallback: a list holding -1 for inserts, an empty list for
 * queryAll, 0 for deletes, and null for the other queries. removeByPath and updatePath first
 * select every row matching a path prefix, then delete or rewrite those rows.
 */
package com.oplus.filemanager.provider

import com.velvatra.common.MyApplication
import com.velvatra.common.utils.FileManagerLog
import com.oplus.filemanager.room.AppDatabase
import com.oplus.filemanager.room.model.ShortcutFolderEntity
import app.shortcut.recycle.ShortcutFolderDao
import java.io.File

object ShortFolderDBHelper {
    private const val TAG = "ShortFolderDBHelper"
    private val daoLazy = lazy {
        AppDatabase.getInstance(MyApplication.getAppContext()).getShortcutFolderDao()
    }

    fun getLazyDao(): ShortcutFolderDao {
        return daoLazy.value
    }

    fun getDao(): ShortcutFolderDao {
        return getLazyDao()
    }

    fun insertItems(items: List<ShortcutFolderEntity>): List<Long> {
        return runCatching {
            getDao().insertAll(items)
        }.getOrElse { t ->
            FileManagerLog.e(TAG, "insert items error", t)
            // The fallback list holds a single -1, whatever the size of items.
            listOf(-1)
        }
    }

    fun queryAll(): List<ShortcutFolderEntity> {
        return runCatching {
            getDao().findAll() ?: emptyList()
        }.getOrElse { t ->
            FileManagerLog.e(TAG, "queryAll error", t)
            emptyList()
        }
    }

    fun deleteItem(id: Long): Int {
        return runCatching {
            getDao().deleteById(id)
        }.getOrElse { t ->
            FileManagerLog.e(TAG, "deleteItem error", t)
            0
        }
    }

    fun queryByPaths(path: List<String>): MutableList<ShortcutFolderEntity>? {
        return runCatching {
            getDao().findByPaths(path)
        }.getOrElse { t ->
            FileManagerLog.e(TAG, "queryShortFolderByPaths error", t)
            null
        }
    }

    fun updateModifyTime(id: Long, modifyTime: Long) {
        runCatching {
            getDao().updateModifyTime(id, modifyTime)
        }.onFailure { t ->
            FileManagerLog.e(TAG, "updateModifyTime error", t)
        }
    }

    fun queryById(id: Long): ShortcutFolderEntity? {
        return runCatching {
            getDao().findById(id)
        }.getOrElse { t ->
            FileManagerLog.e(TAG, "queryShortFolderById error", t)
            null
        }
    }

    fun removeByPath(path: String): MutableList<ShortcutFolderEntity>? {
        return runCatching {
            val query = getDao().findByPathPrefix(path)
            query?.forEach {
                // Rows are deleted one by one. The method returns the selected rows even if a
                // delete reports zero.
                val result = getDao().delete(it)
                FileManagerLog.d(TAG, "removeByPath:$path  result:$result")
            }
            query
        }.getOrElse { t ->
            FileManagerLog.e(TAG, "removeByPath error", t)
            null
        }
    }

    fun updatePath(oldPath: String, newPath: String) {
        runCatching {
            val query = getDao().findByPathPrefix(oldPath)
            query?.forEach {entity ->
                entity.path = entity.path.replace(oldPath, newPath)
                entity.name = File(entity.path).name
            }
            // All rewritten rows are written back in one updateAll call after the loop.
            getDao().updateAll(query)
        }.onFailure { t ->
            FileManagerLog.e(TAG, "updatePath error", t)
        }
    }
}
