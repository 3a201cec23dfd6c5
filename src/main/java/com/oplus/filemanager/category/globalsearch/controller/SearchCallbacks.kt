package com.oplus.filemanager.category.globalsearch.controller

/**
 * What the search bar ([SearchController]) and the history chips ([GlobalSearchHistoryController])
 * report to the page that shows them.
 */
interface SearchCallbacks {
    /** Every change of the text in the search box. */
    fun onSearchTextChanged(text: String)

    /** The keyboard's search action, or text set with the submit flag. */
    fun onSearchSubmit(query: String) {}

    /** The search bar has been laid into the toolbar. */
    fun onSearchShown() {}

    /** The bar's cancel button. */
    fun onSearchCancel()

    /** A history chip was tapped; key is its search word. */
    fun onHistoryClick(key: String?) {}
}
