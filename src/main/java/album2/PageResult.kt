package album2

/**
 * One page of a scan: the page index, the total count before paging, and the page's beans.
 */
class PageResult @JvmOverloads constructor(
    val index: Int,
    val total: Int,
    val files: List<BaseBean>,
    val isAlbumSet: Boolean = false
) {
    val size: Int
        get() = files.size
}
