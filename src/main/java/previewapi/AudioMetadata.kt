package previewapi

import android.graphics.Bitmap

/** What the audio preview shows of a file's tags (AudioPreviewViewModel reads them). */
data class AudioMetadata(
    val name: String?,
    val artist: String?,
    val cover: Bitmap?,
)
