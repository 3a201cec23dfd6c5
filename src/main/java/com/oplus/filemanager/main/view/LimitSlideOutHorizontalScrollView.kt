/*
 * Decides, gesture by gesture, whether this horizontal scroller or its parent gets the touch
 * stream. On ACTION_DOWN it claims the gesture from the parent. If overscrolling is allowed, it
 * also asks the hosting MainActivity to stop its view pager. ACTION_MOVE hands the gesture back
 * once movement passes the touch slop mostly vertically, and ACTION_UP or ACTION_CANCEL turns the
 * pager back on. onLayout switches overScrollMode to OVER_SCROLL_NEVER when the content is barely
 * wider than the view, and dispatch then releases the parent on every later event.
 */
package com.oplus.filemanager.main.view

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import com.velvatra.common.DimenRes
import com.velvatra.common.utils.FileManagerLog
import com.oplus.filemanager.main.ui.MainActivity
import kotlin.math.abs
import android.widget.HorizontalScrollView

class LimitSlideOutHorizontalScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0,
) : HorizontalScrollView(context, attrs, defStyleAttr, defStyleRes) {
    /**
     * Taken from the first child in onFinishInflate; while it is null, dispatchTouchEvent skips
     * all gesture handling.
     */
    var mContentView: ViewGroup? = null
    /**
     * This class only cancels it, through cancelAnimator on detach; it is assigned from outside.
     */
    var mAnimator: ObjectAnimator? = null

    /**
     * Recorded only at ACTION_DOWN, so distances are measured from the gesture start and add up
     * across moves.
     */
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    private val touchSlop: Int
    /**
     * Both flags reset on each ACTION_DOWN and, once true, stay true for the rest of that gesture.
     */
    private var isHorizontalMoved = false
    private var isMoved = false

    init {
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        isFillViewport = true
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (mContentView == null) {
            return super.dispatchTouchEvent(ev)
        }
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                isHorizontalMoved = false
                isMoved = false
                lastTouchX = ev.x
                lastTouchY = ev.y
                // Claims the gesture at once so the parent cannot intercept before the direction
                // is known.
                parent.requestDisallowInterceptTouchEvent(true)
                // onLayout leaves OVER_SCROLL_ALWAYS only when the content can really scroll, and
                // only then is the pager stopped.
                if (overScrollMode == View.OVER_SCROLL_ALWAYS) {
                    setViewPagerScrollEnabled(context, false)
                }
            }

            MotionEvent.ACTION_MOVE -> {
                // The content fits, so the parent may take the gesture.
                if (overScrollMode == View.OVER_SCROLL_NEVER) {
                    parent.requestDisallowInterceptTouchEvent(false)
                    return super.dispatchTouchEvent(ev)
                }
                val nowTouchX = ev.x
                val nowTouchY = ev.y
                val differenceTouchX = abs(nowTouchX - lastTouchX)
                val differenceTouchY = abs(nowTouchY - lastTouchY)

                // Example with touchSlop 8: dx 10 and dy 4 counts as horizontal, while dx 4 and dy
                // 10 counts as vertical and releases the parent; equal distances also count as
                // vertical.
                if (differenceTouchX >= touchSlop || differenceTouchY >= touchSlop) {
                    isMoved = true
                    if (differenceTouchX - differenceTouchY > 0f) {
                        isHorizontalMoved = true
                    }
                }
                if (isMoved && !isHorizontalMoved) {//滑动时垂直移动,放开父view
                    parent.requestDisallowInterceptTouchEvent(false)
                    return super.dispatchTouchEvent(ev)
                }
                //水平方向移动,捕获事件,不给父view的父滑动
                parent.requestDisallowInterceptTouchEvent(true)
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (overScrollMode == View.OVER_SCROLL_NEVER) {
                    parent.requestDisallowInterceptTouchEvent(false)
                    return super.dispatchTouchEvent(ev)
                }

                if (isHorizontalMoved) {//用户滑动水平方向，捕获事件
                    parent.requestDisallowInterceptTouchEvent(true)
                } else {
                    // A tap that never passed the slop keeps the parent blocked, but a vertical
                    // drag lets it intercept again.
                    parent.requestDisallowInterceptTouchEvent(!isMoved)
                }
                FileManagerLog.info(
                    TAG,
                    "MotionEvent is ${ev.actionMasked} mIsMoved:$isMoved mIsHorizontalMoved:$isHorizontalMoved"
                )
                // Runs at the end of every gesture, even one whose ACTION_DOWN did not stop the
                // pager.
                setViewPagerScrollEnabled(context, true)
            }

            else -> {
                // Other actions, such as extra pointers going down or up, take the same path as
                // ACTION_UP and turn the pager back on while fingers may still be down.
                if (overScrollMode == View.OVER_SCROLL_NEVER) {
                    parent.requestDisallowInterceptTouchEvent(false)
                    return super.dispatchTouchEvent(ev)
                }
                if (isHorizontalMoved) {//用户滑动水平方向，捕获事件
                    parent.requestDisallowInterceptTouchEvent(true)
                } else {
                    parent.requestDisallowInterceptTouchEvent(!isMoved)
                }
                FileManagerLog.info(
                    TAG,
                    "else mIsMoved:$isMoved mIsHorizontalMoved:$isHorizontalMoved"
                )
                setViewPagerScrollEnabled(context, true)
            }
        }
        // Every path still hands the event to HorizontalScrollView, so scrolling itself is
        // unchanged and only parent interception is steered.
        return super.dispatchTouchEvent(ev)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        cancelAnimator()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        FileManagerLog.info(TAG, "onFinishInflate mContentView:$mContentView")
        if (childCount > 0) {
            // The first child must be a ViewGroup, otherwise this cast throws.
            mContentView = getChildAt(0) as ViewGroup//限制只能有一个子view
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        val diffSize = resources.getDimensionPixelSize(DimenRes.dimen_8dp)
        // Reset on each layout so the mode follows the current width; if diffSize were 24px,
        // content 1010px wide in a 1000px view gives 10 ≤ 24 and becomes OVER_SCROLL_NEVER.
        overScrollMode = View.OVER_SCROLL_ALWAYS
        mContentView?.let {
            if (it.measuredWidth - width <= diffSize) {
                overScrollMode = View.OVER_SCROLL_NEVER
            }
        }
    }

    fun cancelAnimator() {
        if (mAnimator?.isRunning == true) {
            mAnimator?.cancel()
        }
    }


    fun setViewPagerScrollEnabled(context: Context, enabled: Boolean) {
        // Uses the context passed in; with any other context this only logs.
        if (context is MainActivity) {
            context.setViewPagerScrollEnabled(enabled)
        }
        FileManagerLog.info(TAG, "setViewPagerScrollEnabled:$enabled")
    }

    companion object {
        private const val TAG = "LimitSlideOutHorizontalScrollView"
    }
}
