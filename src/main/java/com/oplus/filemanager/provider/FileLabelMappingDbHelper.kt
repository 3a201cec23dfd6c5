/*
 * Wraps the Room DAOs for file-to-label mappings and keeps one stored form for the Android/data
 * folder. Methods that take a path or entity first turn a value equal to androidDataPathZws into
 * androidDataPath. Reads such as getFileListByLabelId, getFileByLabelIdAndPath and
 * getFilesHasLabel turn a stored path that passes isAndroidDataPathExact back into
 * androidDataPathZws or androidDataPath, chosen by isAndroidDataAccessEnabled(), and some reads
 * also drop entries under Android/data while that access is off. Large lists go through
 * ChunkUtils.split so each DAO call gets one batch, and the write methods catch any Throwable and
 * only log it, so callers never see a failure.
 */
package com.oplus.filemanager.provider

import android.database.Cursor
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.AndroidCompatUtils
import com.velvatra.common.utils.AndroidDataHelper
import com.velvatra.common.utils.FileManagerLog
import com.oplus.filemanager.room.AppDatabase
import entity.FileLabel
import entity.FileLabelMapping
import chunk.ChunkUtils

// Paths equal to the alternate Android/data path are stored under the plain Android/data path
// and mapped back to the form matching the current access mode when read.
object FileLabelMappingDbHelper {
    /**
     * Each call fetches the instance through AppDatabase.getInstance with the application context;
     * every method below calls this for each DAO access instead of keeping a reference.
     */
    fun getDatabase(): AppDatabase {
        return AppDatabase.getInstance(MyApplication.getContext())
    }

    /**
     * Returns null only when the DAO returns null; otherwise a new list whose mapping objects are
     * the DAO's own, with filePath rewritten in place. Example: with access off, a mapping under
     * Android/data but not at the exact folder path is dropped, while the exact folder path is
     * kept as androidDataPath.
     */
    fun getFileListByLabelId(labelId: Long): List<FileLabelMapping>? {
        val fileLabels =
            getDatabase().getFileLabelMappingDao().findByGroupId(labelId)
        FileManagerLog.debugWithTag(
            "FileLabelMappingDBHelper", "getFileListByLabelId " + fileLabels?.size
        )
        return fileLabels?.let {
            val filterList = mutableListOf<FileLabelMapping>()
            it.forEach { fileLabelMapping ->
                if (AndroidDataHelper.isAndroidDataPathExact(
                        fileLabelMapping.filePath
                    )){
                    // Comparing with true means a null result is handled like disabled access.
                    if(AndroidDataHelper.isAndroidDataAccessEnabled() == true){
                        fileLabelMapping.filePath = AndroidDataHelper.androidDataPathZws
                    }else{
                        fileLabelMapping.filePath = AndroidDataHelper.androidDataPath
                    }
                    FileManagerLog.debugWithTag(
                        "FileLabelMappingDBHelper", "getFileListByLabelId data replace ${AndroidDataHelper.isAndroidDataAccessEnabled()}")
                }else if(AndroidDataHelper.isAndroidDataAccessEnabled()!= true
                    && AndroidDataHelper.startsWithAndroidData(fileLabelMapping.filePath)){
                    // Skips only this element, like continue; the mapping is not added to
                    // filterList.
                    return@forEach
                }
                filterList.add(fileLabelMapping)
            }
            filterList
        }
    }

    fun getAllMappings(): List<FileLabelMapping>? {
        return getDatabase().getFileLabelMappingDao().getAll()
    }

