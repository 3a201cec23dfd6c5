/*
 * Lets the content of a FrameLayout be dragged past one edge with damping and then springs it
 * back. It acts as a pull-up footer, or as a pull-down header after setHeaderView, and reports
 * through a BounceCallback. dispatchTouchEvent watches every gesture, and on each move
 * shouldBounce decides whether the children keep the event or applyDrag shifts the layout. On
 * release, a Scroller either returns scrollY to zero or settles at dragDistanceThreshold.
 * computeScroll replays that Scroller, feeds each offset to the RefreshFooter and fires the
 * loading callback once; setRefreshCompleted clears that latch and scrolls back. bindTarget and
 * setEventForwardingHelper must be called before any dragging happens.
 */
package com.oplus.filemanager.category.globalsearch.view.refresh

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Scroller
import gesture.touch.BounceCallback
import gesture.touch.RefreshFooter
import gesture.touch.SwipeDetector
import gesture.touch.ViewSelector
import interpolator.EaseInterpolator
import math.MathClamp

class BounceLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    FrameLayout(context, attrs, defStyle) {
    /**
     * Index, not pointer id, of the pointer whose Y drives the drag; it is read with getY and
     * moved by the pointer-down and pointer-up cases.
     */
    private var activePointer = 0
    /**
     * Divides every drag step except a move back toward rest while canLoadMore holds; at 2.5, a 30
     * px finger move near rest shifts the layout by 12 px.
     */
    private var dampingCoefficient = 2.5f
    /**
     * Distance at which a released pull settles while loading; the setter reaches only a footer
     * that is already attached, so a footer attached later does not get this value.
     */
    var dragDistanceThreshold = 0
        set(value) {
            field = value
            footer?.setDragDistanceThreshold(field)
        }
    private var eventForwarder: SwipeDetector? = null
    /**
     * Y of the active pointer in the current move; lastY is the Y of the previous move, and their
     * difference is the raw step used by applyDrag.
     */
    private var lastTouchY = 0f
    private var scroller: Scroller? = Scroller(context, EaseInterpolator())
    private var scrollChecker: ViewSelector? = null
    private var targetView: View? = null
    private var footer: RefreshFooter? = null
    /**
     * Current drag in pixels: positive when pulled down as a header, negative when pulled up as a
     * footer. Unless disallowBounce is set, scrollY is kept at its negation.
     */
    private var offset = 0f
    /**
     * Set when a pointer goes down or up, so the next move takes lastY from the current pointer
     * instead of turning the jump between fingers into a drag step.
     */
    private var needsReset = false
    private var viewHeight = 0f
    private var bounceCallback: BounceCallback? = null
    /**
     * True after attachFooter and false after setHeaderView; it flips which finger direction pulls
     * and where the settle scroll ends.
     */
    private var isFooter = false
    private var isForwardingEvent = false
    /**
     * True while a finger drags (set by applyDrag) and after computeScroll has fired the loading
     * callback. While it is set, computeScroll leaves the Scroller alone and a move may keep
     * dragging even outside the swipe bounds.
     */
    private var isAnimating = false
    /**
     * Latch that lets startLoadingMore fire once per load; only setRefreshCompleted clears it.
     */
    private var callbackFired = false
    private var downX = 0f
    private var downY = 0f
    private var lastY = 0f
    private var touchSlop: Int = 0
    private var initialDownY = 0f
    /**
     * Value stored into isForwardingEvent once a move leaves the SwipeDetector bounds; being true,
     * it leaves the rest of that gesture to the children unless a drag is already under way.
     */
    private var forwardEventsDefault = true
    var maxDragDistance = 0
    var disallowBounce = false
    /**
     * Snapshot of footer.canLoadMore() taken at each down; when true, a move back toward rest is
     * not divided by dampingCoefficient.
     */
    private var canLoadMore = false
    var disableLoadMore = false

    init {
        touchSlop = ViewConfiguration.get(context).scaledPagingTouchSlop
    }

