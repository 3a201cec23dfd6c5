/*
 * Wraps the recycle-side file-label mapping DAO of the Room AppDatabase, fetching the database
 * singleton from the application context on every call. Inserts, deletes and the delete-path
 * lookup run inside runCatching and log failures at debug level. A batch therefore keeps going
 * after one entry throws. getLabelsByPath and getFileNamesByPaths are not wrapped, so DAO
 * exceptions reach the caller, and both split their id or path lists with ChunkUtils before
 * querying.
 */
package com.oplus.filemanager.provider

import chunk.ChunkUtils
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.FileManagerLog
import com.oplus.filemanager.room.AppDatabase
import entity.FileLabel
import entity.FileLabelEntry

object FileLabelMappingRecycleDBHelper {

    private const val TAG = "FileLabelMappingRecycleDBHelper"

    fun getDatabase(): AppDatabase {
        return AppDatabase.getInstance(MyApplication.getContext())
    }

    /**
     * Entries are inserted one at a time through insertEntity, so each has its own try: a failing
     * entry is only logged, and nothing reports how many succeeded.
     */
    fun insertEntities(entities: List<FileLabelEntry>) {
        FileManagerLog.d(
            TAG,
            "insertFileLabelMappingRecycleEntities:  entities size :${entities.size}"
        )
        entities.forEach { entity ->
            insertEntity(entity)
        }
    }

    fun insertEntity(entity: FileLabelEntry) {
        runCatching {
            getDatabase().getFileLabelMappingRecycleDao()?.insert(entity)
        }.onFailure { e ->
            FileManagerLog.d(
                TAG,
                "insertFileLabelMappingEntity error ${e.message}"
            )
        }
    }

    fun deleteEntities(entities: List<FileLabelEntry>) {
        entities.forEach { entity ->
            deleteEntity(entity)
        }
    }

    fun deleteEntity(entity: FileLabelEntry) {
        runCatching {
            getDatabase().getFileLabelMappingRecycleDao()?.delete(entity)
        }.onFailure { e ->
            FileManagerLog.d(
                TAG,
                "deleteFileLabelMappingEntity error ${e.message}"
            )
        }
    }

    /**
     * The list starts empty, so a thrown query yields an empty list. A null DAO or a null DAO
     * result replaces it with null, so callers must handle both empty and null.
     */
    fun getLabelsByDeletePath(deleteFilePath: String): List<FileLabelEntry>? {
        var list: List<FileLabelEntry>? = arrayListOf()
        runCatching {
            list = getDatabase().getFileLabelMappingRecycleDao()?.findByPath(deleteFilePath)
        }.onFailure { e ->
            FileManagerLog.d(
                TAG,
                "getFileLabelsByDeleteFilePath error ${e.message}"
            )
        }
        return list
    }

    fun getLabelsByPath(path: String): List<FileLabel>? {
        val entityList = getDatabase().getFileLabelMappingRecycleDao()?.findByFilePath(path)
        // Returns null, not an empty list, both when no mapping matches and when the DAO is null.
        if (entityList.isNullOrEmpty()) {
            return null
        }
        var list = arrayListOf<FileLabel>()
        val labelIds = entityList.map { item ->
            item.labelId
        }
        // The entries' label ids are looked up one ChunkUtils partition at a time and the results are appended in
        // chunk order. A null DAO adds nothing.
        ChunkUtils.split(labelIds).forEach { partition ->
            list.addAll(
                getDatabase().getFileLabelDao()?.findByIds(partition.items)
                    ?: arrayListOf()
            )
        }
        return list
    }

    /**
     * 根据文件路径获取文件名列表
     * @param paths 文件路径列表
     * @return 文件列表
     */
    fun getFileNamesByPaths(paths: List<String>): List<String> {
        val partitions = ChunkUtils.split(paths)
        val fileNames = arrayListOf<String>()
        partitions.forEach { partition ->
            val names = getDatabase().getFileLabelMappingRecycleDao()?.findByFilePaths(partition.items)
            // A null or empty partition result adds nothing. The collected values are the filePath
            // of each matched row, appended in partition order.
            if (!names.isNullOrEmpty()) {
                fileNames.addAll(names.map { item -> item.filePath })
            } else {
                fileNames.addAll(arrayListOf())
            }
        }
        return fileNames
    }
}
