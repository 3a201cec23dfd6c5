package preview

import android.app.Activity
import app.filelist.FileItem2
import filemanager.navigation.BrowserCallbacks

/**
 * The archive preview service (CompressPreviewApiImpl), as RouterUtil looks it up by name ("CompressPreview")
 * and as the compress preview page of the main screen (category 33).
 */
interface PreviewApi : BrowserCallbacks {
    /** Opens the archive at [path] in the compress preview page (FileClickAction, the label page). */
    fun openCompressPreview(activity: Activity, path: String?)

    /** Sends [fileItem] to the compress preview page through its intent action. */
    fun startPreview(activity: Activity, fileItem: FileItem2, flags: Int)

    /** What the share receiver names it. */
    fun startCompressPreview(activity: Activity, fileItem: FileItem2) = startPreview(activity, fileItem, 0)
}
