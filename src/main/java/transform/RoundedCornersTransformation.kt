/*
 * Glide bitmap transformation that center-crops an image to the requested size and then redraws it
 * through a rounded-rect path onto a new ARGB_8888 bitmap. Pixels outside the path stay
 * transparent, and a stroke border can be added on top. The mirrored flag swaps the left and right
 * corner choices. equals and the disk cache key cover all eight constructor values, so Glide
 * treats differently configured instances as separate results.
 */
package transform

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import roundrect.RoundRectUtil
import java.security.MessageDigest

class RoundedCornersTransformation(
    radius: Float,
    private var mirrored: Boolean,
    private var topLeft: Boolean,
    private var topRight: Boolean,
    private var bottomRight: Boolean,
    private var bottomLeft: Boolean,
    private var borderWidth: Float = 0f,
    private var borderColor: Int = 0
) : BitmapTransformation() {

    /**
     * The same radius is used for every rounded corner, in the pixels of the cropped bitmap.
     */
    private val radius: Float = radius

    /**
     * The class name leads the disk cache key, so another transformation that writes the same
     * parameter text still gets a different key.
     */
    private val cacheId = RoundedCornersTransformation::class.java.name

    private val cacheIdBytes = cacheId.toByteArray(Charsets.UTF_8)


    override fun transform(
        pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int
    ): Bitmap {
        // Cropping comes first, so the radius is measured against the final outWidth by outHeight
        // image rather than the source.
        val transformBitmap = TransformationUtils.centerCrop(
            pool, toTransform, outWidth, outHeight
        )
        // roundBitmap returns null only for a null input.
        return roundBitmap(pool, transformBitmap)!!
    }

    private fun drawBorder(canvas: Canvas, bitmap: Bitmap, borderWidth: Float, paint: Paint) {
        val saved = canvas.save()
        // The path is inset by half the stroke so the stroke stays inside the bitmap, and it
        // rounds all four corners whatever the corner flags are. With borderWidth 4 on a 100 by 80
        // bitmap, the path runs from (2,2) to (98,78), and the stroke covers 0 to 4 and 96 to 100
        // horizontally.
        val path: Path = RoundRectUtil.getPath(
            borderWidth,
            borderWidth,
            bitmap.width - borderWidth,
            bitmap.height - borderWidth,
            radius,
            true, true, true, true
        )
        canvas.drawPath(path, paint)
        canvas.restoreToCount(saved)
    }

    private fun drawCorners(canvas: Canvas, bitmap: Bitmap, paint: Paint) {
        val saved: Int = canvas.save()
        // When mirrored is set, the left and right flags are swapped; with only topLeft true and
        // mirrored true, the top-right corner is the one that gets rounded.
        val path: Path = RoundRectUtil.getPath(
            0f,
            0f,
            bitmap.width.toFloat(),
            bitmap.height.toFloat(),
            radius,
            /* Horizontal Flip */
            if (mirrored) topRight else topLeft,
            if (mirrored) topLeft else topRight,
            if (mirrored) bottomLeft else bottomRight,
            if (mirrored) bottomRight else bottomLeft
        )
        canvas.drawPath(path, paint)
        canvas.restoreToCount(saved)
    }

    private fun roundBitmap(pool: BitmapPool, bitmap: Bitmap?): Bitmap? {
        bitmap ?: return null
        // A bitmap from pool.get is used when it returns one; otherwise a new one is allocated.
        // ARGB_8888 keeps alpha, so the area outside the path has no paint drawn on it.
        val canvasBitmap: Bitmap = pool.get(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            ?: Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(canvasBitmap)
        val bitmapPaint = Paint()
        // The canvas has the bitmap's size, so the shader maps pixels one to one, and CLAMP only
        // matters at the edges.
        bitmapPaint.shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        bitmapPaint.isAntiAlias = true

        drawCorners(canvas, bitmap, bitmapPaint)
        // The default width of 0 skips the border entirely.
        if (borderWidth > 0f) {
            val borderPaint = Paint()
            borderPaint.apply {
                isAntiAlias = true
                color = borderColor
                strokeWidth = borderWidth
                style = Paint.Style.STROKE
            }
            // The half stroke width is passed as the inset, not the full width.
            drawBorder(canvas, bitmap, borderPaint.strokeWidth / 2, borderPaint)
        }
        return canvasBitmap
    }

    override fun equals(other: Any?): Boolean {
        if (other is RoundedCornersTransformation) {
            return radius == other.radius && mirrored == other.mirrored && topLeft == other.topLeft && topRight == other.topRight && bottomRight == other.bottomRight && bottomLeft == other.bottomLeft && borderWidth == other.borderWidth && borderColor == other.borderColor
        }
        return false
    }

    override fun hashCode(): Int {
        var result = radius.hashCode()
        result = 31 * result + mirrored.hashCode()
        result = 31 * result + topLeft.hashCode()
        result = 31 * result + topRight.hashCode()
        result = 31 * result + bottomRight.hashCode()
        result = 31 * result + bottomLeft.hashCode()
        return result
    }

    /**
     * Writes the class name, then the pipe-joined text of all eight values; radius 8, no mirror,
     * all corners and no border gives 8.0|false|true|true|true|true|0.0|0.
     */
    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(cacheIdBytes)
        messageDigest.update(
            "$radius|$mirrored|$topLeft|$topRight|$bottomRight|$bottomLeft|$borderWidth|$borderColor"
                .toByteArray(Charsets.UTF_8)
        )
    }
}