    /**
     * Returns true when the move should go to the children untouched, and false when applyDrag
     * should shift the layout. A layout already displaced (scrollY not zero) always drags. When
     * isDraggable holds, a downward finger drags a header and passes through for a footer; when
     * isSelectable holds, an upward finger drags a footer and passes through for a header. A
     * finger that did not move returns false, so applyDrag runs with a zero step.
     */
    fun shouldBounce(y: Float): Boolean {
        val wantsToScrollDown = lastY < y
        if (scrollY != 0) {
            return false
        }
        if (wantsToScrollDown && scrollChecker!!.isDraggable(targetView!!)) {
            return isFooter
        }
        if (!wantsToScrollDown && scrollChecker!!.isSelectable(targetView!!)) {
            return !isFooter
        }
        if (lastY == y) {
            return false
        }
        // With disallowBounce, a drag already started keeps dragging; otherwise the remaining
        // moves go to the children.
        return if (disallowBounce && offset != 0f) {
            false
        } else {
            true
        }
    }

    /**
     * Turns the finger step since lastY into a change of offset that shrinks as the drag grows.
     * The step is multiplied by 1 - abs(offset)/viewHeight and, unless canLoadMore holds and the
     * finger moves back toward rest, divided by dampingCoefficient. Example with viewHeight 1000,
     * a footer offset of -200 and a step of -30: the factor is 0.8, so the step becomes -30 * 0.8
     * / 2.5 = -9.6 and the offset becomes -209.6.
     */
    fun applyDrag() {
        isAnimating = true
        val rawDelta = lastTouchY - lastY
        val offsetRatio = Math.abs(offset / viewHeight).let { if(it == 1F) Integer.MAX_VALUE.toFloat() else it }
        val unRatio = 1 - offsetRatio

        val delta = if (isFooter) {
            if (canLoadMore && rawDelta > 0) {
                rawDelta / (1 / unRatio)  //向下拖动
            } else {
                rawDelta / (dampingCoefficient * (1 / unRatio))
            }
        } else {
            if (canLoadMore && rawDelta < 0) {
                rawDelta / (1 / unRatio)  //向上拖动
            } else {
                rawDelta / (dampingCoefficient * (1 / unRatio))
            }
        }
        val modifedDelta = offset + delta
        // A step that would carry the offset across zero stops at zero, so one move cannot jump
        // from one side of rest to the other; otherwise the new value goes through
        // MathClamp.atMost with maxDragDistance.
        offset = if (offset * modifedDelta < 0) {
            0f
        } else {
            MathClamp.atMost(modifedDelta, maxDragDistance)
        }
        // With disallowBounce the layout itself never moves; only the footer hears the offset.
        if (!disallowBounce) {
            scrollTo(0, -offset.toInt())
        }
        needsReset = false
        footer?.onOffsetChanged(offset)
    }

    /**
     * Replays the Scroller started on release, by autoRefresh or by setRefreshCompleted, keeping
     * offset equal to -currY and passing it to the footer. The first time the footer reports
     * shouldStartLoading after a completion, startLoadingMore is called and isAnimating is set.
     * Later calls then return at once, holding the layout still until a release, autoRefresh or
     * setRefreshCompleted clears the flag.
     */
    override fun computeScroll() {
        if (isAnimating) {
            return
        }
        if (scroller!!.computeScrollOffset()) {
            offset = -scroller!!.currY.toFloat()
            scrollTo(0, scroller!!.currY)
            invalidate()
            footer?.let {
                it.onOffsetChanged(offset)
                if (it.shouldStartLoading() && !callbackFired) {
                    bounceCallback?.startLoadingMore()
                    isAnimating = true
                    callbackFired = true
                }
            }
        }
    }

