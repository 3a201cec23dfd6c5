/*
 * Adapts a bitmap transformation to covers. It lends the cover's bitmap to the wrapped
 * transformation through Glide's bitmap pool and wraps any new bitmap in a fresh cover. Covers
 * without a bitmap pass through unchanged.
 */
package com.velvatra.thumbnail.audio

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.bitmap.BitmapResource
import java.security.MessageDigest

/**
 * Applies a bitmap transformation (crop, corners) to the bitmap inside a cover.
 */
class AudioThumbnailTransformation(private val wrapped: Transformation<android.graphics.Bitmap>) :
    Transformation<AudioThumbnailResult> {

    override fun transform(
        context: Context,
        resource: Resource<AudioThumbnailResult>,
        outWidth: Int,
        outHeight: Int
    ): Resource<AudioThumbnailResult> {
        val bitmap = resource.get().mBitmap ?: return resource
        val pool = Glide.get(context).bitmapPool
        val bitmapResource = BitmapResource.obtain(bitmap, pool) ?: return resource
        val transformed = wrapped.transform(context, bitmapResource, outWidth, outHeight)
        // The same resource back means the bitmap was not changed, so the original cover is kept.
        if (transformed == bitmapResource) {
            return resource
        }
        return AudioThumbnailResultByteArrayResource(AudioThumbnailResult(transformed.get()))
    }

    /**
     * The key comes only from the wrapped transformation, matching equals and hashCode, so
     * wrappers of equal transformations share cache entries.
     */
    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        wrapped.updateDiskCacheKey(messageDigest)
    }

    override fun equals(other: Any?): Boolean = other is AudioThumbnailTransformation && wrapped == other.wrapped

    override fun hashCode(): Int = wrapped.hashCode()
}
