/*
 * Glide target for plain bitmaps: wraps each loaded bitmap in a BitmapDrawable and reports its
 * width and height, relying on the base target for placeholders, threading and release.
 */
package com.oplus.filemanager.preview.selection.loader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import app.filelist.FileItem2
import previewdata.ThumbnailData

class CommonThumbnailTarget(
    context: Context,
    fileBean: FileItem2,
    placeholderResId: Int,
    allowCrossfade: Boolean = false,
    allowPlaceholder: Boolean = false,
) : BaseThumbnailTarget<Bitmap>(
    context = context,
    fileBean = fileBean,
    placeholderResId = placeholderResId,
    allowCrossfade = allowCrossfade,
    allowPlaceholder = allowPlaceholder
) {

    companion object {
        private const val TAG: String = "CommonHeapUpTarget"
    }

    override val logTag: String = TAG

    /**
     * Never returns null, so the base class's null-drawable failure path does not fire for this
     * target.
     */
    override fun toDrawable(resource: Bitmap): Drawable {
        return BitmapDrawable(context.resources, resource)
    }

    override fun toImageSize(resource: Bitmap): ThumbnailData.ImageSize {
        return ThumbnailData.ImageSize(resource.width, resource.height)
    }

}
