package com.velvatra.thumbnail.audio

import com.bumptech.glide.load.Encoder
import com.bumptech.glide.load.Options
import java.io.File
import java.io.IOException

/**
 * Writes an embedded picture's bytes to the disk cache as they are.
 */
class AudioThumbnailResultByteArrayEncoder : Encoder<AudioThumbnailResultByteArray> {

    override fun encode(data: AudioThumbnailResultByteArray, file: File, options: Options): Boolean {
        return try {
            file.writeBytes(data.bytes ?: ByteArray(0))
            true
        } catch (e: IOException) {
            false
        }
    }
}
