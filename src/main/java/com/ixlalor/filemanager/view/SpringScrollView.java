/*
 * Extends ScrollView with spring-style edge feedback: when a vertical drag reaches the top or
 * bottom of the content, it pulls edge effects built by a SpringRelativeLayout.EdgeEffectFactory,
 * and when the drag is away from an edge it notifies a SpringRelativeLayout parent instead.
 * onInterceptTouchEvent and onTouchEvent both track the active pointer, apply nested pre-scroll
 * and touch slop, and pass each drag delta to scrollByDelta before handing the event to
 * ScrollView. onTouchEvent saves the release velocity on ACTION_UP, and onScrollChanged spends it
 * once a fling lands at an edge, using the bottom scroll position kept by overScrollBy.
 * setEdgeEffectFactory must run before any edge effect can be created.
 */
package com.ixlalor.filemanager.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Px;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EdgeEffect;
import android.widget.ScrollView;

public class SpringScrollView extends ScrollView {

    /**
     * Listener told when the ability to scroll vertically in getDirection() switches on or off.
     */
    public interface ScrollingChangeListener {
        int getDirection();
        void onScrollStart(int direction);
        void onScrollEnd(int direction);
    }

    /**
     * Gesture states; setScrollState only stores them, and DRAGGING decides whether MOVE deltas
     * are applied.
     */
    private static final int SCROLL_STATE_IDLE = 0;
    private static final int SCROLL_STATE_DRAGGING = 1;
    private static final int SCROLL_STATE_SETTLING = 2;

    /**
     * When true, edge effects are still pulled after a nested scroll parent accepted the dispatch.
     */
    boolean overScrollNested = false;
    private EdgeEffect topEdgeEffect;
    private EdgeEffect bottomEdgeEffect;

    /**
     * Pulls happen only when the touch y lies strictly between these fractions of the view height;
     * with a height of 1000 that is between 100 and 900 pixels.
     */
    float minEdgeRatio = 0.1f;
    float maxEdgeRatio = 0.9f;

    private VelocityTracker velocityTracker;
    /**
     * Vertical scroll range from the last overScrollBy call; onScrollChanged treats reaching it as
     * hitting the bottom.
     */
    private int lastOverScrollY;
    private int maxFlingVelocity;
    /**
     * Velocity in pixels per second, sign flipped so a finger moving up is positive, saved on
     * ACTION_UP with the touch point in releaseX and releaseY; zero means none is pending.
     */
    private float releaseVelocity;
    private float releaseX;
    private float releaseY;
    /**
     * Last rounded y of the active pointer; each MOVE delta is lastY minus the new y, so positive
     * values scroll toward the bottom.
     */
    private int lastY;
    private int scrollState;

    private int touchSlop;
    private int downY;
    private int activePointerId;

    /**
     * Two-element x/y arrays: offsetInWindow gets how far a nested parent moved this view in one
     * dispatch, scrollOffset sums those shifts over a gesture, and the consumed arrays receive
     * nested pre-scroll and own consumption.
     */
    private int[] offsetInWindow;
    private int[] scrollOffset;
    int[] preScrollConsumed;
    int[] scrollConsumed;
    private int scrollDispatchDepth;
    private SpringRelativeLayout.EdgeEffectFactory edgeEffectFactory;

    private SpringRelativeLayout parentLayout = null;

    /**
     * Set when a drag pulls an edge effect and cleared by releaseEdgeEffects; while set,
     * onScrollChanged adds no fling absorb on top of the pull.
     */
    private boolean edgeEffectActive = false;

    private boolean pending = false;

    public SpringScrollView(Context context) {
        super(context);
        init();
    }

    public SpringScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SpringScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SpringScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Pulls the top effect for a negative delta and the bottom effect for a positive one, as a
     * fraction of the view size: with height 1000 and deltaY -50 the top effect gets 0.05. Touches
     * outside the view height are ignored.
     */
    private void pullEdgeEffect(float x, float deltaX, float y, float deltaY) {
        if (y > getHeight()) {
            return;
        } else if (y < 0) {
            return;
        }
        boolean active = false;
        float ratio = y / getHeight();
        if (deltaY < 0 && ratio < maxEdgeRatio && ratio > minEdgeRatio) {
            ensureTopEdgeEffect();
            if (topEdgeEffect != null) {
                final float displacement = x / getWidth();
                final float pullDistance = -deltaY / getHeight();
                active = true;
                topEdgeEffect.onPull(pullDistance, displacement);
                edgeEffectActive = true;
            }
        } else if (deltaY > 0 && ratio > minEdgeRatio && ratio < maxEdgeRatio) {
            ensureBottomEdgeEffect();
            if (bottomEdgeEffect != null) {
                // The bottom effect mirrors the horizontal position, so x 200 of width 1000 gives
                // 0.8.
                final float displacement = 1f - x / getWidth();
                final float pullDistance = deltaY / getHeight();
                active = true;
                bottomEdgeEffect.onPull(pullDistance, displacement);
                edgeEffectActive = true;
            }
        }
        // Redraws when an effect was pulled or any delta was given.
        if (active || deltaX != 0 || deltaY != 0) {
            postInvalidateOnAnimation();
        }
    }


