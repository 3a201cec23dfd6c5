/*
 * A ListView that runs its own vertical drag tracking to drive top and bottom edge-glow effects
 * and to take part in nested scrolling. Touch events pass through onInterceptTouchEvent and
 * onTouchEvent, which follow one active pointer, apply touch slop and feed a VelocityTracker. Once
 * a drag is underway, handleOverScroll checks isAtEdge, offers the delta to the nested-scrolling
 * parent and pulls an edge effect through pullEdgeEffect. On release the velocity and touch point
 * are saved, and the inner ScrollListener (registered with ListView in place of any caller's
 * listener, which it forwards to) absorbs that velocity into an edge effect when a fling reaches
 * an end. setEdgeEffectFactory must be called first; without a factory no effect is created and
 * the create methods only log.
 */
package com.ixlalor.filemanager.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EdgeEffect;
import android.widget.ListView;

public class SpringListView extends ListView {

	/**
	 * Builds the top and bottom EdgeEffect instances; while null, createTopEdgeEffect and
	 * createBottomEdgeEffect log an error and leave the effects null.
	 */
	private SpringRelativeLayout.EdgeEffectFactory edgeEffectFactory;

	/**
	 * The view's own gesture state, one of the OnScrollListener SCROLL_STATE constants, set by the
	 * touch handlers; it is separate from the scrollState field inside ScrollListener.
	 */
	private int scrollState = 0;
	/**
	 * When true, edge effects are pulled even after the nested-scrolling parent accepted the
	 * scroll.
	 */
	boolean overScrollNested = false;

	// Vertical range, as a fraction of the height, in which a pull creates an edge effect
	float pullMinRatio = 0.1f;
	/**
	 * Example: on a list 1000 pixels tall a pull only registers while the touch Y is strictly
	 * between 100 and 900.
	 */
	float pullMaxRatio = 0.9f;

	/**
	 * Two-slot (x, y) out-arrays for the nested-scrolling dispatch calls; totalNestedScrollOffset
	 * sums how far ancestors moved this view during the current gesture and is reset on
	 * ACTION_DOWN.
	 */
	private int[] nestedScrollConsumed;
	private int[] nestedScrollOffset;
	private int nestedScrollDepth;
	private int[] totalNestedScrollOffset;
	private int[] preScrollConsumed;
	/**
	 * Obtained lazily by whichever of the two touch handlers or getFlingVelocity runs first, and
	 * cleared at the end of each gesture.
	 */
	private VelocityTracker velocityTracker;
	private int touchSlop;
	private int maxFlingVelocity;
	/**
	 * lastTouchY is the rounded Y of the previous event and the base for the next delta;
	 * initialTouchY is where the gesture or current pointer started and is used for the slop test.
	 */
	private int lastTouchY;
	private int initialTouchY;
	private int activePointerId;
	/**
	 * 保存了scrollListener
	 */
	AbsListView.OnScrollListener externalScrollListener;
	/**
	 * Registered with ListView by initTouchState; setOnScrollListener routes every other listener
	 * into externalScrollListener.
	 */
	ScrollListener scrollListener = new ScrollListener();
	/**
	 * Looked up lazily in ScrollListener.onScroll and kept only when the direct parent is a
	 * SpringRelativeLayout.
	 */
	private SpringRelativeLayout parentLayout = null;
	private EdgeEffect topEdgeEffect;
	private EdgeEffect bottomEdgeEffect;
	/**
	 * Set when a pull reaches an edge effect and cleared by releaseEdges; while set,
	 * ScrollListener skips its fling absorb.
	 */
	private boolean edgePulled = false;
	/**
	 * Release velocity in pixels per second, negated so a finger moving up gives a positive value;
	 * flingTouchX and flingTouchY hold the release point used as the pull position for the fling
	 * absorb.
	 */
	private float flingVelocity = 0;
	private boolean ignoreNextScroll = false;
	private float flingTouchX;
	private float flingTouchY;

