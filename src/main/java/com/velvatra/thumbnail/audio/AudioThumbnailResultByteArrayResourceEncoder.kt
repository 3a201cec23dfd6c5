/*
 * Stores a transformed cover on disk as a PNG of its bitmap. A cover without a bitmap writes
 * nothing.
 */
package com.velvatra.thumbnail.audio

import android.graphics.Bitmap
import com.bumptech.glide.load.EncodeStrategy
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.ResourceEncoder
import com.bumptech.glide.load.engine.Resource
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Writes a transformed cover to the disk cache as PNG; a cover without a bitmap writes nothing.
 */
class AudioThumbnailResultByteArrayResourceEncoder : ResourceEncoder<AudioThumbnailResult> {

    /**
     * Only the transformed result is cached, not the embedded source bytes.
     */
    override fun getEncodeStrategy(options: Options): EncodeStrategy = EncodeStrategy.TRANSFORMED

    override fun encode(data: Resource<AudioThumbnailResult>, file: File, options: Options): Boolean {
        // False tells Glide that nothing was cached.
        val bitmap = data.get().mBitmap ?: return false
        return try {
            // Returns compress's own result; quality is ignored for lossless PNG.
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (e: IOException) {
            false
        }
    }
}
