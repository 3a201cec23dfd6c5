package com.oplus.filemanager.category.globalsearch.ui

import android.app.Application
import android.content.Intent
import android.util.ArrayMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import app.filelist.ContentLoader
import app.filelist.FileItem2
import app.filelist.PathLoadResult
import com.oplus.filemanager.category.globalsearch.bean.SearchCardItem
import com.oplus.filemanager.category.globalsearch.bean.SearchResultSubList
import com.oplus.filemanager.category.globalsearch.manager.filter.FilterItem
import com.oplus.filemanager.category.globalsearch.ui.loader.DfmSearchLoader
import com.oplus.filemanager.category.globalsearch.ui.loader.DriveFileSearchLoader
import com.oplus.filemanager.category.globalsearch.ui.loader.GlobalSearchLoader
import com.oplus.filemanager.category.globalsearch.ui.loader.GlobalSearchRecycleBinLoader
import com.oplus.filemanager.category.globalsearch.ui.loader.LocalMixLoader
import com.oplus.filemanager.category.globalsearch.ui.loader.MixSearchLoader
import com.oplus.filemanager.category.globalsearch.ui.loader.RemoteFileSearchLoader
import com.oplus.filemanager.category.globalsearch.ui.loader.ThirdAppFileSearchLoader
import com.velvatra.common.utils.FileManagerLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import search3.GlobalSearchHelper

/**
 * The search page's shared state: the search word and its results, the selected filters and the
 * search history. Every tab of the page reads the same results and filters.
 */
