/*
 * Replaces the RecyclerView edge glow with a spring effect: when a vertical drag hits the top or
 * bottom of the list, the whole view is shifted by an amount that follows the pull, then springs
 * back to rest. onInterceptTouchEvent and onTouchEvent track the active pointer and a velocity
 * tracker, apply the touch slop, and pass each drag delta to scrollByInternal. At an edge, that
 * method hands the delta to pullGlows, which pulls a SpringEdgeEffect made by
 * SpringEdgeEffectFactory. The effect's onPull adds to pullDistance and sets dampedScrollShift,
 * which becomes translationY, or translationX when horizontal is set. onRelease and resetPull
 * start a SpringAnimation toward zero through DAMPED_SHIFT_PROPERTY, and both touch handlers still
 * return the superclass result so normal scrolling goes on.
 */
package com.ixlalor.filemanager.view;

import android.content.Context;
import android.graphics.Canvas;
import androidx.dynamicanimation.animation.FloatPropertyCompat;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.EdgeEffect;

public class SpringRecyclerView extends RecyclerView {
    static final String TAG = SpringRecyclerView.class.getSimpleName();
    boolean overScrollEnabled = true;
    /**
     * pullGlows only pulls an edge when the touch's y, as a fraction of the view height, lies
     * strictly between edgeMinRatio and edgeMaxRatio. For example, on a 1000 px view a touch at y
     * 50 gives 0.05 and pulls nothing.
     */
    float edgeMinRatio = 0.1f;
    float edgeMaxRatio = 0.9f;

    /**
     * Lets SpringAnimation read and write dampedScrollShift. Writes go through
     * setDampedScrollShift, so each animation frame also moves the view.
     */
    private static final FloatPropertyCompat<SpringRecyclerView> DAMPED_SHIFT_PROPERTY =
            new FloatPropertyCompat<SpringRecyclerView>("value") {
                @Override
                public float getValue(SpringRecyclerView object) {
                    return object.dampedScrollShift;
                }

                @Override
                public void setValue(SpringRecyclerView object, float value) {
                    object.setDampedScrollShift(value);
                }
            };
    private float touchX;
    private float touchY;
    private VelocityTracker velocityTracker;
    private EdgeEffect topGlow;
    private EdgeEffect bottomGlow;
    private boolean glowing = false;
    private SpringEdgeEffectFactory edgeEffectFactory;
    private SpringEdgeEffect activeEdge;
    private int lastTouchY;
    private int touchSlop;
    private int scrollState;
    private int activePointerId;
    private int maxFlingVelocity;
    /**
     * Current pull translation in pixels; 0 is the resting position and the spring's target.
     */
    private float dampedScrollShift = 0;
    /**
     * Sum of scaled pull fractions since the last release; multiplied by the view height or width,
     * it gives the shift in pixels.
     */
    private float pullDistance = 0;
    /**
     * Number of onPull calls since the last release; resetPull leaves the pull in place while this
     * is exactly 1.
     */
    private int pullCount = 0;
    private SpringAnimation springAnimation;
    private boolean horizontal = false;
    /**
     * Both arrays start at zero. scrollByInternal zeroes scrollOffset at an edge, and the move
     * handlers subtract scrollOffset[1] from lastTouchY.
     */
    private int[] scrollOffset;
    private int[] scrollConsumed;
    /**
     * Set on ACTION_UP only when the vertical velocity is non-zero. Since xVelocity is already
     * negated, the stored value has the tracker's own sign for x.
     */
    private float overscrollVelocity = 0;

    public SpringRecyclerView(@NonNull Context context) {
        super(context);
        // Created but never registered.
        new SpringRecyclerViewListener();
        init();
    }

