/*
 * Adapts an audio thumbnail result to the shared thumbnail target. It turns the result's bitmap
 * into a drawable for display and reports the bitmap's pixel size. Posting data, placeholders and
 * release all come from the base target.
 */
package com.oplus.filemanager.preview.selection.loader

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.velvatra.thumbnail.audio.AudioThumbnailResult
import app.filelist.FileItem2
import previewdata.ThumbnailData

class AudioThumbnailTarget(
    context: Context,
    fileBean: FileItem2,
    placeholderResId: Int,
    allowCrossfade: Boolean = false
) : BaseThumbnailTarget<AudioThumbnailResult>(
    context = context,
    fileBean = fileBean,
    placeholderResId = placeholderResId,
    allowCrossfade = allowCrossfade
) {

    companion object {
        private const val TAG: String = "AudioHeapUpTarget"
    }

    override val logTag: String = TAG

    override fun toDrawable(resource: AudioThumbnailResult): Drawable? {
        // A missing or recycled bitmap yields null, which makes the base class treat the load as
        // failed and post a placeholder.
        val bitmap = resource.mBitmap ?: return null
        val recycled = bitmap.isRecycled
        if (recycled) {
            return null
        }
        return BitmapDrawable(context.resources, bitmap)
    }

    override fun toImageSize(resource: AudioThumbnailResult): ThumbnailData.ImageSize? {
        val bitmap = resource.mBitmap ?: return null
        return ThumbnailData.ImageSize(bitmap.width, bitmap.height)
    }

}
