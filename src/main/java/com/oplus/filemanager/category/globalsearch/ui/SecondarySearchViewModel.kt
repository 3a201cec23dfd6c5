package com.oplus.filemanager.category.globalsearch.ui

/**
 * The view model of a secondary search page (one opened from another search); the search API
 * leaves it out when asked for the main search page's state only.
 */
abstract class SecondarySearchViewModel : GlobalSearchFragmentViewModel()
