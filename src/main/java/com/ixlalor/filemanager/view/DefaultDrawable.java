/*
 * Draws a file type icon over the full bounds and, when a text is given, writes it in bold white
 * and centred on top. The text size follows the bounds height each time the bounds change, and
 * alpha and color filters go to the icon.
 */
package com.ixlalor.filemanager.view;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * A file type icon with, for documents, the type's name ("WORD", "PDF") written across its lower
 * part. Large icons (the category tiles) get a larger text.
 */
public class DefaultDrawable extends Drawable {

    private final Drawable icon;

    private final boolean large;

    private final String text;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DefaultDrawable(Resources resources, int iconRes, boolean large, String text) {
        // An icon resource of 0 gives no icon, so only the text is drawn and the intrinsic size is
        // -1.
        this.icon = iconRes == 0 ? null : resources.getDrawable(iconRes, null);
        this.large = large;
        this.text = text;
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (icon != null) {
            icon.setBounds(bounds);
        }
        // The text is a quarter of the height for large icons and a fifth otherwise: 100 px bounds
        // give 25 or 20 px.
        textPaint.setTextSize(bounds.height() / (large ? 4f : 5f));
    }

    @Override
    public void draw(Canvas canvas) {
        if (icon != null) {
            icon.draw(canvas);
        }
        if (text != null && !text.isEmpty()) {
            Rect bounds = getBounds();
            // Centre alignment makes x the middle of the text; the baseline sits at 80% of the
            // height, at y 80 for bounds from 0 to 100.
            canvas.drawText(text, bounds.exactCenterX(), bounds.top + bounds.height() * 0.8f, textPaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return icon == null ? -1 : icon.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return icon == null ? -1 : icon.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        if (icon != null) {
            icon.setAlpha(alpha);
        }
        // The text follows the alpha too, so a faded icon fades its label.
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // The filter tints only the icon; the text stays white.
        if (icon != null) {
            icon.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
