/*
 * Passes search-history work through to SearchHistoryDBHelper: inserting a keyword, counting rows,
 * listing rows as SearchHistoryModel, deleting rows by id and updating a row's time. Each method
 * is a single call, and no state is kept here.
 */
package search3

import com.oplus.filemanager.category.globalsearch.ui.GlobalSearchViewModel.SearchHistoryModel
import com.oplus.filemanager.provider.SearchHistoryDBHelper

object GlobalSearchHelper {
    @JvmStatic
    fun parseId(txt: String): Long {
        // A null result from the insert becomes -1; any other value is returned as the helper gave
        // it.
        return SearchHistoryDBHelper.insertKeyword(txt) ?: -1
    }

    @JvmStatic
    fun getCount(): Int {
        return SearchHistoryDBHelper.countAll()
    }

    @JvmStatic
    fun getItems(): List<SearchHistoryModel?>? {
        val items = ArrayList<SearchHistoryModel?>()
        val histories = SearchHistoryDBHelper.queryAll()
        // If the query returns null, the result is an empty list, never null. Every row must have
        // a non-null id, or the !! throws.
        histories?.forEach { searchHistory ->
            items.add(
                SearchHistoryModel(
                    searchHistory.id!!,
                    searchHistory.content,
                    searchHistory.time
                )
            )
        }
        return items
    }

    @JvmStatic
    fun reorder(list: MutableList<SearchHistoryModel>): Int {
        // An empty list returns -1 without touching the database; otherwise the result is whatever
        // the helper returns for deleting those ids.
        if (list.isEmpty()) {
            return -1
        }
        return SearchHistoryDBHelper.deleteByIds(list.map { it.id })
    }

    @JvmStatic
    fun indexOf(model: SearchHistoryModel): Int {
        return SearchHistoryDBHelper.updateTime(model.id, model.time)
    }
}
