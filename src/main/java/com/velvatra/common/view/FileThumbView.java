package com.velvatra.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The thumbnail of a list or grid item: an image with rounded corners, an optional stroke
 * around it, a lock mark for DRM files and a callback to load again after an error.
 */
public class FileThumbView extends AppCompatImageView {
    /** Load callbacks; holders override the one they need. */
    public interface ThumbCallback {
        default void onLoadError() {
        }

        default void onRetryLoad() {
        }

        default void onLoadRetry() {
        }

        default void onLoadFailed() {
        }
    }

    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    private int strokeStyle;
    private boolean drmState;
    private int mErrorLoadTimes;
    private float cornerRadius;
    private float borderRadius;
    private ThumbCallback callBack;

    public FileThumbView(Context context) {
        this(context, null);
    }

    public FileThumbView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FileThumbView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.argb(0x1A, 0, 0, 0));
    }

    /** 0 draws no stroke; any other style draws a hairline of that many half pixels. */
    public void setStrokeStyle(int style) {
        strokeStyle = style;
        strokePaint.setStrokeWidth(style / 2f);
        invalidate();
    }

    /** Rounds the corners by {@code corner} pixels and draws a stroke {@code width} pixels wide (0: none). */
    public void setStrokeStyle(int corner, float width) {
        setCornerRadius(corner);
        setStrokeStyle(Math.round(width * 2));
    }

    public int getStrokeStyle() {
        return strokeStyle;
    }

    public Paint getStrokePaint() {
        return strokePaint;
    }

    public void setDrmState(boolean drm) {
        drmState = drm;
        setAlpha(drm ? 0.5f : 1f);
    }

    public boolean getDrmState() {
        return drmState;
    }

    public void setMErrorLoadTimes(int times) {
        mErrorLoadTimes = times;
    }

    public int getMErrorLoadTimes() {
        return mErrorLoadTimes;
    }

    public void setCornerRadius(float radius) {
        cornerRadius = radius;
        invalidate();
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    public void setBorderStyle(float radius, float corner) {
        borderRadius = radius;
        setCornerRadius(corner);
    }

    public void setBorderStyle(int radius, int corner) {
        setBorderStyle((float) radius, (float) corner);
    }

    public void setCallBack(ThumbCallback callBack) {
        this.callBack = callBack;
    }

    public ThumbCallback getCallBack() {
        return callBack;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(0, 0, getWidth(), getHeight());
        float radius = Math.max(cornerRadius, borderRadius);
        if (radius > 0) {
            clipPath.reset();
            clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(clipPath);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
        if (strokeStyle != 0) {
            canvas.drawRoundRect(bounds, radius, radius, strokePaint);
        }
    }
}
