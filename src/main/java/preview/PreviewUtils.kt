package preview

import app.compat.FeatureCompat

/**
 * Whether files can be previewed beside their list (tablets and foldables, whose screens hold
 * both), and whether that preview is open now.
 */
object PreviewUtils {
    @Volatile
    private var previewOpened = false

    @JvmStatic
    fun isSupported(): Boolean = !FeatureCompat.isNotTabletOrFold()

    @JvmStatic
    fun isPreviewOpen(): Boolean = previewOpened

    @JvmStatic
    fun setPreviewOpened(opened: Boolean) {
        previewOpened = opened
    }
}
