/*
 * Holds one cover for Glide's caches; its size is the bitmap's allocated bytes, or 0 with no
 * bitmap, and recycling only drops the bitmap reference.
 */
package com.velvatra.thumbnail.audio

import com.bumptech.glide.load.engine.Resource

/**
 * A decoded cover held by Glide's caches.
 */
class AudioThumbnailResultByteArrayResource(private val result: AudioThumbnailResult) :
    Resource<AudioThumbnailResult> {

    override fun getResourceClass(): Class<AudioThumbnailResult> = AudioThumbnailResult::class.java

    override fun get(): AudioThumbnailResult = result

    override fun getSize(): Int = result.mBitmap?.allocationByteCount ?: 0

    override fun recycle() {
        result.mBitmap = null
    }
}
