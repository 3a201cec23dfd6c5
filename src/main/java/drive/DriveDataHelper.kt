package drive

import app.filelist.BaseListItem

/** Checks the rows of the drive search results. */
object DriveDataHelper {
    /** A drive result row holds a [BaseListItem]; any other item is not a drive row. */
    fun checkAndroidDataSupport(item: Any?): BaseListItem = item as BaseListItem
}
