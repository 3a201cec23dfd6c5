/*
 * Glide bitmap transformation that fits a picture into the target size, then draws it clipped to a
 * rounded rectangle with a border stroke around it. transform builds the output bitmap and a
 * shader over the fitted source. drawBorder paints the fill and the border with two scaled copies
 * of one path. Radius, stroke width and colour make up its identity: equals, hashCode and the disk
 * cache key all use these three values, so changing one gives a separate cache entry.
 */
package app.thumbnail2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.core.graphics.withScale
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.nio.ByteBuffer
import java.security.MessageDigest
import preview.PreviewColorResIds
import preview.PreviewDimenResIds
import transform.ShapeUtils

class RoundedBorderTransform(
    val radius: Float,
    val borderPaint: Paint,
) : BitmapTransformation() {
    /**
     * The class name is written first into the disk cache key, so other transformations with the
     * same numbers produce different keys.
     */
    private val id = RoundedBorderTransform::class.java.name

    private val idBytes = id.toByteArray()

    // Secondary constructor using resource identifiers
    constructor(context: Context
        , @DimenRes radiusRes: Int = PreviewDimenResIds.preview_image_round_radius
        , @DimenRes strokeWidthRes: Int = PreviewDimenResIds.preview_image_stroke_width
        , @ColorRes colorRes: Int =  PreviewColorResIds.preview_image_border_color
    ) : this(
        radius = context.resources.getDimension(radiusRes),
        borderPaint = Paint().apply {
            // Only outlines the path; the image itself is drawn by the shader paint in transform.
            style = Paint.Style.STROKE
            // getDimension returns pixels, so radius and stroke width are already scaled for the
            // screen density.
            strokeWidth = context.resources.getDimension(strokeWidthRes)
            color = context.getColor(colorRes)
            isAntiAlias = true
        }
    )

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        // The output takes the fitted size, not outWidth by outHeight, so a wide source gives a
        // shorter result.
        val source = TransformationUtils.fitCenter(pool, toTransform, outWidth, outHeight)
        // Taken from Glide's pool to reuse memory; ARGB_8888 keeps an alpha channel so the corners
        // outside the path can stay transparent.
        val result = pool.get(source.width, source.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val paint =
            Paint().apply {
                // CLAMP repeats edge pixels if the path reaches past the source; the shader also
                // follows the canvas scaling in drawBorder.
                shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                isAntiAlias = true
            }

        drawBorder(canvas, source.width.toFloat(), source.height.toFloat(), paint)
        return result
    }

    fun drawBorder(
        canvas: Canvas,
        width: Float,
        height: Float,
        paint: Paint
    ) {
        val strokeWidth = borderPaint.strokeWidth
        val centerX = width / 2
        val centerY = height / 2
        // The path covers the whole bitmap from 0,0, so scaling about the centre insets it equally
        // on both sides.
        val path = createRoundedPath(0f, 0f, width, height)

        // Draw background (inner area)
        canvas.withScale(
            (width - 2 * strokeWidth) / width,
            (height - 2 * strokeWidth) / height,
            centerX, centerY
        ) {
            // The canvas scale also shrinks the shader, so the picture is scaled down inside the
            // inset rather than cropped. For example, width 100 and stroke 4 give a scale of 0.92:
            // a 92 px fill with 4 px free on each side.
            canvas.drawPath(path, paint)
        }

        // Draw border
        canvas.withScale(
            (width - strokeWidth / 2) / width,
            (height - strokeWidth / 2) / height,
            centerX, centerY
        ) {
            // With the same numbers the border path is scaled by 0.98, so its edge lies 1 px in
            // from each side and the stroke is drawn centred on that edge.
            canvas.drawPath(path, borderPaint)
        }
    }

    /**
     * Create rounded rectangle path, config 4 corner radius
     */
    fun createRoundedPath(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float
    ): Path = ShapeUtils.buildRoundedPath(left, top, right, bottom, radius, true, true, true, true)

    /**
     * Compares the same three values written in updateDiskCacheKey; anti-aliasing and stroke style
     * are not compared.
     */
    override fun equals(other: Any?): Boolean =
        other is RoundedBorderTransform &&
                radius == other.radius &&
                borderPaint.strokeWidth == other.borderPaint.strokeWidth &&
                borderPaint.color == other.borderPaint.color

    override fun hashCode(): Int =
        ((radius.hashCode() * 31 +
                borderPaint.strokeWidth.hashCode()) * 31 +
                borderPaint.color.hashCode())

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(idBytes)
        // Twelve bytes: the float radius, the float stroke width and the int colour, four bytes
        // each.
        messageDigest.update(
            ByteBuffer.allocate(12)
                .putFloat(radius)
                .putFloat(borderPaint.strokeWidth)
                .putInt(borderPaint.color)
                .array()
        )
    }
}
