package sort

/**
 * The search results' sort provider, taken from the Injector by the global search loaders and
 * kept on the results (SearchResultSubList.sortApi). Callers use no member of it.
 */
interface SearchSortApi