    // Returns the labels shared by every path, or null as soon as none are left in common.
    fun getCommonLabelIdsByPaths(paths: List<String>): List<FileLabel>? {
        // Starts empty and is replaced by the first path's labels, so the intersection has a
        // starting set.
        var tempLabelIds: MutableSet<Long> = mutableSetOf<Long>()
        val filePathsMap: MutableMap<String, MutableList<Long>> = mutableMapOf<String, MutableList<Long>>()
        var fileLabelMappings: List<FileLabelMapping>? = null
        for (path in paths) {
            // The normalized form is used only for the query; the map below is keyed by the
            // caller's path.
            var replacePath = path
            if(path == AndroidDataHelper.androidDataPathZws){
                FileManagerLog.debugWithTag(
                    "FileLabelMappingDBHelper", "getCommonFileLabelsByPaths data replace")
                replacePath = AndroidDataHelper.androidDataPath
            }
            fileLabelMappings = getDatabase().getFileLabelMappingDao().findAllByPrefix(replacePath)
            val pathLabels: MutableList<Long> =  mutableListOf<Long>()
            if (fileLabelMappings != null) {
                for (mapping in fileLabelMappings) {
                    pathLabels.add(mapping.labelId)
                }
            }
            // Keyed by the original path, so a path given twice counts only once in the
            // intersection.
            filePathsMap[path] = pathLabels
        }
        var isFirst = true
        // Example: path A has labels {1,2} and B has {2,3}, giving {2}; if a third path C has {4},
        // the set becomes empty and a fourth path would cause an early null, but if C is last the
        // empty set reaches findByIds.
        for (labelIds in filePathsMap.values) {
            if (isFirst) {
                tempLabelIds = labelIds.toMutableSet()
                isFirst = false
            } else {
                // The early exit is checked before intersecting, so an empty set is only detected
                // when another path follows it.
                if (tempLabelIds.isEmpty()) {
                    return null
                }
                tempLabelIds = tempLabelIds.intersect(labelIds.toSet()).toMutableSet()
            }
        }
        // With an empty input list no path is visited and findByIds receives an empty id list.
        return getDatabase().getFileLabelDao().findByIds(tempLabelIds.toList())

    }

    fun getFileByLabelIdAndPath(labelId: Long, filePath: String): FileLabelMapping?{
        var replacePath = filePath
        if(filePath == AndroidDataHelper.androidDataPathZws){
            FileManagerLog.debugWithTag(
                "FileLabelMappingDBHelper", "getFileByLabelIdAndPath data replace")
            replacePath = AndroidDataHelper.androidDataPath
        }
        // The lookup uses the normalized path, so callers may pass either Android/data form.
        val fileLabelMapping = getDatabase().getFileLabelMappingDao().findByIdAndName(labelId, replacePath)
        if(fileLabelMapping == null){
            return null
        }
        // The stored folder path is mapped back to the form for the current access mode before it
        // is returned.
        if(AndroidDataHelper.isAndroidDataPathExact(fileLabelMapping.filePath)){
            if(AndroidDataHelper.isAndroidDataAccessEnabled() == true){
                fileLabelMapping.filePath = AndroidDataHelper.androidDataPathZws
            }else{
                fileLabelMapping.filePath = AndroidDataHelper.androidDataPath
            }
            FileManagerLog.debugWithTag(
                "FileLabelMappingDBHelper", "getFileByLabelIdAndPath data replace ${AndroidDataHelper.isAndroidDataAccessEnabled()}")
        }
        return fileLabelMapping
    }

    /**
     * Null entries in filePath are passed through to the DAO unchanged; only the
     * androidDataPathZws entry is normalized.
     */
    fun getFileByLabelIdAndPathList(labelId: Long, filePath: ArrayList<String?>): MutableList<String?> {
        val replacePaths = arrayListOf<String?>()
        filePath.forEach {
            if(it == AndroidDataHelper.androidDataPathZws){
                replacePaths.add(AndroidDataHelper.androidDataPath)
            }else{
                replacePaths.add(it)
            }
        }

        val resultPaths = mutableListOf<String?>()
        // Sent as one call without ChunkUtils batching; a null result from the DAO gives an empty
        // list.
        val labelPaths = getDatabase().getFileLabelMappingDao().filterNames(labelId, replacePaths)
        labelPaths?.forEach {
            // Each returned path that is the exact folder path is turned back into the access-mode
            // form; other paths are copied as they are.
            if(AndroidDataHelper.isAndroidDataPathExact(it)){
                if(AndroidDataHelper.isAndroidDataAccessEnabled() == true){
                    resultPaths.add(AndroidDataHelper.androidDataPathZws)
                }else{
                    resultPaths.add(AndroidDataHelper.androidDataPath)
                }
                FileManagerLog.debugWithTag(
                    "FileLabelMappingDBHelper", "getFileByLabelIdAndPathList data replace ${AndroidDataHelper.isAndroidDataAccessEnabled()}")
            }else{
                resultPaths.add(it)
            }
        }
        return resultPaths
    }

