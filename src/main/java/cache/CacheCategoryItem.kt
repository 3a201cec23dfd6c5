package cache

/**
 * A category entry of the main page built from the cached statistics: its type, title, file
 * count, icon, the recorded and computed sizes, its place among the entries and the index of the
 * cached type it was built from (-1 when it comes from no cache).
 */
class CacheCategoryItem(
    val itemType: Int,
    val title: String,
    val count: Int,
    val iconRes: Int,
    val size: Long,
    val valueSize: Long?,
    val position: Int?,
    val cacheIndex: Int = -1
)
