package com.oplus.filemanager.provider

import com.velvatra.common.MyApplication
import com.oplus.filemanager.room.AppDatabase
import entity.SearchHistory

/**
 * Thin wrappers over the search history DAO of the AppDatabase singleton. The Int-returning calls
 * give -1 when the DAO is null, so -1 marks a missing DAO rather than a row count.
 */
object SearchHistoryDBHelper {
    fun getDatabase(): AppDatabase {
        return AppDatabase.getInstance(MyApplication.getContext())
    }

    fun insertKeyword(keyWords: String): Long? {
        val dao = getDatabase().getSearchHistoryDao()
        return dao?.insert(
            SearchHistory().apply {
                // The id is left null here. The returned value is whatever the DAO insert gives
                // back, or null when there is no DAO.
                id = null
                this.keyWords = keyWords
                time = System.currentTimeMillis()
            }
        )
    }


    fun deleteByIds(ids: List<Long>): Int {
        val dao = getDatabase().getSearchHistoryDao()
        return dao?.deleteByIds(ids) ?: -1
    }

    fun countAll(): Int {
        val dao = getDatabase().getSearchHistoryDao()
        // Counts by loading every row and taking the list size.
        return dao?.getAll()?.size ?: -1
    }

    fun queryAll(): MutableList<SearchHistory>? {
        val dao = getDatabase().getSearchHistoryDao()
        return dao?.getAll()
    }

    fun updateTime(id: Long, time: Long?): Int {
        val dao = getDatabase().getSearchHistoryDao()
        return dao?.updateSearchTime(id, time ?: System.currentTimeMillis()) ?: -1
    }


}