    /**
     * Supplies the ViewSelector queried by shouldBounce and the view it inspects; until both are
     * set, dispatchTouchEvent passes every event straight on.
     */
    fun bindTarget(scrollChecker: ViewSelector?, target: View?) {
        this.scrollChecker = scrollChecker
        targetView = target
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // A missing helper or disableLoadMore makes the layout behave as a plain FrameLayout for
        // this event.
        if (eventForwarder == null || scrollChecker == null || targetView == null || disableLoadMore) {
            return super.dispatchTouchEvent(ev)
        }
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                Log.d("TestScroll", "ENTER ACTION_DOWN")
                isForwardingEvent = false
                activePointer = 0
                downY = ev.y
                downX = ev.x
                initialDownY = downY
                lastY = downY
                if (footer != null) {
                    // Read once per gesture, so the damping choice in applyDrag stays fixed while
                    // the finger is down.
                    canLoadMore = footer!!.canLoadMore()
                }
                return super.dispatchTouchEvent(ev)
            }

            MotionEvent.ACTION_MOVE -> {
                lastTouchY = ev.getY(activePointer)
                if (needsReset) {
                    lastY = lastTouchY
                }
                // At the drag limit, a move further outward (up for a footer, down for a header,
                // or no move at all) is consumed without reaching the children or applyDrag.
                if (Math.abs(scrollY) >= maxDragDistance) {
                    if ((isFooter && lastY >= ev.getY(activePointer))) {
                        if (needsReset) {
                            needsReset = false
                        }
                        return true
                    }

                    if (!isFooter && lastY <= ev.getY(activePointer)) {
                        if (needsReset) {
                            needsReset = false
                        }
                        return true
                    }
                }
                val result: Boolean
                // && binds before ||, so an active drag (isAnimating) stays in this branch even
                // after the finger leaves the SwipeDetector bounds; otherwise the move must be
                // within bounds and forwarding must not have started.
                if (eventForwarder!!.isWithinBounds(downX, downY, ev.x, ev.y) && !isForwardingEvent || isAnimating) {
                    if (shouldBounce(ev.getY(activePointer))) {
                        lastY = lastTouchY
                        result = super.dispatchTouchEvent(ev)
                    } else {
                        applyDrag()
                        lastY = lastTouchY
                        result = super.dispatchTouchEvent(ev)
                    }
                } else {
                    // Leaving the bounds hands the rest of the gesture to the children until the
                    // next down or release clears the flag.
                    isForwardingEvent = forwardEventsDefault
                    lastY = lastTouchY
                    result = super.dispatchTouchEvent(ev)
                }
                return result
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                Log.d("BounceLayout", "ENTER ACTION_UP, disallowBounce ${disallowBounce}, lockBoolean ${callbackFired}")
                // Clearing isAnimating lets computeScroll run the settle animation started below.
                isAnimating = false
                isForwardingEvent = false
                val footerRef = footer
                // Past the threshold, the layout settles at the threshold instead of at rest. A
                // footer at scrollY 300 with threshold 150 scrolls by -150 to end at 150; a header
                // at -300 scrolls by 150 to end at -150. The callback then comes from
                // computeScroll once the footer reports shouldStartLoading.
                if (footerRef != null && footerRef.isOverThreshold()) {
                    if (disallowBounce) {
                        // Without bounce nothing scrolls, so the callback fires here, once per
                        // load.
                        if (!callbackFired) {
                            bounceCallback?.startLoadingMore()
                            callbackFired = true
                        }
                    } else {
                        footerRef.startLoading()
                        if (isFooter ) {
                            scroller?.startScroll(0, scrollY, 0, -(scrollY - dragDistanceThreshold), 417)
                        } else {
                            scroller?.startScroll(0, scrollY, 0, -(scrollY + dragDistanceThreshold), 417)
                        }
                        invalidate()
                    }
                } else {
                    // Below the threshold, the layout slides back to scrollY 0 over 417 ms; the
                    // event then still reaches the children at the end of the method.
                    scroller?.startScroll(0, scrollY, 0, -scrollY, 417)
                    invalidate()
                }
            }

