/*
 * Glide chain for AudioThumbnailNew. The factory builds a loader that keys each load by the model
 * through ObjectKey. Its fetcher reads the embedded picture synchronously and wraps the bytes in
 * AudioThumbnailResultByteArray. Unlike AudioThumbnailDecoder.open, it neither checks the file nor
 * replaces null with an empty array, so a file with no picture, or one that cannot be read,
 * reaches the callback as a result holding null.
 */
package com.velvatra.thumbnail.audio

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey

/**
 * Loads the picture embedded in the audio file an [AudioThumbnailNew] names.
 */
class AudioThumbnailLoaderFactory : ModelLoaderFactory<AudioThumbnailNew, AudioThumbnailResultByteArray> {

    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<AudioThumbnailNew, AudioThumbnailResultByteArray> =
        AudioThumbnailLoader()

    override fun teardown() = Unit

    private class AudioThumbnailLoader : ModelLoader<AudioThumbnailNew, AudioThumbnailResultByteArray> {
        override fun buildLoadData(
            model: AudioThumbnailNew,
            width: Int,
            height: Int,
            options: Options
        ): ModelLoader.LoadData<AudioThumbnailResultByteArray> =
            ModelLoader.LoadData(ObjectKey(model), AudioThumbnailFetcher(model))

        /**
         * Empty paths are left to other loaders.
         */
        override fun handles(model: AudioThumbnailNew): Boolean = model.path.isNotEmpty()
    }

    private class AudioThumbnailFetcher(private val model: AudioThumbnailNew) :
        DataFetcher<AudioThumbnailResultByteArray> {

        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in AudioThumbnailResultByteArray>) {
            // Always calls onDataReady, even when the bytes are null; onLoadFailed is never
            // called.
            callback.onDataReady(AudioThumbnailResultByteArray(AudioThumbnailDecoder.readEmbeddedPicture(model.path)))
        }

        override fun cleanup() = Unit

        /**
         * The read finishes inside loadData, so there is nothing to cancel.
         */
        override fun cancel() = Unit

        override fun getDataClass(): Class<AudioThumbnailResultByteArray> = AudioThumbnailResultByteArray::class.java

        override fun getDataSource(): DataSource = DataSource.LOCAL
    }
}