    fun getFileLabelsByPath(path: String): MutableList<FileLabel>? {
        var replacePath = path
        if(path == AndroidDataHelper.androidDataPathZws){
            FileManagerLog.debugWithTag(
                "FileLabelMappingDBHelper", "getFileLabelsByPath data replace")
            replacePath = AndroidDataHelper.androidDataPath
        }
        // The filter both rewrites the exact folder path in place and removes Android/data entries
        // when access is off, in one pass.
        val fileLabelMappings = getDatabase().getFileLabelMappingDao().findAllByPrefix(replacePath)?.let {
          it.filter {
              if(AndroidDataHelper.isAndroidDataPathExact(it.filePath)){
                  if(AndroidDataHelper.isAndroidDataAccessEnabled() == true){
                      it.filePath = AndroidDataHelper.androidDataPathZws
                  }else{
                      it.filePath = AndroidDataHelper.androidDataPath
                  }
                  FileManagerLog.debugWithTag(
                      "FileLabelMappingDBHelper", "getFileLabelsByPath data replace ${AndroidDataHelper.isAndroidDataAccessEnabled()}")
              }else{
                  // Only paths under Android/data other than the exact folder path reach this
                  // check.
                  if(AndroidDataHelper.isAndroidDataAccessEnabled()!= true && AndroidDataHelper.startsWithAndroidData(it.filePath)){
                      return@filter false
                  }
              }
              return@filter true
          }
        }

        // Returns null both when the DAO gives null and when no mapping survives the filter, never
        // an empty list.
        val fileLabelsList = fileLabelMappings?.takeIf { it.isNotEmpty() }?.let {

            val fileLabels = mutableListOf<FileLabel>()
            // Label ids are looked up in batches; a null batch result is treated as empty so the
            // other batches still add their labels.
            ChunkUtils.split(it.map { it.labelId }).forEach { batch ->
                val list = getDatabase().getFileLabelDao().findByIds(batch.items) ?: mutableListOf()
                fileLabels.addAll(list)
            }
            fileLabels
        }
        return fileLabelsList
    }

    /**
     * Finds the matching mappings with searchByKeyword and deletes that same list, returning what
     * was found.
     */
    fun removeMappingByPath(path: String): ArrayList<FileLabelMapping> {
        var replacePath = path
        if(path == AndroidDataHelper.androidDataPathZws){
            FileManagerLog.debugWithTag(
                "FileLabelMappingDBHelper", "removeMappingByPath data replace")
            replacePath = AndroidDataHelper.androidDataPath
        }
        // If searchByKeyword throws, this initial empty list is what gets returned.
        var list: List<FileLabelMapping>? = mutableListOf()
        try {
            list = getDatabase().getFileLabelMappingDao().searchByKeyword(replacePath)
            val result = getDatabase().getFileLabelMappingDao().deleteAll(list)
            FileManagerLog.debugWithTag(
                "FileLabelMappingDBHelper", "removeMappingByPath:$replacePath  result:$result "
            )
        } catch (e: Throwable) {
            FileManagerLog.debugWithTag(
                "FileLabelMappingDBHelper",
                "removeMappingByPath error " + e.message
            )
        }
        return list as ArrayList<FileLabelMapping>
    }

