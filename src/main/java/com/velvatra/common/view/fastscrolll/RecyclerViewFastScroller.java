package com.velvatra.common.view.fastscrolll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Hosts a list (its RecyclerView child) and draws a thumb along the end edge that shows where the
 * list is; dragging the thumb scrolls the list. The track stops trackMarginBottom above the bottom,
 * so a bar laid over the list does not hide it.
 */
public class RecyclerViewFastScroller extends FrameLayout {
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF thumbRect = new RectF();
    private final float thumbWidth;
    private final float thumbHeight;
    private int trackMarginBottom;
    private boolean dragging;
    private RecyclerView recyclerView;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
            invalidate();
        }
    };

    public RecyclerViewFastScroller(Context context) {
        this(context, null);
    }

    public RecyclerViewFastScroller(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerViewFastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        thumbWidth = dp(4);
        thumbHeight = dp(48);
        thumbPaint.setColor(0x66000000);
        setWillNotDraw(false);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public int getTrackMarginBottom() {
        return trackMarginBottom;
    }

    public void setTrackMarginBottom(int margin) {
        trackMarginBottom = margin;
        invalidate();
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof RecyclerView && recyclerView == null) {
            recyclerView = (RecyclerView) child;
            recyclerView.addOnScrollListener(scrollListener);
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        if (child == recyclerView) {
            recyclerView.removeOnScrollListener(scrollListener);
            recyclerView = null;
        }
    }

    private float trackTop() {
        return getPaddingTop();
    }

    private float trackBottom() {
        return getHeight() - getPaddingBottom() - trackMarginBottom;
    }

    /** The part of the list scrolled so far, 0 to 1; -1 when the list does not scroll. */
    private float scrollFraction() {
        if (recyclerView == null) {
            return -1f;
        }
        int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
        if (range <= 0) {
            return -1f;
        }
        return Math.min(1f, Math.max(0f, recyclerView.computeVerticalScrollOffset() / (float) range));
    }

    private boolean updateThumbRect() {
        float fraction = scrollFraction();
        float travel = trackBottom() - trackTop() - thumbHeight;
        if (fraction < 0f || travel <= 0f) {
            return false;
        }
        float top = trackTop() + fraction * travel;
        float right = getWidth() - getPaddingRight();
        thumbRect.set(right - thumbWidth, top, right, top + thumbHeight);
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (updateThumbRect()) {
            canvas.drawRoundRect(thumbRect, thumbWidth / 2, thumbWidth / 2, thumbPaint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && updateThumbRect()) {
            // The touch area is wider than the thumb drawn, so it can be caught with a finger.
            float slop = dp(16);
            if (ev.getX() >= thumbRect.left - slop && ev.getY() >= thumbRect.top && ev.getY() <= thumbRect.bottom) {
                dragging = true;
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                scrollToY(ev.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    private void scrollToY(float y) {
        if (recyclerView == null) {
            return;
        }
        float travel = trackBottom() - trackTop() - thumbHeight;
        if (travel <= 0f) {
            return;
        }
        float fraction = Math.min(1f, Math.max(0f, (y - trackTop() - thumbHeight / 2) / travel));
        int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
        int target = Math.round(fraction * range);
        recyclerView.scrollBy(0, target - recyclerView.computeVerticalScrollOffset());
        invalidate();
    }
}
