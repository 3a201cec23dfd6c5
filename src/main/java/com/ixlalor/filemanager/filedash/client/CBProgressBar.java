/*
 * Draws a circular progress ring: a full circle in the background color with an arc in the
 * progress color over it. The arc starts at 12 o'clock and sweeps clockwise in proportion to
 * progress out of 100. onDraw recomputes the center and radius from the current size every frame.
 * setProgress stores the value and requests a redraw.
 */
package com.ixlalor.filemanager.filedash.client;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ixlalor.filemanager.R;

/**
 * Custom style Progressbar
 */
public class CBProgressBar extends View {

    private int centerX;
    private int centerY;

    private int strokeWidth = 6;
    private int backgroundColor;
    private int progressColor;
    /**
     * This is only a starting value, because onDraw overwrites it from the view width before every
     * draw.
     */
    private int radius = 24;
    private float progress = 0;
    private Paint paint;

    public CBProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint();
        backgroundColor = getResources().getColor(R.color.progress_background, null);
        progressColor = getResources().getColor(R.color.progress_flag, null);
    }

    public CBProgressBar(Context context) {
        this(context, null);
    }

    public CBProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void drawProgress(Canvas canvas, Paint paint) {
        paint.setAntiAlias(true);
        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawCircle(centerX, centerY, radius, paint);

        RectF rectF = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        paint.setColor(progressColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        // For example, a progress of 25 sweeps 90 degrees, ending at 3 o'clock.
        canvas.drawArc(rectF, -90, 360 * progress / 100, false, paint);  //-90 for start point
    }

    @Override
    protected void onDraw(Canvas canvas) {
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        // Insetting by half the stroke keeps the stroke inside the view. For example, a 60 px wide
        // view with a stroke of 6 gives a center of 30 and a radius of 27.
        radius = centerX - strokeWidth / 2;
        drawProgress(canvas, paint);
    }

    public void setProgress(float progress) {
        // Values above 100 are clamped to 100, and Float.compare also ranks NaN above 100, so NaN
        // is stored as 100. Values below 0 are stored as given.
        if (Float.compare(progress, 100f) > 0) {
            this.progress = 100f;
            postInvalidate();
        } else {
            this.progress = progress;
            postInvalidate();
        }
    }

}
