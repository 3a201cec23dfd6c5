package media

/**
 * One page of pictures: the items, the page number they belong to, and the total count (-1 when
 * the query did not give it).
 */
class AlbumPage(
    val items: List<MediaItem>,
    val pageNo: Int,
    val total: Int
)
