/*
 * Draws a pie-style progress indicator: a wedge in the progress colour sweeping clockwise from
 * twelve o'clock, with the rest of the circle in the background colour. Both constructors run
 * init, which reads layout attributes and then builds the paints. onSizeChanged computes the
 * square bounds that onDraw needs, so nothing is drawn before sizing. setPercent range-checks the
 * value and redraws only on change.
 */
package com.ixlalor.filemanager.view.design;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

import com.ixlalor.filemanager.R;

public class PieChartView extends View {

    /**
     * Static, so all instances share one cubic Bezier easing curve with control points (0.4, 0)
     * and (0.2, 1).
     */
    private static final Interpolator interpolator = new PathInterpolator(0.4f, 0f, 0.2f, 1f);
    /**
     * Static, so it holds the value most recently set on any instance.
     */
    private static float lastPercent = 0;
    private Paint backgroundPaint;
    private OnPercentAnimationEndListener listener;

    public interface OnPercentAnimationEndListener {
    }
    private RectF bounds;
    private int backgroundColor = Color.GRAY;
    private Paint progressPaint;
    private int progressColor = Color.MAGENTA;

    private float percent;

    private int animationDuration = 600;

    public PieChartView(Context context) {
        super(context);
        init(null, 0);
    }

    public PieChartView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    private void initPaints() {
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(backgroundColor);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.FILL);
        progressPaint.setColor(progressColor);
    }

    private void validatePercent(float percent) {
        // Float.compare orders NaN above every value, so NaN is rejected too.
        if (Float.compare(percent, 100) > 0 || Float.compare(percent, 0) < 0) {
            throw new IllegalArgumentException("Percent is " + percent + " which is not in [0, 100].");
        }
    }

    /**
     * @param canvas canvas
     * @param bounds The bounds of the pie(progress bar).
     */
    private void drawPie(Canvas canvas, RectF bounds) {
        if (bounds == null) {
            return;
        }
        // A percent of 25 gives 90 degrees. The progress wedge starts at -90 because arcs start at
        // three o'clock. The background wedge starts where progress ends and sweeps the remainder,
        // from 0 through 270 degrees.
        float degree = (percent / 100) * 360;
        canvas.drawArc(bounds, degree - 90, 360 - degree, true, backgroundPaint);
        canvas.drawArc(bounds, -90, degree, true, progressPaint);
    }

    private void init(AttributeSet attrs, int defStyle) {
        setLayerToSW(this);
        final TypedArray array = getContext().obtainStyledAttributes(
                attrs, R.styleable.PieChartView, defStyle, 0);
        // indices into the PieChartView styleable
        progressColor = array.getColor(3, progressColor);
        backgroundColor = array.getColor(5, backgroundColor);
        animationDuration = array.getInt(0, animationDuration);

        // Going through setPercent range-checks the attribute; a value of 0 matches the field's
        // default and skips invalidate.
        setPercent(array.getFloat(1, 0f));
        array.recycle();
        // Paints are built after the attributes are read so they pick up the configured colours.
        initPaints();

        // for editing mode in IDE
        if (isInEditMode()) {
            setPercent(66.66f);
        }
    }

    private void setLayerToHW(View v) {
        if (!v.isInEditMode()) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
    }

    private void setLayerToSW(View v) {
        if (!v.isInEditMode()) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public float getPercent() {
        return percent;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawPie(canvas, bounds);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        // The centre lies inside the padding: with width 200 and paddings 10 and 30, xPos is 90.
        // The radius is the smaller half-extent, so the circle fits the shorter side.
        int xPos = (width + getPaddingLeft() - getPaddingRight()) / 2;
        int yPos = (height + getPaddingTop() - getPaddingBottom()) / 2;
        int radius = Math.min(xPos - getPaddingLeft(), yPos - getPaddingTop());

        bounds = new RectF(xPos - radius, yPos - radius, xPos + radius, yPos + radius);
    }

    public void setOnPercentAnimationEndListener(OnPercentAnimationEndListener listener) {
        this.listener = listener;
    }

    public void setPercent(float percent) {
        validatePercent(percent);
        if (Float.compare(percent, this.percent) != 0) {
            this.percent = percent;
            lastPercent = percent;
            invalidate();
        }
    }
}
