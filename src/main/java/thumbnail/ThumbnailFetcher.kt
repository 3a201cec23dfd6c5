package thumbnail

import android.util.Size
import app.filelist.FileItem2

/**
 * Makes (or finds) the thumbnail of a file and gives the path of the thumbnail file.
 */
interface ThumbnailFetcher {
    fun fetchThumbnail(file: FileItem2, thumbnailSize: Size): String
}
