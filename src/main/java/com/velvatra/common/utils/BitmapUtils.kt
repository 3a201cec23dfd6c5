/*
 * Converts drawables to bitmaps, rescales drawables through a bitmap copy, and writes a bitmap or
 * a raw stream to a file path. scaleDrawable first renders the drawable at its intrinsic size with
 * drawableToBitmap, then resizes that bitmap; loadScaledDrawable adds a resource lookup in front
 * of it. Both save methods create the parent folders first, and they log write failures rather
 * than throw them.
 */
package com.velvatra.common.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.utils.LogUtils as FmLog
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

object BitmapUtils {
    @JvmStatic
    fun drawableToBitmap(drawable: Drawable): Bitmap {
        // The bitmap takes the drawable's intrinsic size. A drawable with no intrinsic size
        // reports -1, and Bitmap.createBitmap throws on sizes that are not positive.
        val width = drawable.intrinsicWidth
        val height = drawable.intrinsicHeight
        // Opaque drawables get RGB_565, which has no alpha channel. Every other opacity gets
        // ARGB_8888, so transparency survives.
        val bitmap: Bitmap = Bitmap.createBitmap(
            width,
            height,
            if (drawable.opacity != PixelFormat.OPAQUE) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565
        )
        val canvas: Canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
        return bitmap
    }

    @JvmStatic
    fun loadScaledDrawable(context: Context, drawableResId: Int, width: Int, height: Int): Drawable? {
        val drawable: Drawable? = ContextCompat.getDrawable(context, drawableResId)
        if (drawable == null) { return null }
        return scaleDrawable(context, drawable, width, height)
    }

    @JvmStatic
    fun scaleDrawable(context: Context, drawable: Drawable, width: Int, height: Int): Drawable {
        val originBmp = drawableToBitmap(drawable)
        val bitmap: Bitmap = Bitmap.createScaledBitmap(originBmp, width, height, false)
        return BitmapDrawable(context.resources, bitmap)
    }

    @JvmStatic
    fun saveBitmap(bitmap: Bitmap, path: String) {
        // Timing starts before the parent folders are made, so the logged cost includes that step.
        // An exception from creating the folders is outside runCatching and reaches the caller.
        var start = System.currentTimeMillis()
        val file = File(path)
        JavaFileHelper.createFileWithParents(file)
        kotlin.runCatching {
            FileOutputStream(path).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                fos.flush()
                val cost = System.currentTimeMillis() - start
                FmLog.d("BitmapUtils", "save $path cost $cost ms")
            }
        }.onFailure {
            FmLog.e("BitmapUtils","save error", it)
        }
    }

    @JvmStatic
    fun saveStream(input: InputStream, path: String) {
        var start = System.currentTimeMillis()
        val file = File(path)
        JavaFileHelper.createFileWithParents(file)
        kotlin.runCatching {
            FileOutputStream(path).use { ops ->
                val byteArray = ByteArray(8192)
                while (true) {
                    // Copies in 8192-byte chunks until read returns -1. use closes only the output
                    // stream, so the caller still owns input and must close it.
                    val numReads = input.read(byteArray)
                    if (numReads == -1) { break }
                    ops.write(byteArray, 0, numReads)
                }
                ops.flush()
                val cost = System.currentTimeMillis() - start
                FmLog.d("BitmapUtils", "save $path cost $cost ms")
            }
        }.onFailure {
            FmLog.e("BitmapUtils","save error", it)
        }
    }
}