    /**
     * When the lifted pointer is the active one, the other of the first two pointers takes over
     * and lastY and downY restart from its position, so the next delta does not jump.
     */
    private void onPointerUp(MotionEvent e) {
        final int actionIndex = e.getActionIndex();
        if (e.getPointerId(actionIndex) == activePointerId) {
            // Pick a new pointer to pick up the slack.
            final int newIndex = actionIndex == 0 ? 1 : 0;
            activePointerId = e.getPointerId(newIndex);
            lastY = (int) (e.getY(newIndex) + 0.5f);
            downY = lastY;
        }
    }

    /**
     * Top edge means scroll y is 0; bottom edge means the last child's bottom fits within height
     * plus scroll y, e.g. bottom 2000, height 800, scroll 1200 gives 0 and counts as the edge.
     * With no child both checks return false.
     */
    private boolean isAtEdge(boolean top) {
        boolean result = false;
        if (getChildCount() > 0) {
            if (top) {
                final View child = getChildAt(0);
                if (child != null) {
                    result = (getScrollY() == 0);
                }
            } else if (!top) {
                final View child = getChildAt(getChildCount() - 1);
                if (child != null) {
                    result = (child.getBottom() - (getHeight() + getScrollY())) <= 0;
                }
            }
        }
        return result;
    }

    /**
     * Reads slop and fling cap scaled for the display and allocates the two-element arrays that
     * the touch paths write into.
     */
    private void init() {
        final ViewConfiguration vc = ViewConfiguration.get(getContext());
        touchSlop = vc.getScaledTouchSlop();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        scrollConsumed = new int[2];
        offsetInWindow = new int[2];
        scrollOffset = new int[2];
        preScrollConsumed = new int[2];
    }

    /**
     * Clears tracked movement so the next gesture's velocity starts fresh, then releases both edge
     * effects.
     */
    private void resetTouch() {
        if (velocityTracker != null) {
            velocityTracker.clear();
        }
        releaseEdgeEffects();
    }

    /**
     * onRelease lets a pulled effect spring back; a redraw is posted only when an effect reports
     * finished right after release.
     */
    private void releaseEdgeEffects() {
        boolean needsInvalidate = false;
        if (topEdgeEffect != null) {
            topEdgeEffect.onRelease();
            edgeEffectActive = false;
            needsInvalidate |= topEdgeEffect.isFinished();
        }
        if (bottomEdgeEffect != null) {
            bottomEdgeEffect.onRelease();
            edgeEffectActive = false;
            needsInvalidate |= bottomEdgeEffect.isFinished();
        }
        if (needsInvalidate) {
            postInvalidateOnAnimation();
        }
    }

    private void cancelTouch() {
        resetTouch();
        setScrollState(SCROLL_STATE_IDLE);
    }

    /**
     * Dropping both effects makes ensureTopEdgeEffect and ensureBottomEdgeEffect build new ones
     * from the current factory on the next pull.
     */
    void resetEdgeEffects() {
        bottomEdgeEffect = null;
        topEdgeEffect = null;
    }

    /**
     * Runs onScrollChanged and onOverScrollChanged with scrollDispatchDepth raised by one for
     * their duration.
     */
    void dispatchOverScroll(int deltaX, int deltaY) {
        scrollDispatchDepth++;

        // Report the unchanged scroll position so listeners and edge effects are re-evaluated.
        onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());

