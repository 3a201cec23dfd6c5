/*
 * Draws a radar-style scan with three concentric circles, a filled sector growing from 12 o'clock
 * to the current angle, and a sweep line rotated to that angle. startScan posts scanRunnable,
 * which re-posts itself every 16 ms. Each tick raises the sweep speed up to a cap, advances angle,
 * rebuilds rotationMatrix around the center and requests a redraw. resetRotation removes the
 * pending runnable and redraws at the current angle. onSizeChanged supplies the center that both
 * the matrix and onDraw use.
 */
package com.ixlalor.filemanager.filedash.client;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.util.ThemeColorRes;

public class RadarScanView extends View {
    private int smallRadius;
    private int mediumRadius;
    private int bigRadius;

    private float angle;
    /**
     * Degrees added to angle on each tick. It starts at 0 so the sweep eases in from rest.
     */
    private float sweepSpeed = 0.0f;

    private int centerX;
    private int centerY;

    private int strokeWidth;
    private int lineWidth;

    private int circleColor = getResources().getColor(ThemeColorRes.resolveThemeAttrRes(getContext(), R.attr.scan_circle), null);
    private int sectorColor = getResources().getColor(ThemeColorRes.resolveThemeAttrRes(getContext(), R.attr.scan_sector), null);
    private int lineColor = getResources().getColor(ThemeColorRes.resolveThemeAttrRes(getContext(), R.attr.scan_line), null);
    private Paint circlePaint;
    private Paint ringPaint;
    private Paint sectorPaint;
    private Paint linePaint;
    private Matrix rotationMatrix;

    private Handler handler = new Handler();
    private Runnable scanRunnable = new Runnable() {

        @Override
        public void run() {
            // The speed rises by 0.04 per tick until it is no longer below 0.8, which takes about
            // 20 ticks, roughly 320 ms at 16 ms per tick.
            if (sweepSpeed < 0.8f) {
                sweepSpeed += 0.04f;
            }

            angle = angle + sweepSpeed;
            rotationMatrix.reset();
            // The rotation pivots on the view center, so the line that onDraw draws pointing
            // straight up ends up angle degrees clockwise from 12 o'clock.
            rotationMatrix.postRotate(angle, centerX, centerY);

            // This reset runs after the matrix is built. On that frame the line is drawn at the
            // full turn, but the sector, which reads angle in onDraw, is already empty.
            if (angle >= 360) {
                //to avoid angle growing long run.
                angle = 0;
            }
            postInvalidate();
            // Gives roughly 60 ticks a second. The chain stops only when resetRotation removes the
            // pending callback.
            handler.postDelayed(this, 16);
        }
    };

    public RadarScanView(Context context) {
        this(context, null);
    }

    public RadarScanView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadarScanView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public RadarScanView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initResources(context);

    }

    private void initResources(Context context) {
        smallRadius = context.getResources().getDimensionPixelSize(R.dimen.small_circle);
        mediumRadius = context.getResources().getDimensionPixelSize(R.dimen.medium_circle);
        bigRadius = context.getResources().getDimensionPixelSize(R.dimen.big_circle);
        strokeWidth = context.getResources().getDimensionPixelSize(R.dimen.track_stroke_width);
        lineWidth = context.getResources().getDimensionPixelSize(R.dimen.track_line_width);

        circleColor = getResources().getColor(ThemeColorRes.resolveThemeAttrRes(getContext(), R.attr.scan_circle), null);
        sectorColor = getResources().getColor(ThemeColorRes.resolveThemeAttrRes(getContext(), R.attr.scan_sector), null);
        lineColor = getResources().getColor(ThemeColorRes.resolveThemeAttrRes(getContext(), R.attr.scan_line), null);

        initPaints();
        rotationMatrix = new Matrix();
    }

    private void initPaints() {
        circlePaint = new Paint();
        circlePaint.setColor(circleColor);
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(strokeWidth);

        ringPaint = new Paint();
        ringPaint.setColor(circleColor);
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);

        sectorPaint = new Paint();
        sectorPaint.setColor(sectorColor);
        sectorPaint.setAntiAlias(true);
        sectorPaint.setStyle(Paint.Style.FILL);

        linePaint = new Paint();
        linePaint.setColor(lineColor);
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeWidth(lineWidth);
    }

    public void resetRotation() {
        // Removing the pending callback stops the loop. angle and sweepSpeed are kept, so a later
        // startScan resumes from this angle at the speed already reached.
        handler.removeCallbacks(scanRunnable);
        rotationMatrix.reset();
        rotationMatrix.postRotate(angle, centerX, centerY);
        postInvalidate();
    }

    public void startScan() {
        // The first tick comes after 200 ms. Each posting starts its own self-repeating chain, so
        // call this only on a fresh view or after resetRotation.
        handler.postDelayed(scanRunnable, 200);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The sector is a pie slice of the big circle, starting at 12 o'clock and sweeping angle
        // degrees clockwise. It is drawn first so the circles and the line sit on top of it.
        canvas.drawArc(new RectF(centerX - bigRadius, centerY - bigRadius, centerX + bigRadius, centerY + bigRadius), -90, angle, true, sectorPaint);
        canvas.drawCircle(centerX, centerY, smallRadius, circlePaint);
        canvas.drawCircle(centerX, centerY, mediumRadius, circlePaint);
        canvas.drawCircle(centerX, centerY, bigRadius, ringPaint);
        // The matrix is concatenated after the circles are drawn, so only the sweep line is
        // rotated.
        canvas.concat(rotationMatrix);

        float x0 = centerX;
        float y0 = centerY;
        float x1 = centerX;
        // The line runs from the center to 2 px inside the big circle.
        float y1 = centerY - bigRadius + 2;
        canvas.drawLine(x0, y0, x1, y1, linePaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // onDraw and the scan's rotation pivot both read these values, and they are set only here.
        centerX = w / 2;
        centerY = h / 2;
    }
}
