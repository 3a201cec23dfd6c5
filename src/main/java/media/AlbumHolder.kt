package media

/**
 * The pictures of one album: the list in display order, and the same items by media store id.
 */
class AlbumHolder(
    val resultList: MutableList<MediaItem>,
    val itemMap: MutableMap<Int, MediaItem>
)
