/*
 * Makes a card thumbnail PNG for an image or video path and writes it where ThumbnailPaths puts
 * it, skipping types it has no thumbnail for and targets that already hold a non-empty file. Type
 * 16 takes a frame from the video; other supported types are decoded down-sampled. Errors while
 * decoding or writing are logged, not thrown.
 */
package filemanager.card

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import com.velvatra.common.utils.LogUtils
import java.io.File
import java.io.FileOutputStream

/**
 * Writes a card thumbnail of an image or video file to [ThumbnailPaths.getThumbnailPath], once.
 */
object CardWidgetThumbnailGenerator {
    private const val TAG = "CardWidgetThumbnailGenerator"
    private const val MAX_SIZE = 256

    @JvmStatic
    fun generate(type: Int, path: String?, time: Long, size: Long) {
        if (path.isNullOrEmpty() || !ThumbnailPaths.supportsThumbnail(type)) return
        val target = File(ThumbnailPaths.getThumbnailPath(path, time, size))
        // An existing non-empty file is kept, so each path, time and size is rendered only once.
        if (target.exists() && target.length() > 0) return
        runCatching {
            val bitmap = if (type == 16) videoFrame(path) else decodeImage(path)
            // If nothing could be decoded, generate returns here and writes no file.
            bitmap ?: return
            target.parentFile?.mkdirs()
            FileOutputStream(target).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.onFailure { LogUtils.errorWithTag(TAG, "generate $path: ${it.message}") }
    }

    private fun decodeImage(path: String): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        var sample = 1
        // The sample doubles while halving again keeps both sides at or above MAX_SIZE. For
        // example, with 1000x800, sample 2 gives 500x400 and 4 would give 250 wide, so the sample
        // stays 2. If the bounds can't be read, the loop doesn't run and the sample stays 1.
        while (bounds.outWidth / (sample * 2) >= MAX_SIZE && bounds.outHeight / (sample * 2) >= MAX_SIZE) sample *= 2
        return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    private fun videoFrame(path: String): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            retriever.frameAtTime
        } finally {
            retriever.release()
        }
    }
}
