/*
 * Draws an image span centred vertically on the font's ascent-to-descent box instead of resting on
 * the baseline. getSize reports the width with margins and a line extent of the drawable's height
 * around the font centre, and draw translates the canvas to that same centre.
 */
package app.guide

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

class VerticalCenterImageSpan : ImageSpan {
    companion object

    private var marginStart = 0
    private var marginEnd = 0
    private var drawable: Drawable;

    constructor(inputDrawable: Drawable) : super(inputDrawable) {
        drawable = inputDrawable
    }

    constructor(inputDrawable: Drawable, marginStart: Int, marginEnd: Int) : this(inputDrawable) {
        this.marginStart = marginStart
        this.marginEnd = marginEnd
    }

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        val d = drawable
        val drawableWidth = d.intrinsicWidth
        val drawableHeight = d.intrinsicHeight
        d.setBounds(0, 0, drawableWidth, drawableHeight)
        canvas.save()
        val fontMetricsInt = paint.fontMetricsInt
        // With baseline y=100, ascent -30 and descent 10, the font centre is 100+10-20=90, so a
        // 24px drawable starts at 90-12=78 and spans 78 to 102.
        val tranY = (y + fontMetricsInt.descent -
                ((fontMetricsInt.descent - fontMetricsInt.ascent) / 2) -
                (drawableHeight / 2))
        // Only marginStart shifts the image; marginEnd just adds trailing width in getSize.
        canvas.translate(x + marginStart, tranY.toFloat())
        d.draw(canvas)
        canvas.restore()
    }

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        val d: Drawable = drawable
        val rect = d.intrinsicWidth
        val drawableHeight = d.intrinsicHeight

        if (fm != null) {
            val fmPaint: Paint.FontMetricsInt = paint.fontMetricsInt
            val fontHeight = fmPaint.descent - fmPaint.ascent
            val centerY = fmPaint.ascent + fontHeight / 2

            // In the same example centerY is -10, giving ascent -22 and descent 2, so the reported
            // extent equals the drawable height even when the font is taller.
            fm.ascent = centerY - drawableHeight / 2
            fm.top = fm.ascent
            fm.descent = centerY + drawableHeight / 2
            fm.bottom = fm.descent
        }
        return marginStart + rect + marginEnd
    }
}
