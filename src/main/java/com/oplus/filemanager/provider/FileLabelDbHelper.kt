/*
 * Wraps the file-label DAO of the app database in one object. Every call gets the database through
 * getDatabase, takes its label DAO, and does nothing or returns null when that DAO is null. Reads
 * and insertLabel catch SQLiteException, log it, and return null or an empty list. removeLabel,
 * updateLabel, renameLabel and saveLabels let the exception reach the caller. getAllLabels orders
 * labels with the two nested comparators, and when any label is marked top it rewrites and saves
 * every label's use count and view time.
 */
package com.oplus.filemanager.provider

import android.database.sqlite.SQLiteException
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.FileManagerLog
import com.oplus.filemanager.room.AppDatabase
import entity.FileLabel

object FileLabelDbHelper {
    /**
     * Orders labels by name in descending order, because the arguments are swapped: "b" comes
     * before "a".
     */
    class LabelNameComparator: Comparator<FileLabel> {
        override fun compare(o1: FileLabel, o2: FileLabel): Int {
            return compareValues(o2.name, o1.name)
        }

    }

    /**
     * Has no try block, so a SQLiteException from delete goes to the caller.
     */
    fun removeLabel(labelEntity: FileLabel) {
        val fileShortCutFolderDao = getDatabase().getFileLabelDao()
        fileShortCutFolderDao?.let {
            it.delete(labelEntity)
        }
    }

    /**
     * Builds the display order: top labels sorted by name descending, then all other labels sorted
     * by rank descending. A null DAO or result gives an empty list, and a SQLiteException,
     * including one from saveLabels, gives a new empty list.
     */
    fun getAllLabels(): List<FileLabel> {
        try {
            val fileShortCutFolderDao = getDatabase().getFileLabelDao()
            val allLabels = fileShortCutFolderDao?.getPinnedOrderByPinTime()
            val labelListTop = allLabels?.filter { it.isTop }?.sortedWith(LabelNameComparator())
            val labelListNormal = allLabels?.filter { !it.isTop }?.sortedWith(LabelRankComparator())
            val combinedList = mutableListOf<FileLabel>()
            labelListTop?.let { top ->
                combinedList.addAll(top)
            }
            labelListNormal?.let { normal ->
                combinedList.addAll(normal)
            }
            // Runs only when at least one top label exists. Every label in the combined list, not
            // just the top ones, gets useCount 0 and a lastViewTime that falls by 1 ms per
            // position. For example, three labels at now=1000 get 1000, 999 and 998, so view time
            // follows the display order.
            if (!labelListTop.isNullOrEmpty()) {
                // Reset use counts and give each label a descending view time, then save
                var currentTimeMillis = System.currentTimeMillis()
                combinedList.forEach { item ->
                    item.useCount = 0L
                    item.lastViewTime = currentTimeMillis
                    currentTimeMillis--
                }
                // Persists the rewritten fields so the stored values match the returned list.
                saveLabels(combinedList)
            }
            return combinedList
        } catch (e: SQLiteException) {
            FileManagerLog.errorWithTag("FileLabelDBHelper", "getAllLabels:$e")
            return mutableListOf()
        }
    }

    fun getDatabase(): AppDatabase {
        return AppDatabase.getInstance(MyApplication.getContext())
    }

    /**
     * Returns null when the DAO is null, when findById finds nothing, or on SQLiteException.
     */
    fun getLabelById(id: Long): FileLabel? {
        try {
            val fileShortCutFolderDao = getDatabase().getFileLabelDao()
            fileShortCutFolderDao?.let {
                return it.findById(id)
            } ?: return null
        } catch (e: SQLiteException) {
            FileManagerLog.errorWithTag("FileLabelDBHelper", "getFileLabelById:$e")
            return null
        }
    }

    fun getLabelByName(name: String): FileLabel? {
        try {
            val fileShortCutFolderDao = getDatabase().getFileLabelDao()
            fileShortCutFolderDao?.let{
                return it.findByName(name)
            } ?: return null
        } catch (e: SQLiteException) {
            FileManagerLog.errorWithTag("FileLabelDBHelper", "getFileLabelByName:$e")
            return null
        }
    }

    /**
     * Each % is prefixed with a backslash before the name reaches searchByName. Null means no DAO
     * or a SQLiteException.
     */
    fun getLabelsByNameFuzzy(name: String): List<FileLabel>? {
        try {
            val shortcutFolderDao = getDatabase().getFileLabelDao()
            shortcutFolderDao?.let {
                return it.searchByName(name.replace("%", "\\%"))
            } ?: return null
        } catch (e: SQLiteException) {
            FileManagerLog.errorWithTag("FileLabelDBHelper", "getFileLabelByNameFuzzy:$e")
            return null
        }
    }

