/*
 * Decodes an embedded picture in two passes: first its dimensions alone, then its pixels with a
 * power-of-two sample size. Empty or null bytes give a null bitmap. The transcoder reuses
 * decodeSampled with 0 x 0 for full size.
 */
package com.velvatra.thumbnail.audio

import android.graphics.BitmapFactory
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.ResourceDecoder
import com.bumptech.glide.load.engine.Resource

/**
 * Decodes an embedded picture, sampled down towards the requested size. A file without a picture
 * gives a result without a bitmap.
 */
class AudioThumbnailResultByteArrayResourceDecoder :
    ResourceDecoder<AudioThumbnailResultByteArray, AudioThumbnailResult> {

    override fun handles(source: AudioThumbnailResultByteArray, options: Options): Boolean = true

    override fun decode(
        source: AudioThumbnailResultByteArray,
        width: Int,
        height: Int,
        options: Options
    ): Resource<AudioThumbnailResult> = AudioThumbnailResultByteArrayResource(AudioThumbnailResult(decodeSampled(source.bytes, width, height)))

    companion object {
        @JvmStatic
        fun decodeSampled(bytes: ByteArray?, width: Int, height: Int): android.graphics.Bitmap? {
            if (bytes == null || bytes.isEmpty()) {
                return null
            }
            // Bounds alone are read first, so the picture's size is known without allocating its
            // pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            var sample = 1
            // A width or height of zero or less, as the transcoder passes, keeps a sample size of
            // 1.
            if (width > 0 && height > 0) {
                // Doubles while the next halving still covers the request. Example: 1000x800 asked
                // at 200x200 gives sample 4 (250x200), since 8 would give 125 wide.
                while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) {
                    sample *= 2
                }
            }
            val decode = BitmapFactory.Options().apply { inSampleSize = sample }
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decode)
        }
    }
}
