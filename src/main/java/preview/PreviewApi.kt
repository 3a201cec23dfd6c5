package preview

import android.app.Activity

/**
 * The archive preview service, as RouterUtil looks it up by name ("CompressPreview"); this program binds none.
 */
interface PreviewApi {
    /** Opens the archive at [path] in the compress preview page (FileClickAction, the label page). */
    fun openCompressPreview(activity: Activity, path: String?)
}
