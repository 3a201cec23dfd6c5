package com.oplus.filemanager.category.globalsearch.controller

import com.oplus.filemanager.category.globalsearch.manager.filter.FilterItem

/**
 * What the search filter panel reports: a chip tapped, or chips taken off the selection.
 */
interface FilterPanelListener {
    fun onFilterClick(filterItem: FilterItem)

    fun onFilterItemRemoved(itemList: List<FilterItem>)

    /** The panel is about to open or close. */
    fun onChangeFilterPanel() {}
}
