/*
 * Draws three white dots side by side that shrink and regrow in a staggered loop. startAnimation
 * replaces any current animators with three infinite ValueAnimators. Each one takes one entry of
 * scales from 1 down to 0.3 and back over 750 ms and requests a redraw on every update. draw
 * scales each dot by its entry, and stopAnimation detaches the listeners and ends the animators.
 */
package com.ixlalor.filemanager.filedash.client;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;

public class BallPulseIndicator extends ImageView {
    private Paint paint = new Paint();

    /**
     * Holds one scale factor per dot, written by the animator listeners and read by draw. A value
     * of 1 is full size.
     */
    private float[] scales = new float[]{1, 1, 1};

    private ArrayList<ValueAnimator> animators;

    public BallPulseIndicator(Context context) {
        this(context, null);
    }

    public BallPulseIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BallPulseIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public BallPulseIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint(context);
    }

    private void initPaint(Context context) {
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
    }

    private ArrayList<ValueAnimator> createAnimators() {
        ArrayList<ValueAnimator> animators = new ArrayList<>();
        // The delays stagger the dots by 120 ms each, so the shrink travels from the left dot to
        // the right one.
        int[] delays = new int[]{120, 240, 360};
        for (int i = 0; i < 3; i++) {
            final int index = i;

            ValueAnimator scaleAnim = ValueAnimator.ofFloat(1, 0.3f, 1);
            scaleAnim.setDuration(750);
            // -1 is ValueAnimator.INFINITE, so each loop repeats until stopAnimation ends it.
            scaleAnim.setRepeatCount(-1);
            scaleAnim.setStartDelay(delays[i]);
            scaleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    scales[index] = (float) animation.getAnimatedValue();
                    postInvalidate();
                }
            });
            animators.add(scaleAnim);
        }
        return animators;
    }

    public void startAnimation() {
        // Stopping first keeps two sets of animators from writing the same scales entries.
        stopAnimation();
        animators = createAnimators();
        for (ValueAnimator animator : animators) {
            animator.start();
        }
    }

    public void stopAnimation() {
        if (animators != null) {
            for (ValueAnimator animator : animators) {
                if (animator != null && animator.isStarted()) {
                    // Removing the listeners before end() keeps the final value that end() applies
                    // from being written into scales, so the dots keep their last drawn size.
                    animator.removeAllUpdateListeners();
                    animator.end();
                }
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        float circleSpacing = 9;
        float radius = 7.5f;
        // Each step is 2 × 7.5 + 9 = 24 px. The centers therefore land at width/2 − 24, width/2
        // and width/2 + 24, which puts the middle dot at the view's center.
        float x = getWidth() / 2f - 24;
        float y = getHeight() / 2f;

        for (int i = 0; i < 3; i++) {
            canvas.save();
            float translateX = 2 * radius * i + x + circleSpacing * i;
            canvas.translate(translateX, y);
            // The scale is applied after translating to the dot's center, so each dot shrinks
            // about its own center.
            canvas.scale(scales[i], scales[i]);
            canvas.drawCircle(0, 0, radius, paint);
            canvas.restore();
        }
    }
}
