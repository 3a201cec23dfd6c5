package entity

/**
 * A row of the `search_history` table (SearchHistoryDaoImpl): what was searched, when, and an
 * extra text.
 */
data class SearchHistory @JvmOverloads constructor(
    var id: Long? = null,
    var content: String? = null,
    var time: Long? = null,
    var extend: String? = null
) {
    /** The same value as [content], under the name the search history helper writes. */
    var keyWords: String?
        get() = content
        set(value) {
            content = value
        }

    /** The same value as [content], under the name the restore compares. */
    val keyword: String?
        get() = content
}
