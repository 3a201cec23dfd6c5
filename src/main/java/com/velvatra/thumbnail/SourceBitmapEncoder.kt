package com.velvatra.thumbnail

import android.graphics.Bitmap
import com.bumptech.glide.load.Encoder
import com.bumptech.glide.load.Options
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Writes a loaded source bitmap to the disk cache, as PNG when it has transparency and JPEG
 * otherwise.
 */
class SourceBitmapEncoder : Encoder<Bitmap> {

    override fun encode(data: Bitmap, file: File, options: Options): Boolean {
        val format = if (data.hasAlpha()) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        return try {
            FileOutputStream(file).use { data.compress(format, QUALITY, it) }
        } catch (e: IOException) {
            false
        }
    }

    private companion object {
        const val QUALITY = 90
    }
}