class GlobalSearchViewModel(
    application: Application,
    val savedState: SavedStateHandle
) : AndroidViewModel(application) {

    /** One stored search word. */
    data class SearchHistoryModel(val id: Long, val key: String?, var time: Long?)

    /** One search's results, for every tab at once. */
    class GlobalSearchResult(val uriLoadResult: PathLoadResult) {
        var searchResultSubList = SearchResultSubList()
        /** Every result in the order the loaders gave them. */
        var mergedList: MutableList<FileItem2> = ArrayList()
        /** The search word the results are for. */
        var displayName: String? = null
        /** The page of the load; 0 is a new search, more are load-more pages. */
        var position = 0
        /** The class name of the loader that made the result. */
        var header: String? = null
        /** How many results came from the local storage. */
        var localFileSize = 0

        /** Empties the result when a new search starts, so the old hits are not shown meanwhile. */
        fun resetResult() {
            mergedList.clear()
            searchResultSubList = SearchResultSubList()
        }
    }

    /**
     * The hits of one recall (DMP) search by recall kind, stamped with the search they belong to;
     * the loaders refill the lists at the start of every search. The id sets hold the ids already
     * taken, so the normal query leaves them out.
     */
    class SearchResultBuckets {
        var timestamp = 0L
        /** The labels found for the search word. */
        val fileList = ArrayList<FileItem2>()
        var videoList: MutableList<FileItem2>? = null
        var pdfList: MutableList<FileItem2>? = null
        var imageList: MutableList<FileItem2>? = null
        var docList: MutableList<FileItem2>? = null
        var audioList: MutableList<FileItem2>? = null
        var archiveList: MutableList<FileItem2>? = null
        var docSet: MutableSet<Int>? = null
        var apkSet: MutableSet<Int>? = null
    }

    /** The hits of one normal (MediaStore) query: folders first, then files. */
    class SearchResultCounts {
        val firstList = ArrayList<FileItem2>()
        val secondList = ArrayList<FileItem2>()
        val firstCount: Int
            get() = firstList.size
        val secondCount: Int
            get() = secondList.size
        val totalCount: Int
            get() = firstCount + secondCount
    }

    val searchResultLiveData = MutableLiveData<GlobalSearchResult?>()

    /** The selected filters, one per filter group (the key is the group id). */
    val filterLiveData = MutableLiveData(ArrayMap<Int, FilterItem>())

    val searchHistoryData = MutableLiveData<MutableList<SearchHistoryModel>>()

    var isDeepSearching = false
        private set

    /** The word of the last deep search; the empty page offers deep search only for another word. */
    var deepSearchKeyword: String? = null
        private set

    /** Deep search is offered on the search of every source, not on the recycle bin, DFM or remote device pages. */
    val isDeepSearchEnabled: Boolean
        get() = loader is MixSearchLoader

    private var loader: GlobalSearchLoader? = null
    private var loading = false
    private var searchPending = false
    private var deepSearchCallback: ((Int) -> Unit)? = null

    private val loadListener = object : ContentLoader.LoadListener {
        override fun onLoadStart(loader: ContentLoader) {
            loading = true
        }

        override fun onLoadCanceled(loader: ContentLoader) {
            loading = false
        }

        override fun onLoadComplete(loader: ContentLoader, data: Any?) {
            loading = false
            val result = data as? GlobalSearchResult
            FileManagerLog.debugWithTag(TAG, "onLoadComplete ${result?.displayName} size=${result?.mergedList?.size}")
            searchResultLiveData.value = result
            if (isDeepSearching) {
                isDeepSearching = false
                deepSearchCallback?.invoke(result?.mergedList?.size ?: 0)
                deepSearchCallback = null
            }
        }
    }

    /**
     * Picks the loader of the category the page was opened for: 1001 the recycle bin, 2054 the
     * distributed file system, 1010000 a remote device; any other searches everywhere.
     */
    fun setCategory(category: Int, intent: Intent?) {
        FileManagerLog.debugWithTag(TAG, "setCategory $category ${intent?.action}")
        loader?.onDestroy()
        loader = when (category) {
            1001 -> GlobalSearchRecycleBinLoader()
            2054 -> DfmSearchLoader()
            1010000 -> RemoteFileSearchLoader()
            else -> MixSearchLoader(
                listOf(LocalMixLoader(), ThirdAppFileSearchLoader(), DriveFileSearchLoader(), RemoteFileSearchLoader())
            )
        }.also { it.registerListener(category, loadListener) }
    }

    /** Searches for text; the result arrives in [searchResultLiveData]. */
    fun onQueryTextChange(text: String) {
        savedState["LAST_SEARCH_KEY"] = text
        isDeepSearching = false
        deepSearchCallback = null
        val current = loader ?: return
        current.setSearchKey(text)
        loading = true
        current.startLoading()
    }

    fun isLoading(): Boolean = loading

    fun setSearchPending(pending: Boolean) {
        searchPending = pending
    }

    /** Stops the running search; the next search starts again from its first page. */
    fun resetSearchState() {
        loader?.let {
            it.cancelLoad()
            it.page = 0
        }
        loading = false
    }

    /** Searches the current word again and reports how many files it found. */
    fun deepSearch(callback: (Int) -> Unit) {
        val text = savedState.get<String>("LAST_SEARCH_KEY") ?: return
        // Set after the search starts (its result is handed on later, on the main thread): a new
        // search clears them, and so does no late cancellation of a replaced load.
        onQueryTextChange(text)
        isDeepSearching = true
        deepSearchKeyword = text
        deepSearchCallback = callback
    }

    /** Hands the current results out again, so the pages draw them in their new layout. */
    fun onUpdateDone() {
        searchResultLiveData.value = searchResultLiveData.value
    }

    /** The permission card was dismissed: it leaves the current results. */
    fun onThirdAppCardIgnore() {
        val result = searchResultLiveData.value ?: return
        result.mergedList.removeAll { it is SearchCardItem }
        result.searchResultSubList.fileList.removeAll { it is SearchCardItem }
        searchResultLiveData.value = result
    }

    /** Selects the filter in its group, or takes it off when it is already selected. */
    fun clickFilterItem(item: FilterItem) {
        val selected = ArrayMap(filterLiveData.value)
        val group = item.parent?.id ?: item.id
        if (selected[group] == item) {
            selected.remove(group)
        } else {
            selected[group] = item
        }
        filterLiveData.value = selected
    }

    fun removeFilterItems(items: List<FilterItem>) {
        val selected = ArrayMap(filterLiveData.value)
        items.forEach { selected.remove(it.parent?.id ?: it.id) }
        filterLiveData.value = selected
    }

    fun loadSearchHistory() {
        viewModelScope.launch {
            val items = withContext(Dispatchers.IO) { GlobalSearchHelper.getItems() }
            searchHistoryData.value = items?.filterNotNull()?.sortedByDescending { it.time ?: 0L }?.toMutableList()
        }
    }

    /**
     * Stores a searched word: a word searched before moves to the front, a new one is added.
     * Returns true when a new word was added.
     */
    fun onQueryTextSubmit(text: String): Boolean {
        if (text.isBlank()) {
            return false
        }
        val known = searchHistoryData.value?.find { it.key == text }
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                if (known != null) {
                    GlobalSearchHelper.indexOf(known.copy(time = System.currentTimeMillis()))
                } else {
                    GlobalSearchHelper.parseId(text)
                }
            }
            loadSearchHistory()
        }
        return known == null
    }

    fun removeHistory(items: List<SearchHistoryModel>) {
        if (items.isEmpty()) {
            return
        }
        viewModelScope.launch {
            withContext(Dispatchers.IO) { GlobalSearchHelper.reorder(items.toMutableList()) }
            loadSearchHistory()
        }
    }

    fun clearSearchHistory() {
        removeHistory(searchHistoryData.value.orEmpty())
    }

    override fun onCleared() {
        loader?.onDestroy()
        loader = null
        super.onCleared()
    }

    companion object {
        private const val TAG = "GlobalSearchViewModel"
    }
}
