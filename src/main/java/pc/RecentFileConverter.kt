package pc

import app.filelist.FileItem2
import app.model2.ShareItemInfo
import cardimage.IconResolver

/**
 * A recent file as the recent files card shows it: status is the file type, title the path,
 * mimeType the name shown, startTime the modify time, endTime the duration (ms) and iconPath the
 * type icon as the card host names drawables.
 */
object RecentFileConverter {
    @JvmStatic
    fun toHolderItem(item: FileItem2): ShareItemInfo = ShareItemInfo().apply {
        status = item.fileType
        title = item.path ?: ""
        mimeType = item.displayName ?: item.path?.substringAfterLast('/') ?: ""
        size = item.size
        startTime = item.dateModified
        endTime = item.duration
        iconPath = IconResolver.iconFor(item.fileType)
    }
}
