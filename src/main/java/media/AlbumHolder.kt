package media

/** The items of one album in list order, and the same items by their media id. */
class AlbumHolder(val resultList: MutableList<MediaItem>, val itemMap: MutableMap<Int, MediaItem>)
