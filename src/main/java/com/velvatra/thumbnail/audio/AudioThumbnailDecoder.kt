/*
 * FileOpener for Glide's FileLoader. open rejects anything that is not a regular file and
 * otherwise returns the file's embedded picture. readEmbeddedPicture is shared with the audio
 * fetcher.
 */
package com.velvatra.thumbnail.audio

import android.media.MediaMetadataRetriever
import com.bumptech.glide.load.model.FileLoader
import java.io.File
import java.io.FileNotFoundException

/**
 * Opens an audio file as the bytes of its embedded picture (an empty array when it holds none).
 */
class AudioThumbnailDecoder : FileLoader.FileOpener<ByteArray> {

    override fun open(file: File): ByteArray {
        // A missing path or a directory fails the load.
        if (!file.isFile) {
            throw FileNotFoundException(file.path)
        }
        // Returns an empty array rather than null when the file has no picture or cannot be read.
        return readEmbeddedPicture(file.path) ?: ByteArray(0)
    }

    override fun close(data: ByteArray) = Unit

    override fun getDataClass(): Class<ByteArray> = ByteArray::class.java

    companion object {
        @JvmStatic
        fun readEmbeddedPicture(path: String): ByteArray? {
            val retriever = MediaMetadataRetriever()
            return try {
                retriever.setDataSource(path)
                retriever.embeddedPicture
            } catch (e: RuntimeException) {
                null
            } finally {
                // release runs on every path, and any failure it throws is ignored.
                runCatching { retriever.release() }
            }
        }
    }
}
