package com.velvatra.thumbnail.audio

import android.graphics.Bitmap

/**
 * An audio file's cover; the bitmap is null when the file holds no picture.
 */
class AudioThumbnailResult(@JvmField var mBitmap: Bitmap?)