        onOverScrollChanged(deltaX, deltaY);
        scrollDispatchDepth--;
    }

    /**
     * Called after an over-scroll has been consumed. Does nothing by default.
     *
     * @param l Consumed horizontal distance.
     * @param t Consumed vertical distance.
     */
    public void onOverScrollChanged(@Px int l, @Px int t) {
    }

    /**
     * Writes 0 into consumed[1] and leaves consumed[0] as it is, so the view itself takes none of
     * the vertical delta.
     */
    void consumeNestedScroll(int dx, int dy, @Nullable int consumed[]) {
        if (dy != 0) {
            boolean nested = overScrollNested;
        }
        if (consumed != null) {
            consumed[1] = 0;
        }
    }

    /**
     * Returns true only when consumeNestedScroll reported consumed distance; a true result makes
     * the callers stop the parent intercepting.
     */
    boolean scrollByDelta(int dx, int dy, MotionEvent ev) {
        // Not at the edge in the scroll direction: let the parent spring layout know.
        if (!isAtEdge(dy < 0)) {
            if (parentLayout == null) {
                // The SpringRelativeLayout parent is looked up once and cached; any other parent
                // type leaves it null, so the lookup repeats next time.
                ViewGroup parent = (ViewGroup) getParent();
                if (parent instanceof SpringRelativeLayout) {
                    parentLayout = (SpringRelativeLayout) parent;
                }
            }
            if (parentLayout != null && dy != 0) {
                parentLayout.onListTouchScroll();
            }
            // Returning false leaves the actual scrolling to ScrollView.
            return false;
        }

        int unUsedY = 0, unUsedX = 0, consumedY = 0, consumedX = 0;

        if (getChildCount() >= 0) {

            // With consumedY 0 from consumeNestedScroll, the whole dy is passed on as unused
            // distance.
            consumeNestedScroll(dx, dy, scrollConsumed);
            consumedX = scrollConsumed[0];
            consumedY = scrollConsumed[1];
            unUsedX = dx - consumedX;
            unUsedY = dy - consumedY;
        }
        invalidate();

        final boolean dispatchedNestedScroll = dispatchNestedScroll(
                consumedX, consumedY, unUsedX, unUsedY, offsetInWindow);

        // If a nested parent moved this view, lastY and the event are shifted by the same amount,
        // so the next delta measures finger motion rather than the view's own movement.
        if (dispatchedNestedScroll) {
            lastY -= offsetInWindow[1];
            if (ev != null) {
                ev.offsetLocation(offsetInWindow[0], offsetInWindow[1]);
            }

            scrollOffset[0] += offsetInWindow[0];
            scrollOffset[1] += offsetInWindow[1];
        }

        // Edge effects are pulled only when no nested parent took the scroll, or overScrollNested
        // asks for both, and over-scroll is not disabled; mouse and null events skip the pull but
        // still reach the release.
        if ((!dispatchedNestedScroll || overScrollNested)
                && getOverScrollMode() != View.OVER_SCROLL_NEVER) {
            if (ev != null && !ev.isFromSource(InputDevice.SOURCE_MOUSE)) {
                pullEdgeEffect(ev.getX(), unUsedX, ev.getY(), unUsedY);
            }
            // Releases the effect on the opposite edge when the drag turns around.
            releaseOverScroll(dx, dy);
        }

        if (consumedX != 0 || consumedY != 0) {
            dispatchOverScroll(consumedX, consumedY);
        }

        if (awakenScrollBars()) {

        } else {
            invalidate();
        }

        return consumedX != 0 || consumedY != 0;
    }

    /**
     * Without a factory it logs and returns, leaving the effect null so pullEdgeEffect skips the
     * pull. The effect is built once and sized to the padded area when clipToPadding is set, e.g.
     * 1080x1920 with 16 padding on every side gives 1048x1888.
     */
    void ensureTopEdgeEffect() {
        if (edgeEffectFactory == null) {
            Log.e("SpringScrollView", "setEdgeEffectFactory first, please!");
            return;
        }
        if (topEdgeEffect == null) {
            topEdgeEffect = edgeEffectFactory.createEdgeEffect(this, 1);
            if (getClipToPadding()) {
                final int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
                final int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
                topEdgeEffect.setSize(width, height);
            } else {
                topEdgeEffect.setSize(getMeasuredWidth(), getMeasuredHeight());
            }
        }
    }

    /**
     * Same as ensureTopEdgeEffect, for the bottom effect.
     */
    void ensureBottomEdgeEffect() {
        if (edgeEffectFactory == null) {
            Log.e("SpringScrollView", "setEdgeEffectFactory first, please!");
            return;
        }
        if (bottomEdgeEffect == null) {
            bottomEdgeEffect = edgeEffectFactory.createEdgeEffect(this, 3);
            if (getClipToPadding()) {
                final int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
                final int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
                bottomEdgeEffect.setSize(width, height);
            } else {
                bottomEdgeEffect.setSize(getMeasuredWidth(), getMeasuredHeight());
            }
        }
    }

    /**
     * A positive delta, toward the bottom, releases an unfinished top effect and a negative delta
     * releases the bottom one, which is the effect the opposite direction pulled.
     */
    void releaseOverScroll(int deltaX, int deltaY) {
        boolean needsInvalidate = false;
        if (topEdgeEffect != null && !topEdgeEffect.isFinished() && deltaY > 0) {
            topEdgeEffect.onRelease();
            needsInvalidate |= topEdgeEffect.isFinished();
        }
        if (bottomEdgeEffect != null && !bottomEdgeEffect.isFinished() && deltaY < 0) {
            bottomEdgeEffect.onRelease();
            needsInvalidate |= bottomEdgeEffect.isFinished();
        }
        if (needsInvalidate) {
            postInvalidateOnAnimation();
        }
    }

    /**
     * Tracks the gesture for nested scrolling and edge effects, then leaves the
     * intercept decision to ScrollView.
     *
     * @param e The motion event.
     * @return The result of ScrollView's own intercept handling.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(e);

        int mask = e.getActionMasked();
        int actionIndex = e.getActionIndex();

        // Copy used for velocity and scrolling so offsets applied to it leave e unchanged for
        // ScrollView; every return path recycles it.
        MotionEvent vtEvent = MotionEvent.obtain(e);

        switch(mask) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = e.getPointerId(0);
                releaseVelocity = 0f;
                downY = lastY = (int) (e.getY() + 0.5f);
                int childCount = getChildCount();
                int bottom = 0;
                if (childCount > 0) {
                    View view = getChildAt(childCount - 1);
                    bottom = view.getBottom();
                }
                // A down whose y exceeds the last child's bottom, is above 0, or exceeds the view
                // height returns false without calling ScrollView, so it is not intercepted; with
                // no child, bottom stays 0 and any down with y above 0 is rejected.
                if (downY > bottom) {
                    vtEvent.recycle();
                    return false;
                } else if (downY < 0) {
                    vtEvent.recycle();
                    return false;
                }

                if (downY > getHeight()) {
                    vtEvent.recycle();
                    return false;
                }

                // A touch during SETTLING takes over at once as a drag and stops the parent
                // intercepting.
                if (scrollState == SCROLL_STATE_SETTLING) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                scrollOffset[1] = scrollOffset[0] = 0;

                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_MOVE: {

                // Find the index of the active pointer and fetch its position
                final int pointerIndex = e.findPointerIndex(activePointerId);
                if (pointerIndex < 0) {
                    Log.e("SpringScrollView", "Error processing scroll; pointer index for id "
                            + activePointerId + " not found. Did any MotionEvents get skipped?");
                    vtEvent.recycle();
                    return false;
                }

                final float x = e.getX(pointerIndex);
                final int y = (int) (e.getY(pointerIndex) + 0.5f);
                int dy = lastY - y;


                // A nested parent may consume part of dy first; only the rest is used here.
                if (dispatchNestedPreScroll(0, dy, preScrollConsumed, offsetInWindow)) {

                    dy -= preScrollConsumed[1];
                    vtEvent.offsetLocation(offsetInWindow[0], offsetInWindow[1]);

                    // Updated the nested offsets
                    scrollOffset[0] += offsetInWindow[0];
                    scrollOffset[1] += offsetInWindow[1];

                }

                // Until dragging, a move must exceed touchSlop, and the slop is taken off the
                // first delta: slop 8 and dy 20 give 12, dy -20 gives -12.
                if (scrollState != SCROLL_STATE_DRAGGING) {

                    boolean startScroll = false;
                    if ( Math.abs(dy) > touchSlop) {
                        if (dy > 0) {
                            dy -= touchSlop;
                        } else {
                            dy += touchSlop;
                        }
                        startScroll = true;
                    }

                    // begin scrolling
                    if (startScroll) {
                        setScrollState(SCROLL_STATE_DRAGGING);
                    }
                }
                if (scrollState == SCROLL_STATE_DRAGGING) {

                    // Compensates for a window shift reported by the pre-scroll.
                    lastY = y - offsetInWindow[1];

                    if (scrollByDelta(0, dy, vtEvent)) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onPointerUp(e);
                break;
            // The new pointer becomes active and deltas restart from its position.
            case MotionEvent.ACTION_POINTER_DOWN: {
                activePointerId = e.getPointerId(actionIndex);
                downY = lastY = (int) (e.getY(actionIndex) + 0.5f);
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                // Resets the tracker, releases both edge effects and returns to IDLE.
                cancelTouch();
                break;
            case MotionEvent.ACTION_UP: {
                velocityTracker.addMovement(vtEvent);

                // Velocity is in pixels per second, capped at maxFlingVelocity, and negated so a
                // finger moving up is positive; unlike onTouchEvent, this path stores no release
                // velocity.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);

                final float vy = -velocityTracker.getYVelocity(activePointerId);

                if (vy == 0) {
                    setScrollState(SCROLL_STATE_IDLE);
                }
                setScrollState(SCROLL_STATE_IDLE);
                resetTouch();
                break;
            }
        }

        vtEvent.recycle();
        return super.onInterceptTouchEvent(e);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollingChangeListener == null) {
        } else {
            // Only the direction requested by the listener is checked.
            boolean scrollable = canScrollVertically(scrollingChangeListener.getDirection());
            // Listener calls fire only when scrollability changes; wasScrollable starts false, so
            // the first time the view can scroll in that direction onScrollStart is called.
            if (wasScrollable != scrollable) {
                wasScrollable = scrollable;

                if (wasScrollable) {
                    scrollingChangeListener.onScrollStart(scrollingChangeListener.getDirection());
                } else {
                    scrollingChangeListener.onScrollEnd(scrollingChangeListener.getDirection());
                }
            }
        }

        // A fling reaching the top (t drops to 0) or the bottom (t rises to lastOverScrollY) turns
        // the saved release velocity, divided by 20, into an edge pull and absorb: a velocity of
        // -4000 gives a delta of -200, which pulls the top effect if releaseY lies inside the
        // allowed band.
        if (t == 0 && t < oldt) {
            // skip while a pulled edge effect is still active or no release velocity is kept
            if (edgeEffectActive || releaseVelocity == 0) {
                return;
            }
            pullEdgeEffect(releaseX, 0f, releaseY, releaseVelocity / 20f);
            if (topEdgeEffect != null) {
                topEdgeEffect.onAbsorb((int) (releaseVelocity / 20f));
            }
            // Cleared so one release velocity is spent on at most one edge.
            releaseVelocity = 0f;
        } else if (t == lastOverScrollY && t > oldt) {
            // skip while a pulled edge effect is still active or no release velocity is kept
            if (edgeEffectActive || releaseVelocity == 0) {
                return;
            }
            pullEdgeEffect(releaseX, 0f, releaseY, releaseVelocity / 20f);
            if (bottomEdgeEffect != null) {
                bottomEdgeEffect.onAbsorb((int) (releaseVelocity / 20f));
            }
            releaseVelocity = 0f;
        }
    }

    /**
     * Listener and the last scrollability reported to it, compared in onScrollChanged.
     */
    private ScrollingChangeListener scrollingChangeListener;
    private boolean wasScrollable = false;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // On ACTION_UP the movement is added inside the case, so this flag stops it being added a
        // second time below.
        boolean earlyReturn = false;
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        MotionEvent vtEvent = MotionEvent.obtain(ev);

        final int action = ev.getActionMasked();
        final int actionIndex = ev.getActionIndex();

        if (action == MotionEvent.ACTION_DOWN) {
            // A new gesture clears the nested offsets left from the previous one before they are
            // applied.
            scrollOffset[1] = scrollOffset[0] = 0;
        }

        // The tracker copy is shifted by the gesture's accumulated nested offsets, so velocity is
        // measured in coordinates that do not move with the view.
        vtEvent.offsetLocation(scrollOffset[0], scrollOffset[1]);

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                activePointerId = ev.getPointerId(0);
                downY = lastY = (int) (ev.getY() + 0.5f);
                int childCount = getChildCount();
                int bottom = 0;
                if (childCount > 0) {
                    View view = getChildAt(childCount - 1);
                    bottom = view.getBottom();
                }
                // Same down rejection as in onInterceptTouchEvent; returning false here declines
                // the rest of the gesture.
                if (downY > bottom) {
                    vtEvent.recycle();
                    return false;
                } else if (downY < 0) {
                    vtEvent.recycle();
                    return false;
                }

                if (downY > getHeight()) {
                    vtEvent.recycle();
                    return false;
                }

                startNestedScroll(View.SCROLL_AXIS_VERTICAL);

                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                activePointerId = ev.getPointerId(actionIndex);
                downY = lastY = (int) (ev.getY(actionIndex) + 0.5f);
                break;
            }
            case MotionEvent.ACTION_MOVE: {

                // Find the index of the active pointer and fetch its position
                final int pointerIndex = ev.findPointerIndex(activePointerId);
                if (pointerIndex < 0) {
                    Log.e("SpringScrollView", "Error processing scroll; pointer index for id "
                            + activePointerId + " not found. Did any MotionEvents get skipped?");
                    vtEvent.recycle();
                    return false;
                }

                final float x = ev.getX(pointerIndex);
                final int y = (int) (ev.getY(pointerIndex) + 0.5f);
                int dy = lastY - y;


                if (dispatchNestedPreScroll(0, dy, preScrollConsumed, offsetInWindow)) {

                    dy -= preScrollConsumed[1];
                    vtEvent.offsetLocation(offsetInWindow[0], offsetInWindow[1]);

                    // Updated the nested offsets
                    scrollOffset[0] += offsetInWindow[0];
                    scrollOffset[1] += offsetInWindow[1];

                }

                if (scrollState != SCROLL_STATE_DRAGGING) {

                    boolean startScroll = false;
                    if ( Math.abs(dy) > touchSlop) {
                        if (dy > 0) {
                            dy -= touchSlop;
                        } else {
                            dy += touchSlop;
                        }
                        startScroll = true;
                    }

                    // begin scrolling
                    if (startScroll) {
                        setScrollState(SCROLL_STATE_DRAGGING);
                    }
                }
                if (scrollState == SCROLL_STATE_DRAGGING) {

                    lastY = y - offsetInWindow[1];

                    if (scrollByDelta(0, dy, vtEvent)) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                earlyReturn = true;
                velocityTracker.addMovement(vtEvent);

                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);

                final float vy = -velocityTracker.getYVelocity(activePointerId);

                if (vy == 0) {
                    setScrollState(SCROLL_STATE_IDLE);
                } else {
                    // Kept for onScrollChanged, which turns it into an absorb when the resulting
                    // fling lands at an edge.
                    releaseVelocity = vy;
                    releaseX = ev.getX();
                    releaseY = ev.getY();
                }
                setScrollState(SCROLL_STATE_IDLE);
                resetTouch();
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onPointerUp(ev);
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelTouch();
                break;
        }

        if (!earlyReturn) {
            velocityTracker.addMovement(vtEvent);
        }

        vtEvent.recycle();

        // ScrollView's handling of a pointer-up may throw IllegalArgumentException; it is printed
        // and the event reported as not handled.
        if (action == MotionEvent.ACTION_POINTER_UP ) {
            try {
                return super.onTouchEvent(ev);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return false;
            }
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Horizontal values and both over-scroll limits are passed as 0, so ScrollView keeps the
        // scroll within its range; scrollRangeY is stored as the bottom-most position.
        boolean result = super.overScrollBy(0, deltaY, 0, scrollY, 0, scrollRangeY, 0, 0, isTouchEvent);
        lastOverScrollY = scrollRangeY;
        return result;
    }

    /**
     * Set the factory that creates the top and bottom edge effects.
     *
     * @param edgeEffectFactory The factory used to create the edge effects.
     */
    public void setEdgeEffectFactory(@NonNull SpringRelativeLayout.EdgeEffectFactory edgeEffectFactory) {
        this.edgeEffectFactory = edgeEffectFactory;
        // Existing effects came from the previous factory, so they are dropped and rebuilt on
        // demand.
        resetEdgeEffects();
    }

    /**
     * Set if the edge effects are still pulled after a nested scroll parent consumed the scroll.
     *
     * @param overScrollNested True to pull the edge effects also after a nested scroll.
     */
    public void setOverScrollNested(boolean overScrollNested) {
        this.overScrollNested = overScrollNested;
    }

    /**
     * Stores the state only; no callback or redraw follows a change.
     */
    void setScrollState(int state) {
        if (state == scrollState) {
            return;
        }
        scrollState = state;
    }

    public void setScrollingChangeListener(ScrollingChangeListener scrollingChangeListener) {
        // wasScrollable is not reset, so a new listener hears only about the next change in
        // scrollability.
        this.scrollingChangeListener = scrollingChangeListener;
    }
}