	/**
	 * Every constructor ends with initTouchState, so slop, the fling limit, the nested-scroll
	 * arrays and the internal scroll listener exist before any event arrives.
	 */
	public SpringListView(Context context) {
		super(context);
		initTouchState();
	}

	public SpringListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTouchState();
	}

	public SpringListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initTouchState();
	}

	public SpringListView(Context context, AttributeSet attrs, int defStyle,
			int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		initTouchState();
	}

	/**
	 * Negative deltaY pulls the top effect, positive pulls the bottom, each by delta as a fraction
	 * of height. Example: height 1000, width 500, touch (250, 400), deltaY -50 gives displacement
	 * 0.4, inside the band, so the top effect is pulled by 0.05 at offset 0.5. A touch above or
	 * below the view returns at once without invalidating.
	 */
	private void pullEdgeEffect(float touchX, float deltaX, float touchY,
			float deltaY) {
		boolean pull = false;
		if (touchY > this.getHeight() || touchY < 0) {
			return;
		}
		float topEdgeDisplacement = touchY
				/ ((float) this.getHeight());
		if (deltaY < 0
				&& topEdgeDisplacement < pullMaxRatio
				&& topEdgeDisplacement > pullMinRatio) {
			this.createTopEdgeEffect();
			if (this.topEdgeEffect != null) {
				float scale = -deltaY / ((float) this.getHeight());
				float offset = touchX / ((float) this.getWidth());
				this.topEdgeEffect.onPull(scale, offset);
				pull = true;
				this.edgePulled = true;
			}
		} else if (deltaY > 0
				&& topEdgeDisplacement > pullMinRatio
				&& topEdgeDisplacement < pullMaxRatio) {
			this.createBottomEdgeEffect();
			if (this.bottomEdgeEffect != null) {
				float scale = deltaY / ((float) this.getHeight());
				// The bottom offset is mirrored across the width, so x 100 of 500 gives 0.8.
				float offset = 1.f - touchX / ((float) this.getWidth());
				this.bottomEdgeEffect.onPull(scale, offset);
				pull = true;
				this.edgePulled = true;
			}
		}
		// A redraw is posted for any nonzero delta, even when no effect exists to pull.
		if (pull || deltaX != 0 || deltaY != 0) {
			this.postInvalidateOnAnimation();
		}
	}

	/**
	 * If the lifted pointer was the active one, tracking moves to index 1 when index 0 lifted,
	 * otherwise to index 0, and both Y anchors restart at that pointer so the next delta does not
	 * jump.
	 */
	private void onPointerUp(MotionEvent e) {
		int actionIndex = e.getActionIndex();
		if (e.getPointerId(actionIndex) == activePointerId) {
			// Pick a new pointer to pick up the slack.
			int newIndex = actionIndex == 0 ? 1 : 0;
			activePointerId = e.getPointerId(newIndex);
			lastTouchY = (int) (e.getY(newIndex) + 0.5f);
			initialTouchY = lastTouchY;
		}
	}

	/**
	 * A list with no adapter items, headers or footers never counts as at an edge. Top means
	 * position 0 is visible and its child starts at or below the top padding; bottom means the
	 * last adapter position is visible and its child ends at or above the bottom padding.
	 */
	private boolean isAtEdge(boolean top, int scroll) {
		final Adapter adapter = getAdapter();
		boolean r;
		if ((adapter == null || adapter.isEmpty())
				&& getFooterViewsCount() == 0
				&& getHeaderViewsCount() == 0) {
			return false;
		}
		r = false;
		if (top) {
			r = getFirstVisiblePosition() == 0;
			if (r) {
				final View firstChild = getChildAt(0);
				r = firstChild != null && firstChild.getTop() >= getListPaddingTop();
			}
		} else {
			r = adapter != null && getLastVisiblePosition() == adapter.getCount() - 1;
			if (r) {
				final View lastChild = getChildAt(getChildCount() - 1);
				r = (lastChild != null) &&
						lastChild.getBottom() <= getHeight() - getListPaddingBottom();
			}
		}
		return r;
	}

	/**
	 * Unlike endTouch, this leaves any nested scroll running and forces the idle state.
	 */
	private void cancelTouch() {
		clearVelocityAndRelease();
		setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private void initTouchState() {
		final ViewConfiguration vc = ViewConfiguration.get(getContext());
		touchSlop = vc.getScaledTouchSlop();
		maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		nestedScrollConsumed = new int[2];
		nestedScrollOffset = new int[2];
		totalNestedScrollOffset = new int[2];
		preScrollConsumed = new int[2];
		setOnScrollListener(scrollListener);
	}

	/**
	 * onRelease lets each effect animate back; a redraw is posted only if an effect already
	 * reports finished after release.
	 */
	private void releaseEdges() {
		boolean invalidate = false;
		if (this.topEdgeEffect != null) {
			this.topEdgeEffect.onRelease();
			edgePulled = false;
			invalidate |= this.topEdgeEffect.isFinished();
		}
		if (this.bottomEdgeEffect != null) {
			this.bottomEdgeEffect.onRelease();
			edgePulled = false;
			invalidate |= this.bottomEdgeEffect.isFinished();
		}
		if (invalidate) {
			this.postInvalidateOnAnimation();
		}
	}

	/**
	 * Ends a completed gesture: also stops the nested scroll, which clearVelocityAndRelease does
	 * not.
	 */
	private void endTouch() {
		if (velocityTracker != null) {
			velocityTracker.clear();
		}
		stopNestedScroll();
		releaseEdges();
	}

	private void clearVelocityAndRelease() {
		if (velocityTracker != null) {
			velocityTracker.clear();
		}
		releaseEdges();
	}

	/**
	 * Units of 1000 give pixels per second, capped at maxFlingVelocity; the result reflects only
	 * the movements added to the tracker since its last clear.
	 */
	float getFlingVelocity() {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
		return -velocityTracker.getYVelocity(activePointerId);
	}

	/**
	 * Releases the top effect only when dy is positive and the bottom only when dy is negative, so
	 * a drag moving away from an edge lets that edge's glow recede.
	 */
	void releaseEdgeEffectsOnFling(int dx, int dy) {
		boolean invalidate = false;
		if (this.topEdgeEffect != null && !this.topEdgeEffect.isFinished()) {
			if (dy > 0) {
				this.topEdgeEffect.onRelease();
				invalidate |= this.topEdgeEffect.isFinished();
			}
		}

		if (this.bottomEdgeEffect != null && !this.bottomEdgeEffect.isFinished()) {
			if (dy < 0) {
				this.bottomEdgeEffect.onRelease();
				invalidate |= this.bottomEdgeEffect.isFinished();
			}
		}

		if (invalidate) {
			this.postInvalidateOnAnimation();
		}
	}

	/**
	 * Clears the vertical consumed value; the list itself consumes nothing here.
	 * 
	 * @param nestedScrollScrollX - X scroll delta
	 * @param nestedScrollScrollY - Y scroll delta
	 */
	void resetScrollConsumed(int nestedScrollScrollX, int nestedScrollScrollY,
			int[] scrollConsumed) {
		if (scrollConsumed != null) {
			// Only the Y slot is written; the X slot of nestedScrollConsumed is never written here
			// and keeps its initial 0.
			scrollConsumed[1] = 0;
		}
	}

	/**
	 * dy below 0 means the finger is moving down, so the top edge is tested; otherwise the bottom.
	 * Both consumed values come out 0, so the whole delta is passed to the parent as unconsumed.
	 * The return value tells onTouchEvent whether to stop ancestors from intercepting.
	 */
	boolean handleOverScroll(int dx, int dy, MotionEvent evt) {
		// one pointer scroll up when at top of list view or scroll down when at
		// bottom of list view
		final boolean scrollingUp = dy < 0;
		final boolean atEdge = isAtEdge(scrollingUp, dy);
		// one pointer scroll but not at edge of list view
		if (!atEdge) {
			return false;
		}
		int nestedScrollScrollX = 0;
		int unusedScrollX = 0;
		int unusedScrollY = 0;
		int nestedScrollScrollY = 0;

		if (getAdapter() != null) {
			resetScrollConsumed(dx, dy, this.nestedScrollConsumed);

			nestedScrollScrollX = nestedScrollConsumed[0];
			nestedScrollScrollY = nestedScrollConsumed[1];

			unusedScrollX = dx - nestedScrollScrollX;
			unusedScrollY = dy - nestedScrollScrollY;
		}

		// offer the scroll to the nested scrolling parent
		this.invalidate();
		boolean accepted = dispatchNestedScroll(
				nestedScrollScrollX,
				nestedScrollScrollY, unusedScrollX, unusedScrollY,
				nestedScrollOffset);

		if (accepted) {
			// The parent moved this view, so the offset is taken out of lastTouchY; otherwise the
			// next delta would include the view's own movement.
			this.lastTouchY -= nestedScrollOffset[1];
			if (evt != null) {
				evt.offsetLocation(nestedScrollOffset[0], nestedScrollOffset[1]);
			}
			// Keep a record of how far we've dug into the nested scrolling
			// stack of
			// our ancestors for the current touch stream.
			totalNestedScrollOffset[0] += nestedScrollOffset[0];
			totalNestedScrollOffset[1] += nestedScrollOffset[1];
		}

		// show edge effects if the parent didn't handle scrolling or nested overscroll is on
		if ((!accepted || overScrollNested) && getOverScrollMode() != OVER_SCROLL_NEVER) {
			// Mouse-sourced events never pull, but the release step below still runs for them.
			if (evt != null && !evt.isFromSource(InputDevice.SOURCE_MOUSE)) {
				pullEdgeEffect(evt.getX(), unusedScrollX, evt.getY(), unusedScrollY);
			}
			releaseEdgeEffectsOnFling(dx, dy);
		}
		// Callbacks fire only when some delta counted as consumed.
		if (nestedScrollScrollX != 0 || nestedScrollScrollY != 0) {
			notifyScrollChanged(nestedScrollScrollX, nestedScrollScrollY);
		}

		// awakenScrollBars returns false when it did not invalidate, so a redraw is requested here
		// instead.
		if (!awakenScrollBars()) {
			this.invalidate();
		}

		return nestedScrollScrollX != 0 || nestedScrollScrollY != 0;
	}

	/**
	 * Identity comparison: any listener other than the internal one, including null, counts as
	 * external.
	 */
	boolean isExternalListener(AbsListView.OnScrollListener listener) {
		return listener != scrollListener;
	}

	/**
	 * Built once and cached until resetEdgeEffects; its size is taken from the measured size at
	 * creation, minus padding when the list clips to padding.
	 */
	void createBottomEdgeEffect() {
		if (edgeEffectFactory == null) {
			Log.e("SpringListView", "setEdgeEffectFactory first, please!");
			return;
		}
		if (this.bottomEdgeEffect == null) {
			this.bottomEdgeEffect = edgeEffectFactory.createEdgeEffect(this, 3);
			if (getClipToPadding()) {
				this.bottomEdgeEffect.setSize(
						getMeasuredWidth()
								- getPaddingLeft() - getPaddingRight(),
						getMeasuredHeight() - getPaddingTop()
								- getPaddingBottom());
			} else {
				this.bottomEdgeEffect.setSize(getMeasuredWidth(), getMeasuredHeight());
			}
		}
	}

	/**
	 * Current scroll is passed as both new and old position, so onScrollChanged fires without a
	 * position change, then the onSpringScroll hook runs.
	 */
	void notifyScrollChanged(int nestedScrollScrollX, int nestedScrollScrollY) {
		nestedScrollDepth++;
		final int newSX = getScrollX();
		final int newSY = getScrollY();
		onScrollChanged(newSX, newSY, newSX, newSY);
		// call the user-callback by outside world
		onSpringScroll(nestedScrollScrollX, nestedScrollScrollY);
		nestedScrollDepth--;
	}

	void createTopEdgeEffect() {
		if (edgeEffectFactory == null) {
			Log.e("SpringListView", "setEdgeEffectFactory first, please!");
			return;
		}
		if (this.topEdgeEffect == null) {
			this.topEdgeEffect = edgeEffectFactory.createEdgeEffect(this, 1);
			if (getClipToPadding()) {
				this.topEdgeEffect.setSize(
						getMeasuredWidth()
								- getPaddingLeft() - getPaddingRight(),
						getMeasuredHeight() - getPaddingTop()
								- getPaddingBottom());
			} else {
				this.topEdgeEffect.setSize(getMeasuredWidth(), getMeasuredHeight());
			}
		}
	}

	/**
	 * Hook called after a nested scroll consumed a delta; does nothing by default.
	 * 
	 * @param dx - horizontal scroll delta
	 * @param dy - vertical scroll delta
	 */
	public void onSpringScroll(int dx, int dy) {
	}

	/**
	 * 重置
	 */
	void resetEdgeEffects() {
		this.bottomEdgeEffect = null;
		this.topEdgeEffect = null;
	}

	public int getScrollState() {
		return this.scrollState;
	}

	/**
	 * Records every event for velocity but always returns the superclass result, so this method
	 * only updates gesture state and never decides interception itself.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(e);
		final int action = e.getActionMasked();
		final int actionIndex = e.getActionIndex();

		switch (action) {
			case MotionEvent.ACTION_DOWN:
				activePointerId = e.getPointerId(0);
				int pointerIndex = e.findPointerIndex(activePointerId);
				if (pointerIndex < 0) {
					return false;
				}
				// Tests the top edge unless the last adapter item is visible. Example: a list
				// scrolled to its middle tests the top, fails, and returns before resetting
				// anchors or starting a nested scroll.
				if (!isAtEdge(!(getAdapter() != null
						&& getLastVisiblePosition() == getAdapter().getCount() - 1), 0)) {
					return super.onInterceptTouchEvent(e);
				}
				initialTouchY = lastTouchY = (int) (e.getY() + 0.5f);
				// A touch during a fling keeps ancestors from stealing the gesture and is treated
				// as a drag at once.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					getParent().requestDisallowInterceptTouchEvent(true);
					setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
				}
				totalNestedScrollOffset[0] = totalNestedScrollOffset[1] = 0;
				startNestedScroll(SCROLL_AXIS_VERTICAL);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				activePointerId = e.getPointerId(actionIndex);
				initialTouchY = lastTouchY = (int) (e.getY(actionIndex) + 0.5f);
				break;
			case MotionEvent.ACTION_MOVE: {
				final int index = e.findPointerIndex(activePointerId);
				if (index < 0) {
					return false;
				}
				e.getX(index);
				final int y = (int) (e.getY(index) + 0.5f);
				// The slop is measured from initialTouchY; lastTouchY moves only once it is
				// exceeded.
				if (this.scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					final int dy = y - initialTouchY;
					boolean startScroll = false;
					if (Math.abs(dy) > touchSlop) {
						lastTouchY = y;
						startScroll = true;
					}
					if (startScroll) {
						setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
					}
				}
			}
				break;

			case MotionEvent.ACTION_POINTER_UP:
				onPointerUp(e);
				break;

			case MotionEvent.ACTION_UP:
				// Edge effects are left alone here; onTouchEvent releases them through endTouch.
				velocityTracker.clear();
				stopNestedScroll();
				break;

			case MotionEvent.ACTION_CANCEL:
				cancelTouch();
		}

		return super.onInterceptTouchEvent(e);
	}

	/**
	 * Works on a copy shifted by totalNestedScrollOffset so velocity sees stable coordinates while
	 * ancestors move this view; the copy is recycled on every path. It always returns the
	 * superclass result, so ListView's own scrolling still runs.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (this.velocityTracker == null) {
			this.velocityTracker = VelocityTracker.obtain();
		}

		boolean eventAddedToVelocityTracker = false;
		final MotionEvent vtev = MotionEvent.obtain(e);

		final int action = e.getActionMasked();
		final int actionIndex = e.getActionIndex();

		if (action == MotionEvent.ACTION_DOWN) {
			totalNestedScrollOffset[0] = totalNestedScrollOffset[1] = 0;
		}
		vtev.offsetLocation(totalNestedScrollOffset[0], totalNestedScrollOffset[1]);

		final MotionEvent copy = vtev;
		final int touchSlope = touchSlop;

		switch (action) {
			case MotionEvent.ACTION_DOWN: {
				this.activePointerId = e.getPointerId(0);
				this.initialTouchY = this.lastTouchY = (int) (e.getY() + 0.5f);
				int cur = getChildCount();
				if (cur > 0) {
					getChildAt(cur - 1).getBottom();
				}
				startNestedScroll(SCROLL_AXIS_VERTICAL);
				break;
			}

			case MotionEvent.ACTION_POINTER_DOWN: {
				this.activePointerId = e.getPointerId(actionIndex);
				this.initialTouchY = this.lastTouchY = (int) (e.getY(actionIndex) + 0.5f);
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				final int activePointerId = this.activePointerId;
				final int index = e.findPointerIndex(activePointerId);
				if (index < 0) {
					copy.recycle();
					Log.e("SpringListView", "Error processing scroll; pointer index for id "
							+ activePointerId + " not found. Did any MotionEvents get skipped?");
					return false;
				}
				e.getX(index);
				final int y = (int) (e.getY(index) + 0.5f);
				int deltaX = 0;
				// Positive when the finger moves up.
				int deltaY = this.lastTouchY - y;

				// relative to myself
				if (dispatchNestedPreScroll(deltaX, deltaY, preScrollConsumed,
						nestedScrollOffset)) {
					deltaY -= preScrollConsumed[1];
					copy.offsetLocation(nestedScrollOffset[0], nestedScrollOffset[1]);
					totalNestedScrollOffset[0] += nestedScrollOffset[0];
					totalNestedScrollOffset[1] += nestedScrollOffset[1];
				}

				if (this.getScrollState() != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					final int absDy = Math.abs(deltaY);
					boolean startScroll = false;
					// The slop is subtracted once so scrolling starts from the slop boundary.
					// Example: slop 8 and deltaY 20 give 12; deltaY -20 gives -12.
					if (absDy > touchSlope) {
						if (deltaY > 0) {
							deltaY -= touchSlope;
						} else {
							deltaY += touchSlope;
						}
						startScroll = true;
					}
					if (startScroll) {
						setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
					}
				}

				if (getScrollState() == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					this.lastTouchY = y - nestedScrollOffset[1];
					if (handleOverScroll(deltaX, deltaY, copy)) {
						getParent().requestDisallowInterceptTouchEvent(true);
					}
				}
				break;

			}

			case MotionEvent.ACTION_POINTER_UP: {
				onPointerUp(e);
				break;
			}

			case MotionEvent.ACTION_UP: {
				// The copy is added here before computing velocity, and the flag below keeps it
				// from being added twice.
				this.velocityTracker.addMovement(copy);
				this.velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
				final float yvel = -this.velocityTracker.getYVelocity(activePointerId);
				if (yvel == 0) {
					setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
				} else {
					// Only a release after touch scrolling flings; a tap that jittered stays idle.
					setScrollState(getScrollState() == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
							? AbsListView.OnScrollListener.SCROLL_STATE_FLING
							: AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
					// Saved for ScrollListener, which absorbs this velocity if the fling hits an
					// end.
					flingVelocity = yvel;
					flingTouchX = e.getX();
					flingTouchY = e.getY();
				}
				endTouch();
				eventAddedToVelocityTracker = true;
				break;
			}

			case MotionEvent.ACTION_CANCEL: {
				cancelTouch();
				break;
			}
		}

		if (!eventAddedToVelocityTracker) {
			this.velocityTracker.addMovement(copy);
		}

		copy.recycle();
		return super.onTouchEvent(e);
	}

	/**
	 * Suppresses horizontal scrolling; only vertical deltas reach the list.
	 */
	@Override
	protected boolean overScrollBy(int deltaX, int deltaY,
			int scrollX, int scrollY,
			int scrollRangeX, int scrollRangeY,
			int maxOverScrollX, int maxOverScrollY,
			boolean isTouchEvent) {
		// Both maximum overscroll distances are also passed as 0, so the content never moves past
		// its ends; overscroll feedback comes only from the edge effects.
		return super.overScrollBy(0,
				deltaY, 0, scrollY, 0, scrollRangeY, 0, 0, isTouchEvent);
	}

	public void setEdgeEffectFactory(SpringRelativeLayout.EdgeEffectFactory factory) {
		this.edgeEffectFactory = factory;
		// Cached effects are dropped so the new factory builds the next ones.
		resetEdgeEffects();
	}

	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		// An external listener is stored and called by the internal one; the internal listener
		// stays registered with ListView.
		if (isExternalListener(l)) {
			this.externalScrollListener = l;
		} else {
			super.setOnScrollListener(l);
		}
	}

	/**
	 * Sets whether edge effects are shown even when the nested scrolling
	 * parent handled the scroll.
	 * 
	 * @param overScrollNestedTo
	 */
	public void setOverScrollNested(boolean overScrollNestedTo) {
		this.overScrollNested = overScrollNestedTo;
	}

	/**
	 * Only stores the value; no listener is notified.
	 */
	void setScrollState(int newState) {
		if (newState == this.scrollState) {
			return;
		}
		this.scrollState = newState;
	}

	/**
	 * Keeps ListView's reported state apart from the view's own. onScroll forwards first, then
	 * during a touch scroll notifies a SpringRelativeLayout parent, and during a fling that
	 * reaches an end absorbs the fling velocity into an edge effect.
	 */
	class ScrollListener implements AbsListView.OnScrollListener {
		int scrollState = SCROLL_STATE_IDLE;

		@Override
		public void onScroll(AbsListView view,
				int firstVisibleItem,
				int visibleItemCount,
				int totalItemCount) {
			if (externalScrollListener != null) {
				externalScrollListener
						.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
			if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
				if (parentLayout == null) {
					final ViewGroup parent = (ViewGroup) getParent();
					if (parent instanceof SpringRelativeLayout) {
						parentLayout = (SpringRelativeLayout) parent;
					}
				}
				if (parentLayout != null) {
					parentLayout.onListTouchScroll();
				}
			}

			if (ignoreNextScroll) {
				ignoreNextScroll = false;
				return;
			}

			if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
				return;
			}
			if (!canScrollVertically(-1) && !edgePulled) {

				// Uses a fresh tracker reading when the stored velocity is 0 or more, else the
				// stored one; both pull and absorb use a twentieth. Example: stored -2000 gives
				// -100, which pullEdgeEffect routes to the top effect.
				float yvel = flingVelocity >= 0 ? getFlingVelocity() : flingVelocity;
				pullEdgeEffect(flingTouchX, 0, flingTouchY, yvel / 20);
				if (topEdgeEffect != null) {
					topEdgeEffect.onAbsorb((int) (yvel / 20));
				}
			}
			// If the top block pulled, edgePulled is now true and this block is skipped; it stays
			// true until releaseEdges, so later onScroll calls of the same fling skip both blocks.
			if (!canScrollVertically(1) && !edgePulled) {
				float yvel = flingVelocity <= 0 ? getFlingVelocity() : flingVelocity;
				pullEdgeEffect(flingTouchX, 0, flingTouchY, yvel / 20);
				if (bottomEdgeEffect != null) {
					bottomEdgeEffect.onAbsorb((int) (yvel / 20));
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int newState) {
			this.scrollState = newState;
			// Only the idle state is copied into the view, so touch-scroll and fling states stay
			// under the touch handlers' control.
			if (newState == SCROLL_STATE_IDLE) {
				setScrollState(SCROLL_STATE_IDLE);
			}
			if (externalScrollListener != null) {
				externalScrollListener.onScrollStateChanged(view, newState);
			}
		}
	}

}