    /**
     * Each batch is normalized and deleted on its own; an exception stops the remaining batches,
     * while batches already deleted stay deleted.
     */
    fun removeMappingFileByPaths(paths: List<String?>) {
        try {
            ChunkUtils.split(paths).forEach {
                val deletePaths = arrayListOf<String?>()
                it.items.forEach {
                    if(it == AndroidDataHelper.androidDataPathZws){
                        deletePaths.add(AndroidDataHelper.androidDataPath)
                    }else{
                        deletePaths.add(it)
                    }
                }
                getDatabase().getFileLabelMappingDao().deleteAllNamed(deletePaths)
            }
        } catch (e: Throwable) {
            FileManagerLog.debugWithTag(
                "FileLabelMappingDBHelper",
                "removeMappingFileByPaths error " + e.message
            )
        }
    }

    /**
     * Delegates to the DAO's rename with the label id and the normalized path; errors are only
     * logged.
     */
    fun removeMappingByIdAndPath(labelId: Long, path: String) {
        var replacePath = path
        if(path == AndroidDataHelper.androidDataPathZws){
            FileManagerLog.debugWithTag(
                "FileLabelMappingDBHelper", "removeMappingByIdAndPath data replace")
            replacePath = AndroidDataHelper.androidDataPath
        }
        try {
            getDatabase().getFileLabelMappingDao().rename(labelId, replacePath)
        } catch (e: Throwable) {
            FileManagerLog.debugWithTag(
                "FileLabelMappingDBHelper",
                "removeMappingByIdAndPath error " + e.message
            )
        }
    }

    /**
     * Both paths are normalized before the search, so either Android/data form matches the stored
     * data.
     */
    fun updateMappingByPath(oldPath: String, newPath: String) {
        var replaceOldPath = oldPath
        var replaceNewPath = newPath
        try{
            if(replaceOldPath == AndroidDataHelper.androidDataPathZws){
                FileManagerLog.debugWithTag(
                    "FileLabelMappingDBHelper", "updateMappingByPath replaceOldPath replace")
                replaceOldPath = AndroidDataHelper.androidDataPath
            }
            if(replaceNewPath == AndroidDataHelper.androidDataPathZws){
                FileManagerLog.debugWithTag(
                    "FileLabelMappingDBHelper", "updateMappingByPath replaceNewPath replace")
                replaceNewPath = AndroidDataHelper.androidDataPath
            }
            val renameList = getDatabase().getFileLabelMappingDao().searchByKeyword(replaceOldPath)
            // String.replace changes every occurrence of the old path inside filePath, not just
            // the start. Example: old /s, new /t turns /s/a into /t/a.
            renameList?.forEach { it.filePath = it.filePath.replace(replaceOldPath, replaceNewPath) }
            // The updated list is written back in one updateAll call, without batching.
            getDatabase().getFileLabelMappingDao().updateAll(renameList)
        } catch (e: Throwable) {
            FileManagerLog.debugWithTag(
                "FileLabelMappingDBHelper",
                "updateMappingByPath error " + e.message
            )
        }
    }

    /**
     * The entity passed in has its filePath changed in place, so the caller sees the stored form
     * afterwards.
     */
    fun insertFileLabelMappingEntity(entity: FileLabelMapping) {
        try {
            if(entity.filePath == AndroidDataHelper.androidDataPathZws){
                entity.filePath = AndroidDataHelper.androidDataPath
            }
            getDatabase().getFileLabelMappingDao().insert(entity)
        } catch (e: Throwable) {
            FileManagerLog.debugWithTag(
                "FileLabelMappingDBHelper",
                "insertFileLabelMappingEntity error " + e.message
            )
        }
    }

    /**
     * The entity is passed to the DAO without path normalization.
     */
    fun updateFileLabelMappingEntity(entity: FileLabelMapping) {
        try {
            getDatabase().getFileLabelMappingDao().update(entity)
        } catch (e: Throwable) {
            FileManagerLog.debugWithTag(
                "FileLabelMappingDBHelper",
                "updateFileLabelMappingEntity error " + e.message
            )
        }
    }

