package com.oplus.filemanager.provider

import com.velvatra.common.MyApplication
import com.oplus.filemanager.room.AppDatabase
import com.oplus.filemanager.room.model.ShortcutFolderRecycleEntity
import app.shortcut.recycle.ShortcutFolderRecycleDao

/**
 * Keeps the recycle copy of shortcut folders through a lazily created DAO and swallows exceptions.
 * insertEntity drops errors silently, deleteByPath reports -1, and queryByPath returns null on
 * failure.
 */
object ShortcutFolderRecycleDBHelper{
    private val recycleDaoLazy = lazy {
        AppDatabase.getInstance(MyApplication.getAppContext()).getShortcutFolderRecycleDao()
    }

    fun getLazyDao(): ShortcutFolderRecycleDao {
        return recycleDaoLazy.value
    }

    fun getDao(): ShortcutFolderRecycleDao {
        return getLazyDao()
    }

    fun insertEntity(entity: ShortcutFolderRecycleEntity) {
        runCatching {
            getDao().insert(entity)
        }
    }

    /**
     * Deletes the rows of the path and returns how many went, or -1 if it throws, so failure
     * differs from zero.
     */
    fun deleteByPath(deletePath: String): Int {
        return runCatching {
            // Looks up the rows for exactly this one path, then deletes that whole list in a
            // single call.
            getDao().deleteAll(getDao().findByPaths(listOf(deletePath)))
        }.getOrElse {
            -1
        }
    }

    fun queryByPath(deletePath: String): MutableList<ShortcutFolderRecycleEntity>? {
        return runCatching {
            // The path string goes unchanged to the DAO's findByNameLike, so any pattern matching
            // is left to that query.
            getDao().findByNameLike(deletePath)
        }.getOrNull()
    }
}
