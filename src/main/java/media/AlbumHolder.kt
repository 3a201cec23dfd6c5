package media

import app.filelist.FileItem2

/**
 * The pictures of one album: the list in display order, and the same items by media store id.
 */
class AlbumHolder(
    val resultList: MutableList<MediaItem>,
    items: Map<Int, MediaItem>
) {
    /** The items by media store id, typed as the list state (FileListState) keys its files. */
    val itemMap: HashMap<Int, FileItem2> = HashMap(items)
}