            // pointerCount still counts the pointer going up, so 2 means one finger remains. In
            // that case, or when the active pointer lifts, tracking returns to index 0 and lastY
            // to the first down's Y.
            MotionEvent.ACTION_POINTER_UP -> {
                needsReset = true
                if (ev.pointerCount == 2) {
                    activePointer = 0
                    lastY = initialDownY
                } else if (activePointer == ev.actionIndex) {
                    activePointer = 0
                    lastY = initialDownY
                } else {
                    activePointer = ev.pointerCount - 2
                }
            }

            // The newest finger takes over the drag.
            MotionEvent.ACTION_POINTER_DOWN -> {
                activePointer = ev.actionIndex
                lastY = ev.getY(activePointer)
                needsReset = true
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Stores the RefreshFooter, marks the layout as a footer and gives the footer its parent;
     * disallowBounce is read only at this point, so setting it later does not reach
     * setCanTranslation.
     */
    fun attachFooter(footer: RefreshFooter?,parentLayout: ViewGroup?) {
        this.footer = footer
        this.isFooter = true
        this.footer?.let {
            it.setParent(parentLayout)
            if (disallowBounce) {
                it.setCanTranslation(false)
            }
        }
    }

    /** Binds a pull-to-refresh header: the footer's drag rules, pulled down from the top. */
    fun setHeaderView(header: RefreshFooter?, parentLayout: ViewGroup?) {
        attachFooter(header, parentLayout)
        // Must come after attachFooter, which sets isFooter to true.
        isFooter = false
    }

    /** A header refresh has started and setRefreshCompleted has not ended it yet. */
    fun isRefreshing(): Boolean = callbackFired && !isFooter

    /** A footer load has started and setRefreshCompleted has not ended it yet. */
    fun isLoadingMore(): Boolean = callbackFired && isFooter

    /** Starts a header refresh as if pulled past the threshold: the layout settles there and calls back. */
    fun autoRefresh() {
        val header = footer ?: return
        // Does nothing without a header, in footer mode, or while a load is already running.
        if (callbackFired || isFooter) {
            return
        }
        header.startLoading()
        // Clears isAnimating so computeScroll can run this scroll and fire the callback once the
        // header reports shouldStartLoading.
        isAnimating = false
        scroller?.startScroll(0, scrollY, 0, -(scrollY + dragDistanceThreshold), 417)
        invalidate()
    }

    /**
     * Ends a header refresh or footer load: it tells the footer, clears the one-shot latch and
     * isAnimating, then returns to rest. With disallowBounce it resets the offset, since the
     * layout never scrolled; otherwise it runs a 500 ms scroll to 0, queued through the footer's
     * post.
     */
    fun setRefreshCompleted() {
        footer?.finishLoading()
        callbackFired = false
        isAnimating = false
        if (disallowBounce) {
            offset = 0f
            footer?.onOffsetChanged(0f)
        } else {
            footer?.post {
                scroller?.startScroll(0, scrollY, 0, -scrollY, 500)
                invalidate()
            }
        }
    }

    /**
     * On release with the layout displaced, takes the event away from the children, who then get a
     * cancel instead of the up, so a drag does not end in a child click.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (offset != 0f) {
                    return true
                }
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

   /**
    * Makes this layout and each child clickable so that a touch starting on them is consumed on
    * down and the later moves keep coming through dispatchTouchEvent; the height recorded here is
    * the viewHeight that applyDrag divides by.
    */
   override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        this.isClickable = true
        for (i in 0 until this.childCount) { // 遍历接入的视图
            if (getChildAt(i) != null && getChildAt(i).isClickable == false) {
                getChildAt(i).isClickable = true
            }
        }
        viewHeight = h.toFloat()
    }

    /**
     * Receives startLoadingMore, either from computeScroll or from a release with bounce
     * disallowed.
     */
    fun setBounceCallBack(callback: BounceCallback?) {
        bounceCallback = callback
    }

    fun setDampingCoefficient(coefficient: Float) {
        dampingCoefficient = coefficient
    }

    /**
     * Supplies isWithinBounds, which decides whether a move may drag or is forwarded to the
     * children.
     */
    fun setEventForwardingHelper(helper: SwipeDetector?) {
        eventForwarder = helper
    }

    companion object {
    }
}
