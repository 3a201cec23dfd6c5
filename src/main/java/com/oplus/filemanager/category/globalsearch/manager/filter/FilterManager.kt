package com.oplus.filemanager.category.globalsearch.manager.filter

import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes

/**
 * The search filter catalogue: the filter groups the panel offers and their items. A group's id
 * keys the selected item of that group; the format groups (3 images, 4 videos, 5 audio,
 * 6 documents, 7 archives) have one item per extension set, as FilterExtensionDataHelper reads them.
 */
object FilterManager {
    private var supportFilters: List<FilterItem>? = null
    private val filterItems = HashMap<Int, List<FilterItem>>()
    private var connectState: ConnectState? = null

    /** The groups offered in the category's tab; null when none is. */
    fun getSupportFilters(category: Int): List<FilterItem>? {
        return (supportFilters ?: buildFilters()).filter { it.checkVisibleInCategory(category) }.ifEmpty { null }
    }

    /** The items of one group. */
    fun getFilterItems(group: FilterItem): List<FilterItem> = filterItems[group.id].orEmpty()

    /** The catalogue is built again on its next read (a search source was switched on or off). */
    fun notifyFilterChanged() {
        supportFilters = null
    }

    fun updateConnectState(state: ConnectState?) {
        if (state != connectState) {
            connectState = state?.copy()
            notifyFilterChanged()
        }
    }

    private fun buildFilters(): List<FilterItem> {
        val format = MyApplication.getAppContext().getString(StringRes.search_filtrate_format)
        val groups = ArrayList<FilterItem>()
        filterItems.clear()
        FORMAT_EXTENSIONS.forEach { (groupId, names) ->
            val group = FilterItem(groupId, format)
            groups.add(group)
            // Item ids are single bits inside the group: 1, 2, 4, ...
            filterItems[groupId] = names.mapIndexed { index, name -> FilterItem(1 shl index, name, group) }
        }
        supportFilters = groups
        return groups
    }

    private val FORMAT_EXTENSIONS = linkedMapOf(
        3 to listOf("JPG", "PNG", "GIF", "BMP", "HEIF"),
        4 to listOf("MP4", "MKV", "AVI", "WMV", "3GP"),
        5 to listOf("MP3", "M4A", "AMR", "OGG", "AAC"),
        6 to listOf("PDF", "XLS", "DOC", "PPT", "TXT", "OFD"),
        7 to listOf("ZIP", "RAR", "7Z", "JAR")
    )
}
