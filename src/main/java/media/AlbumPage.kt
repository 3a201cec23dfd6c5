package media

/** One page of a media query: the page's items, its 1-based number and the total (-1 when unknown). */
class AlbumPage(val items: List<MediaItem>, val pageNo: Int, val total: Int)