    public SpringRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Created but never registered.
        new SpringRecyclerViewListener();
        init();
    }

    public SpringRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Created but never registered.
        new SpringRecyclerViewListener();
        init();
    }

    /**
     * The spring starts from the current shift, so the animation picks up where the finger left
     * the view. The SpringForce's final position is 0, so it settles at rest; velocity is in
     * pixels per second.
     */
    private void startSpring(float velocity) {
        springAnimation.setStartVelocity(velocity);
        springAnimation.setStartValue(dampedScrollShift);
        springAnimation.start();
    }

    /**
     * direction true means a drag toward the top (dy < 0), and the result is true when the list
     * can't scroll further that way. With no adapter or zero items it returns false, so an empty
     * list is never pulled.
     */
    private boolean isAtEdge(boolean direction, int velocity) {
        Adapter adapter = getAdapter();
        if (null != adapter && adapter.getItemCount() > 0) {
            if (direction) {
                Log.d(TAG, "canScrollVertically(-1) " + this.canScrollVertically(-1));
                return !this.canScrollVertically(-1);
            } else {
                return !this.canScrollVertically(1);
            }
        }
        return false;
    }

    private void cancelTouch() {
        resetTouch();
        setScrollState(SCROLL_STATE_IDLE);
    }

    /**
     * The factory must be installed before any edge is created, because ensureTopGlow and
     * ensureBottomGlow call it directly. A damping ratio of 0.5 is below 1, so the view overshoots
     * rest a little before settling.
     */
    private void init() {
        ViewConfiguration vc = ViewConfiguration.get(getContext());
        touchSlop = vc.getScaledTouchSlop();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        this.scrollOffset = new int[2];
        this.scrollConsumed = new int[2];
        edgeEffectFactory = new SpringEdgeEffectFactory();
        setEdgeEffectFactory(edgeEffectFactory);
        springAnimation = new SpringAnimation(this, DAMPED_SHIFT_PROPERTY, 0);
        springAnimation.setSpring(
                new SpringForce(0)
                        .setStiffness(590.0f)
                        .setDampingRatio(0.5f));
    }

    private void finishTouch() {
        if (null != velocityTracker) {
            velocityTracker.clear();
        }
        stopNestedScroll();
        releaseGlows();
    }

    /**
     * When the active pointer lifts, tracking moves to index 1 if index 0 lifted, and to index 0
     * otherwise. lastTouchY is reset to that pointer's y so the next move does not jump.
     */
    private void onPointerUp(MotionEvent ev) {
        final int actionIndex = ev.getActionIndex();
        if (ev.getPointerId(actionIndex) == activePointerId) {
            // Pick a new pointer to pick up the slack.
            final int newIndex = actionIndex == 0 ? 1 : 0;
            activePointerId = ev.getPointerId(newIndex);
            lastTouchY = (int) (ev.getY(newIndex) + 0.5f);
        }
    }

    /**
     * Touches outside the view's height are ignored. A negative overscrollY pulls the top edge and
     * a positive one the bottom. Example: height 1000, y 500 (rate 0.5), overscrollY -20 gives
     * topGlow.onPull(0.02, x / width). overscrollX alone never pulls an edge; it only causes a
     * repaint.
     */
    private void pullGlows(float x, float overscrollX, float y, float overscrollY) {
        Log.d(TAG, "pullGlows " + y);
        if (y > getHeight() || y < 0f) {
            return;
        }
        boolean invalidate = false;
        float rate = y / getHeight();
        if (overscrollY < 0 && rate < edgeMaxRatio && rate > edgeMinRatio) {
            ensureTopGlow();
            // The delta is passed as a fraction of the height, and onPull multiplies it back by
            // the height to get pixels.
            topGlow.onPull(-overscrollY / getHeight(), x / getWidth());
            invalidate = true;
            glowing = true;
        } else if (overscrollY > 0 && (rate > edgeMinRatio && rate < edgeMaxRatio)) {
            ensureBottomGlow();
            // The bottom edge gets the mirrored horizontal position, 1 - x / width.
            bottomGlow.onPull(overscrollY / getHeight(), 1f - x / getWidth());
            invalidate = true;
            glowing = true;
        }
        if (invalidate || overscrollX != 0 || overscrollY != 0) {
            postInvalidateOnAnimation();
        }
    }

    /**
     * onRelease on each existing edge zeroes the pull and starts the spring back to 0. A repaint
     * is posted only if an edge reports that it is finished.
     */
    private void releaseGlows() {
        boolean needsInvalidate = false;
        if (null != topGlow) {
            topGlow.onRelease();
            glowing = false;
            needsInvalidate |= topGlow.isFinished();
        }
        if (null != bottomGlow) {
            bottomGlow.onRelease();
            glowing = false;
            needsInvalidate |= bottomGlow.isFinished();
        }
        if (needsInvalidate) {
            postInvalidateOnAnimation();
        }
    }

    private void resetTouch() {
        if (null != velocityTracker) {
            velocityTracker.clear();
        }
        releaseGlows();
    }

    private void setActiveEdge(SpringEdgeEffect edgeEffect) {
        SpringEdgeEffect old = activeEdge;
        activeEdge = edgeEffect;
    }

    /**
     * Called when a drag moves away from an edge. A single recorded pull is kept; any other count
     * clears the pull and springs the view back from its current shift.
     */
    public void resetPull() {
        if (pullCount == 1) {
            return;
        }
        pullDistance = 0;
        pullCount = 0;
        startSpring(0f);
    }

    /**
     * Each edge is released only when dy moves away from it: the top edge when dy > 0, the bottom
     * edge when dy < 0.
     */
    void considerReleasingGlowsOnScroll(int dx, int dy) {
        boolean needsInvalidate = false;
        if (null != topGlow && !topGlow.isFinished() && dy > 0) {
            topGlow.onRelease();
            needsInvalidate |= topGlow.isFinished();
        }
        if (null != bottomGlow && !bottomGlow.isFinished() && dy < 0) {
            bottomGlow.onRelease();
            needsInvalidate |= bottomGlow.isFinished();
        }
        if (needsInvalidate) {
            postInvalidateOnAnimation();
        }
    }

    /**
     * The old and new scroll values passed are equal, so listeners see a scroll callback without a
     * position change.
     */
    void dispatchOnScrolled(int hresult, int vresult) {
        // Pass the current scrollX/scrollY values; no actual change in these properties occurred.
        final int scrollX = getScrollX();
        final int scrollY = getScrollY();
        onScrollChanged(scrollX, scrollY, scrollX, scrollY);

        onScrolled(hresult, vresult);
    }

    /**
     * Created once, when first needed. It is sized to the padded content area when clipToPadding
     * is on, and to the full measured size otherwise.
     */
    void ensureBottomGlow() {
        if (bottomGlow != null) {
            return;
        }
        bottomGlow = edgeEffectFactory.createEdgeEffect(this, EdgeEffectFactory.DIRECTION_BOTTOM);
        if (getClipToPadding()) {
            bottomGlow.setSize(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(),
                    getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
        } else {
            bottomGlow.setSize(getMeasuredWidth(), getMeasuredHeight());
        }
    }

    void ensureTopGlow() {
        if (topGlow != null) {
            return;
        }
        topGlow = edgeEffectFactory.createEdgeEffect(this, EdgeEffectFactory.DIRECTION_TOP);
        if (getClipToPadding()) {
            topGlow.setSize(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(),
                    getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
        } else {
            topGlow.setSize(getMeasuredWidth(), getMeasuredHeight());
        }
    }

    /**
     * Runs the same slop-and-drag steps as onTouchEvent, so a pull can start even on events that
     * the superclass would otherwise pass to children. The MotionEvent copy vtev is recycled on
     * every exit path.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }

        velocityTracker.addMovement(ev);

        final int action = ev.getActionMasked();
        final MotionEvent vtev = MotionEvent.obtain(ev);

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                activePointerId = ev.getPointerId(0);
                if (ev.findPointerIndex(activePointerId) < 0) {
                    vtev.recycle();
                    return false;
                }
                lastTouchY = (int) (ev.getY() + 0.5f);
                // A touch during a fling goes straight to dragging and stops the parent from
                // intercepting.
                if (scrollState == SCROLL_STATE_SETTLING) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                scrollConsumed[1] = scrollConsumed[0] = 0;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                final int index = ev.findPointerIndex(activePointerId);
                if (index < 0) {
                    vtev.recycle();
                    Log.e(TAG, "Error processing scroll; pointer index for id "
                            + activePointerId + " not found. Did any MotionEvents get skipped?");
                    return false;
                }

                final int y = (int) (ev.getY(index) + 0.5f);
                // dy is positive when the finger moves up. Example: lastTouchY 400, y 380 gives dy
                // 20; with touchSlop 8, the move that starts dragging uses dy 12, so the slop
                // distance itself is never applied as a pull.
                int dy = lastTouchY - y;
                if (scrollState != SCROLL_STATE_DRAGGING) {
                    boolean startScroll = false;
                    if (Math.abs(dy) > touchSlop) {
                        if (dy > 0) {
                            dy -= touchSlop;
                        } else {
                            dy += touchSlop;
                        }
                        startScroll = true;
                    }
                    if (startScroll) {
                        setScrollState(SCROLL_STATE_DRAGGING);
                    }
                }

                if (scrollState == SCROLL_STATE_DRAGGING) {
                    lastTouchY = y - scrollOffset[1];
                    if (scrollByInternal(0, dy, vtev)) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
            }
            break;
        }
        vtev.recycle();
        // Whether the view actually intercepts is decided by RecyclerView.
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }

        boolean eventAddedToVelocityTracker = false;
        final MotionEvent vtev = MotionEvent.obtain(ev);
        final int action = ev.getActionMasked();
        final int actionIndex = ev.getActionIndex();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                activePointerId = ev.getPointerId(0);
                lastTouchY = (int) (ev.getY() + 0.5f);
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
            }
            break;
            // The newest pointer becomes the active one, and its y becomes the reference for dy.
            case MotionEvent.ACTION_POINTER_DOWN: {
                activePointerId = ev.getPointerId(actionIndex);
                lastTouchY = (int) (ev.getY(actionIndex) + 0.5f);
            }
            break;

            case MotionEvent.ACTION_MOVE: {
                final int index = ev.findPointerIndex(activePointerId);
                if (index < 0) {
                    vtev.recycle();
                    Log.e(TAG, "Error processing scroll; pointer index for id "
                            + activePointerId + " not found. Did any MotionEvents get skipped?");
                    return false;
                }

                ev.getX(index);
                final int y = (int) (ev.getY(index) + 0.5f);
                int dy = lastTouchY - y;
                if (scrollState != SCROLL_STATE_DRAGGING) {
                    boolean startScroll = false;
                    if (Math.abs(dy) > touchSlop) {
                        if (dy > 0) {
                            dy -= touchSlop;
                        } else {
                            dy += touchSlop;
                        }
                        startScroll = true;
                    }
                    if (startScroll) {
                        setScrollState(SCROLL_STATE_DRAGGING);
                    }
                }

                if (scrollState == SCROLL_STATE_DRAGGING) {
                    lastTouchY = y - scrollOffset[1];
                    if (scrollByInternal(0, dy, vtev)) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
            }
            break;

            case MotionEvent.ACTION_POINTER_UP: {
                onPointerUp(ev);
            }
            break;

            // The up event is added before the velocity is computed (pixels per second, capped at
            // maxFlingVelocity). The flag stops it from being added a second time after the
            // switch.
            case MotionEvent.ACTION_UP: {
                velocityTracker.addMovement(vtev);
                eventAddedToVelocityTracker = true;
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                final float yVelocity = -velocityTracker.getYVelocity(activePointerId);
                final float xVelocity = -velocityTracker.getXVelocity(activePointerId);
                if (yVelocity == 0) {
                    setScrollState(SCROLL_STATE_IDLE);
                } else {
                    overscrollVelocity = -xVelocity;
                    touchX = ev.getX();
                    touchY = ev.getY();
                }
                // The state always ends idle here, and finishTouch then releases both edges, which
                // starts the spring back.
                setScrollState(SCROLL_STATE_IDLE);
                finishTouch();
            }
            break;

            // cancelTouch clears the tracker, releases the edges and sets the state to idle.
            case MotionEvent.ACTION_CANCEL: {
                cancelTouch();
            }
            break;
        }

        if (!eventAddedToVelocityTracker) {
            velocityTracker.addMovement(vtev);
        }
        vtev.recycle();

        return super.onTouchEvent(ev);
    }

    /**
     * At an edge, the delta turns into a pull. Away from an edge, any pull is reset. Both paths
     * return false, so the move handlers leave parent interception as it is.
     */
    boolean scrollByInternal(int dx, int dy, MotionEvent ev) {
        if (isAtEdge(dy < 0, dy)) {
            scrollOffset[1] = 0;
            scrollOffset[0] = 0;

            if (overScrollEnabled && getOverScrollMode() != OVER_SCROLL_NEVER) {
                // Mouse-sourced events skip the pull, but edges can still be released.
                if (ev != null && !ev.isFromSource(InputDevice.SOURCE_MOUSE)) {
                    pullGlows(ev.getX(), dx, ev.getY(), dy);
                }
                considerReleasingGlowsOnScroll(dx, dy);
            }

            // awakenScrollBars returns true when it has already scheduled a redraw; otherwise the
            // view invalidates itself.
            if (!awakenScrollBars()) {
                invalidate();
            }
            return false;
        } else {
            resetPull();
        }
        return false;
    }

    /**
     * Acts only when the value changes. horizontal is false by default, so the shift is applied as
     * a vertical translation.
     */
    protected void setDampedScrollShift(float value) {
        if (value != dampedScrollShift) {
            dampedScrollShift = value;
            if (horizontal) {
                setTranslationX(value);
            } else {
                setTranslationY(value);
            }
            invalidate();
        }
    }

    /**
     * Changes only this class's own scrollState field, which the touch handlers read for the slop
     * check.
     */
    void setScrollState(int state) {
        if (state == scrollState) {
            return;
        }
        scrollState = state;
    }

    /**
     * draw returns false and paints nothing, so the only visible effect is the view's translation.
     * The sign of scale sets the direction: +0.3 for top and left, -0.3 for bottom and right.
     */
    private class SpringEdgeEffect extends EdgeEffect {
        private final float scale;

        public SpringEdgeEffect(Context context, float scale) {
            super(context);
            this.scale = scale;
        }

        @Override
        public boolean draw(Canvas canvas) {
            return false;
        }

        /**
         * The absorbed velocity, times scale, becomes the spring's start velocity.
         */
        @Override
        public void onAbsorb(int velocity) {
            startSpring(velocity * scale);
        }

        @Override
        public void onPull(float deltaDistance, float displacement) {
            Log.d(TAG, "onPull " + deltaDistance);
            // Cancelling keeps a running spring from fighting the finger while the pull grows.
            if (springAnimation.isRunning()) {
                springAnimation.cancel();
            }
            pullCount++;
            setActiveEdge(this);
            // The factor is scale / 3, i.e. ±0.1. Example: deltaDistance 0.02 on the top edge of a
            // 1000 px view adds 0.002, a shift of 2 px downward. The bottom edge's negative scale
            // turns the same positive delta into an upward shift.
            pullDistance += deltaDistance * (scale / 3f);
            if (horizontal) {
                setDampedScrollShift(pullDistance * getWidth());
            } else {
                setDampedScrollShift(pullDistance * getHeight());
            }
        }

        @Override
        public void onRelease() {
            Log.d(TAG, "onRelease");
            pullDistance = 0f;
            pullCount = 0;
            startSpring(0f);
        }
    }

    /**
     * Left and top share a positive scale, right and bottom a negative one; any other direction
     * falls back to RecyclerView's default effect.
     */
    private class SpringEdgeEffectFactory extends EdgeEffectFactory {

        @NonNull
        @Override
        protected EdgeEffect createEdgeEffect(RecyclerView view, int direction) {
            switch (direction) {
                case DIRECTION_LEFT:
                case DIRECTION_TOP:
                    return new SpringEdgeEffect(getContext(), 0.3f);
                case DIRECTION_RIGHT:
                case DIRECTION_BOTTOM:
                    return new SpringEdgeEffect(getContext(), -0.3f);
                default:
                    return super.createEdgeEffect(view, direction);
            }
        }
    }

    private class SpringRecyclerViewListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        }

        /**
         * With overscrollY 0, pullGlows pulls neither edge and only repaints when the x amount is
         * non-zero. The visible effect comes from onAbsorb: a stored velocity of 2000 gives 500,
         * which the top edge's 0.3 scale turns into a spring start velocity of 150.
         */
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            boolean canScrollLeft = canScrollHorizontally(-1);
            boolean canScrollRight = canScrollHorizontally(1);
            if (!canScrollLeft) {
                // While a drag is pulling an edge, the callback leaves it alone.
                if (glowing) {
                    return;
                }
                pullGlows(touchX, overscrollVelocity / 4f, touchY, 0f);
                if (null != topGlow) {
                    topGlow.onAbsorb((int) (overscrollVelocity / 4f));
                }
            } else if (!canScrollRight) {
                if (glowing) {
                    return;
                }
                pullGlows(touchX, -overscrollVelocity / 4f, touchY, 0f);
                if (null != bottomGlow) {
                    bottomGlow.onAbsorb((int) (-overscrollVelocity / 4f));
                }
            }
        }
    }
}
