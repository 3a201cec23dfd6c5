package previewdata

import android.graphics.drawable.Drawable
import app.filelist.FileItem2

/**
 * One published state of a heap-up thumbnail (BaseThumbnailTarget): the drawable shown for the
 * file; isPlaceHolder while the real thumbnail is still loading.
 */
data class ThumbnailData(
    val fileBean: FileItem2,
    val drawable: Drawable?,
    val allowCrossfade: Boolean,
    val allowPlaceholder: Boolean,
    val isPlaceHolder: Boolean,
    val size: ImageSize? = null
) {
    data class ImageSize(val width: Int, val height: Int)
}