    /**
     * Collects the paths of the mappings the DAO finds for the given paths, batch by batch, in the
     * access-mode form.
     */
    fun getFilesHasLabel(paths: MutableList<String?>): MutableList<String?> {
        val filterList = mutableListOf<String?>()
        ChunkUtils.split(paths).forEach { i ->
            val sendPaths = arrayListOf<String?>()
            i.items?.forEach {
                if(it == AndroidDataHelper.androidDataPathZws){
                    sendPaths.add(AndroidDataHelper.androidDataPath)
                }else{
                    sendPaths.add(it)
                }
            }
            // Each batch queries with normalized paths, so the androidDataPathZws form still
            // matches stored rows.
            val fileMapping = getDatabase().getFileLabelMappingDao().getAllByNames(sendPaths)
            val filesHasLabel = fileMapping?.let {
                val filterList = mutableListOf<String>()
                it.forEach {
                    // Matches are mapped back to the access-mode form before being added, so the
                    // output uses the same form as a caller with access on.
                    if(AndroidDataHelper.isAndroidDataPathExact(it.filePath)){
                        if(AndroidDataHelper.isAndroidDataAccessEnabled() == true){
                            it.filePath = AndroidDataHelper.androidDataPathZws
                        }else{
                            it.filePath = AndroidDataHelper.androidDataPath
                        }
                        FileManagerLog.debugWithTag(
                            "FileLabelMappingDBHelper", "getFilesHasLabel data open ${AndroidDataHelper.isAndroidDataAccessEnabled()}")
                    }
                    filterList.add(it.filePath)
                }
                filterList
            }
            // Batches that return null add nothing; the outer filterList gathers results from
            // every batch.
            filesHasLabel?.let { list -> filterList.addAll(list) }
        }
        return filterList
    }

    fun insertFileLabelMappingEntities(entities: List<FileLabelMapping>) {
        try {
            // All entities are normalized before any insert, so every batch sees the stored form.
            entities.forEach {
                if(it.filePath == AndroidDataHelper.androidDataPathZws){
                    FileManagerLog.debugWithTag(
                        "FileLabelMappingDBHelper", "insertFileLabelMappingEntities data replace")
                    it.filePath = AndroidDataHelper.androidDataPath
                }
            }
            // Inserts run batch by batch; an exception stops later batches while earlier ones stay
            // inserted.
            ChunkUtils.split(entities).forEach {
                getDatabase().getFileLabelMappingDao().insertAll(it.items)
            }
        } catch (e: Throwable) {
            FileManagerLog.debugWithTag(
                "FileLabelMappingDBHelper",
                "insertFileLabelMappingEntities error " + e.message
            )
        }
    }

    /**
     * Returns label ids ordered by how many mappings each has, most first; labels with no mapping
     * rows never appear because the query groups the mapping table.
     */
    fun getTopMappingFileCountLabelIds() : MutableList<Long> {
        val labelIds = mutableListOf<Long>()
        val labelCountSql = "select label_id as labelId, count(*) as cnt from file_label_mapping group by label_id order by cnt desc"
        // Raw SQL query on the database; the aliases labelId and cnt are the names read back
        // through getColumnIndex.
        val cursor: Cursor = getDatabase().query(labelCountSql, null)
        while (cursor.moveToNext()) {
            val labelId = cursor.getLong(cursor.getColumnIndex("labelId"))
            val cnt = cursor.getInt(cursor.getColumnIndex("cnt"))
            FileManagerLog.verboseWithTag("FileLabelMappingDBHelper", "getTopMappingFileCountLabelIds id = $labelId, cnt = $cnt")
            labelIds.add(labelId)
        }
        // The cursor is closed after the loop has read every row.
        AndroidCompatUtils.closeQuietly(cursor)
        return labelIds;
    }
}
