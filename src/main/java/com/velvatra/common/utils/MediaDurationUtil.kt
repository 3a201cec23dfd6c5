/*
 * Reads a media item's duration with MediaMetadataRetriever and memoizes it by file path in a map
 * that nothing in this object clears. Only items whose fileType is 16 are examined; all other
 * items, and items without a path, yield 0.
 */
package com.velvatra.common.utils

import android.media.MediaMetadataRetriever
import app.filelist.FileItem2

object MediaDurationUtil {

    private val durationCache = mutableMapOf<String, Long>()

    @JvmStatic
    fun getMediaDuration(file: FileItem2): Long {
        var duration = 0L
        val filePath = file.path ?: return duration
        if (file.fileType == 16) {
            val cacheValue = durationCache[filePath]
            FileManagerLog.debugWithTag(
                "GetMediaDurationUtil",
                "getDuration -> cacheValue = $cacheValue"
            )
            if (cacheValue == null) {
                val retriever = createRetriever()
                try {
                    FileManagerLog.debugWithTag(
                        "GetMediaDurationUtil",
                        "getRetriever = $retriever"
                    )
                    retriever.setDataSource(filePath)
                    FileManagerLog.debugWithTag(
                        "GetMediaDurationUtil",
                        "getDuration -> setDataSource"
                    )
                    // METADATA_KEY_DURATION is a millisecond string; a missing or non-numeric
                    // value becomes 0, and that 0 is cached as well.
                    duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
                        ?: 0L
                    FileManagerLog.debugWithTag(
                        "GetMediaDurationUtil",
                        "getRetriever -> duration = $duration"
                    )
                    durationCache[filePath] = duration
                } catch (e: Exception) {
                    // On failure nothing is cached, so this call returns 0 and the next call for
                    // the same path tries the retriever again.
                    FileManagerLog.errorWithTag(
                        "GetMediaDurationUtil",
                        "getDuration -> retriever error: $e"
                    )
                } finally {
                    // Each call creates its own retriever and releases it here, whether or not
                    // reading succeeded.
                    retriever.release()
                }
            } else {
                duration = cacheValue
            }
        }
        return duration
    }

    @JvmStatic
    fun createRetriever() = MediaMetadataRetriever()
}