    fun getLabelsByNames(names: List<String>): List<FileLabel>? {
        try {
            val fileShortCutFolderDao = getDatabase().getFileLabelDao()
            fileShortCutFolderDao?.let{
                return it.findByNames(names)
            } ?: return null
        } catch (e: SQLiteException) {
            FileManagerLog.errorWithTag("FileLabelDBHelper", "getFileLabelByNames:$e")
            return null
        }
    }


    /**
     * Keeps at most i labels from the DAO's view-count order. For example, with 5 labels, i=3
     * gives the first 3 and i=7 gives all 5. An empty result gives null, not an empty list.
     */
    fun getTopViewedLabels(i: Int): List<FileLabel>? {
        try {
            val fileShortCutFolderDao = getDatabase().getFileLabelDao()
            fileShortCutFolderDao?.let{
                val labelList = it.getAllOrderByViewCount()
                return if (!labelList.isNullOrEmpty()) {
                    if (labelList.size > i) {
                        // subList is a view backed by the DAO's list, not a copy.
                        labelList.subList(0, i)
                    } else {
                        labelList
                    }
                } else {
                    null
                }
            } ?: return null
        } catch (e: SQLiteException) {
            FileManagerLog.errorWithTag("FileLabelDBHelper", "getTopViewedLabels:$e")
            return null
        }
    }

    fun getTopUsedLabels(i: Int): List<FileLabel>? {
        try {
            val fileShortCutFolderDao = getDatabase().getFileLabelDao()
            fileShortCutFolderDao?.let{
                val labels = it.getAllOrderByUseCount()
                return if (!labels.isNullOrEmpty()) {
                    if (labels.size > i) {
                        labels.subList(0, i)
                    } else {
                        labels
                    }
                } else {
                    null
                }
            } ?: return null
        } catch (e: SQLiteException) {
            FileManagerLog.errorWithTag("FileLabelDBHelper", "getTopUsedLabels:$e")
            return null
        }
    }

    /**
     * Same truncation as getTopViewedLabels, but over the pin-time order from
     * getAllOrderByPinTime.
     */
    fun getTopLabels(i: Int): List<FileLabel>? {
        try {
            val fileShortCutFolderDao = getDatabase().getFileLabelDao()
            fileShortCutFolderDao?.let{
                val labels = it.getAllOrderByPinTime()
                return if (!labels.isNullOrEmpty()) {
                    if (labels.size > i) {
                        labels.subList(0, i)
                    } else {
                        labels
                    }
                } else {
                    null
                }
            } ?: return null
        } catch (e: SQLiteException) {
            FileManagerLog.errorWithTag("FileLabelDBHelper", "getTopViewedLabels:$e")
            return null
        }
    }

    /**
     * Orders labels by rank in descending order: a higher rank comes first.
     */
    class LabelRankComparator: Comparator<FileLabel> {
        override fun compare(o1: FileLabel, o2: FileLabel): Int {
            return compareValues(o2.rank, o1.rank)
        }
    }

    /**
     * Returns whatever insert returns, or null when the DAO is null or on SQLiteException.
     */
    fun insertLabel(labelEntity: FileLabel): Long? {
        return try {
            val fileShortCutFolderDao = getDatabase().getFileLabelDao()
            fileShortCutFolderDao?.insert(labelEntity)
        } catch (e: SQLiteException) {
            FileManagerLog.errorWithTag("FileLabelDBHelper", "insertFileLabel:$e")
            null
        }
    }

    /**
     * Changes the caller's own object before saving, so the caller sees the new name even if
     * updateLabel throws.
     */
    fun renameLabel(
        labelEntity: FileLabel,
        newName: String
    ) {
        labelEntity.apply {
            name = newName
            updateLabel(this)
        }
    }

    fun updateLabel(labelEntity: FileLabel) {
        val fileShortCutFolderDao = getDatabase().getFileLabelDao()
        fileShortCutFolderDao?.update(labelEntity)
    }

    /** Records that the label (or one of its files) was just opened: its lastViewTime becomes now. An unknown id changes nothing. */
    fun updateLabelViewTime(labelId: Long) {
        getLabelById(labelId)?.let {
            it.lastViewTime = System.currentTimeMillis()
            updateLabel(it)
        }
    }

    /**
     * Writes the whole list through updateAll. Exceptions are not caught here; getAllLabels
     * catches them.
     */
    fun saveLabels(labelEntryList: List<FileLabel>) {
        val fileShortCutFolderDao = getDatabase().getFileLabelDao()
        fileShortCutFolderDao?.updateAll(labelEntryList)
    }
}
