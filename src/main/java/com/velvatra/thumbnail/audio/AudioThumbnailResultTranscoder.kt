/*
 * Turns embedded bytes into a cover without a target size. Passing 0 x 0 keeps the sample size at
 * 1, so the bitmap comes back full size, or null for no picture.
 */
package com.velvatra.thumbnail.audio

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder

/**
 * Turns an embedded picture into a cover at its full size.
 */
class AudioThumbnailResultTranscoder : ResourceTranscoder<AudioThumbnailResultByteArray, AudioThumbnailResult> {

    override fun transcode(
        toTranscode: Resource<AudioThumbnailResultByteArray>,
        options: Options
    ): Resource<AudioThumbnailResult> {
        val bitmap = AudioThumbnailResultByteArrayResourceDecoder.decodeSampled(toTranscode.get().bytes, 0, 0)
        return AudioThumbnailResultByteArrayResource(AudioThumbnailResult(bitmap))
    }
}
