package media

import app.filelist.FileItem2

/**
 * A file read from the media store; its uri is set when it is loaded.
 */
open class MediaItem : FileItem2()
