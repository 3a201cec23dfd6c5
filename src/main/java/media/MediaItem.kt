package media

import app.filelist.FileItem2

/**
 * A file read from the media store; its uri is set when it is loaded.
 */
open class MediaItem() : FileItem2() {
    /** The media store row id (_id). */
    var id: Int = 0

    /** A marker for rows that are not files (104 is the list footer); null for a file. */
    var type: Int? = null

    var dateTaken: Long = 0L

    /** The burst (continuous shot) group id; 0 for a single picture. */
    var cshotId: Long = 0L

    override var orientation: Int = 0

    constructor(
        dateTaken: Long,
        path: String?,
        cshotId: Long,
        orientation: Int,
        id: Int,
        size: Long,
        dateModified: Long,
        displayName: String?
    ) : this() {
        this.dateTaken = dateTaken
        this.path = path
        this.cshotId = cshotId
        this.orientation = orientation
        this.id = id
        this.size = size
        this.dateModified = dateModified
        this.displayName = displayName
    }
}
