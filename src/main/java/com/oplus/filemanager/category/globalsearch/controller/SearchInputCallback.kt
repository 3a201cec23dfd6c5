package com.oplus.filemanager.category.globalsearch.controller

/**
 * Receives the search text once the page decides to search for it.
 */
interface SearchInputCallback {
    fun onSearchInput(input: String)
}
