/*
 * Watches touch events on a RecyclerView without ever claiming them, passing every event first to
 * handleTouchEvent and then to handleLongPressEvent. handleTouchEvent tracks synergy gestures
 * through downPoint, currentPoint and hasMoved, and starts one remote drag once the finger passes
 * the touch slop. handleLongPressEvent copies PC-originated down events and posts a delayed
 * message on LongPressHandler. That message calls dragFileOnRemote() unless a move past the slop,
 * an up or a cancel removes it first. canLongPress reads the state both methods leave behind, so
 * its answer is meaningful only after the current gesture's events have passed through here.
 */
package com.oplus.filemanager.pcconnect

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.recyclerview.widget.RecyclerView
import app.compat.FeatureCompat
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.FileManagerLog
import kotlin.math.abs

class PCConnectItemTouchInterceptor : RecyclerView.OnItemTouchListener {
    companion object {
        // Squared touch slop, compared against the squared move distance
        private val touchSlopSquaredLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            val touchSlop = ViewConfiguration.get(MyApplication.getContext()).scaledTouchSlop
            touchSlop * touchSlop
        }

        private val touchSlopSquared: Int
            get() = touchSlopSquaredLazy.value
    }

    /**
     * Set on the first over-slop synergy move so that dragFileOnRemote(x, y) is sent at most once
     * per gesture; only a synergy ACTION_DOWN clears it.
     */
    private var hasMoved = false
    /**
     * Private copy of the last PC-originated down event, kept after dispatch for the slop check
     * and canLongPress; it is recycled and replaced on the next such down.
     */
    private var downEvent: MotionEvent? = null
    /**
     * Zeroed on every ACTION_DOWN and on a synergy up or cancel, so outside a synergy gesture both
     * points stay at 0,0.
     */
    private var downPoint = floatArrayOf(0f, 0f)
    private var currentPoint = floatArrayOf(0f, 0f)
    private val handler = LongPressHandler()
    private val longPressTimeout = ViewConfiguration.getLongPressTimeout().toLong()

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        handleTouchEvent(e)
        handleLongPressEvent(e)
    }

    /**
     * Returning false leaves the gesture to the RecyclerView; this listener only observes it.
     */
    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        handleTouchEvent(e)
        handleLongPressEvent(e)
        return false
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
    }

    /**
     * Example for the non-flexible, non-multi-mode branch: a down at (10, 10) and a current point
     * at (11.5, 10) differ by 1.5 on x, which exceeds 1, so the long press is refused; when no
     * synergy gesture was tracked, both points are 0,0 and the long press is allowed.
     */
    fun canLongPress(isMultiMode: Boolean): Boolean {
        // On flexible devices a PC-originated down event always permits a long press; any other
        // event permits it only outside multi mode.
        return if (FeatureCompat.isFlexibleDevice()) {
            if (PCConnectDataHelper.isTouchEventFromPC(downEvent)) {
                true
            } else {
                !isMultiMode
            }
        } else {
            if (isMultiMode) {
                FileManagerLog.debugWithTag(
                    "PCConnectItemTouchInterceptor",
                    "checkViewCanLongPress: Mode=$isMultiMode"
                )
                true
            } else {
                FileManagerLog.debugWithTag(
                    "PCConnectItemTouchInterceptor",
                    "checkViewCanLongPress: dEvent[${downPoint[0]}, ${downPoint[1]}], " +
                            "cEvent[${currentPoint[0]}, ${currentPoint[1]}]"
                )
                if (abs(downPoint[0] - currentPoint[0]) > 1 || abs(downPoint[1] - currentPoint[1]) > 1) {
                    false
                } else {
                    true
                }
            }
        }
    }

    private fun resetController() {
        // Reached only when the delayed long-press message fires; calls dragFileOnRemote with no
        // coordinates.
        PCConnectController.getInstance().dragFileOnRemote()
    }

    fun setPoints(x: Float = 0f, y: Float = 0f) {
        downPoint[0] = x
        downPoint[1] = y
        currentPoint[0] = x
        currentPoint[1] = y
    }

    fun handleTouchEvent(ev: MotionEvent) {
        // Compares the raw action with 0 (ACTION_DOWN), so any new gesture clears both points
        // before the synergy check below.
        if (ev.action == 0) {
            setPoints()
        }
        if (PCConnectDataHelper.isSynergyEvent(ev)
            && PCConnectController.getInstance().isSynergyOn()
        ) {
            when (ev.action) {
                MotionEvent.ACTION_MOVE -> {
                    currentPoint[0] = ev.x
                    currentPoint[1] = ev.y
                    // Each delta is truncated to Int before squaring: with a slop of 8 (squared
                    // 64), a move of (6.9, 5.5) gives 36 + 25 = 61, which does not start a drag.
                    if ((currentPoint[0] - downPoint[0]).toInt() * (currentPoint[0] - downPoint[0]).toInt() +
                        (currentPoint[1] - downPoint[1]).toInt() * (currentPoint[1] - downPoint[1]).toInt() >
                        touchSlopSquared
                    ) {
                        if (downPoint[0] != currentPoint[0] || downPoint[1] != currentPoint[1]) {
                            if (!hasMoved) {
                                hasMoved = true
                                PCConnectController.getInstance()
                                    .dragFileOnRemote(downPoint[0], downPoint[1])
                            }
                        }
                    }
                }
                MotionEvent.ACTION_DOWN -> {
                    hasMoved = false
                    setPoints(ev.x, ev.y)
                }
                MotionEvent.ACTION_CANCEL,
                MotionEvent.ACTION_UP -> {
                    setPoints()
                    // An up or cancel ends the gesture, resetting the points and cancelling any
                    // pending remote loading.
                    PCConnectController.getInstance().cancelLoading()
                }
            }
        }
    }

    fun handleLongPressEvent(ev: MotionEvent) {
        if (PCConnectController.getInstance().isSynergyOn()) {
            if (PCConnectDataHelper.isTouchEventFromPC(ev)) {
                when (ev.action) {
                    MotionEvent.ACTION_DOWN -> {
                        downEvent?.recycle()
                        // A copy is kept because the framework may reuse the incoming event after
                        // dispatch; the delayed message 1000 then stands for the pending long
                        // press.
                        downEvent = MotionEvent.obtain(ev)
                        downEvent?.let {
                            handler.sendEmptyMessageDelayed(1000, longPressTimeout)
                        }
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // Once the message has fired or been removed, further moves are ignored.
                        if (!handler.hasMessages(1000)) {
                            return
                        }
                        downEvent?.let {
                            val dx = (ev.x - it.x).toInt()
                            val dy = (ev.y - it.y).toInt()
                            // Moving beyond the touch slop cancels the pending long press
                            if (dx * dx + dy * dy > touchSlopSquared) {
                                handler.removeMessages(1000)
                            }
                        }
                    }
                    MotionEvent.ACTION_CANCEL,
                    MotionEvent.ACTION_UP -> {
                        handler.removeMessages(1000)
                        PCConnectController.getInstance().cancelLoading()
                    }
                }
            }
        }
    }

    /**
     * Bound to the main looper; it is an inner class so it can reach resetController on the owning
     * interceptor.
     */
    inner class LongPressHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            FileManagerLog.debugWithTag("PCConnectItemTouchInterceptor", "handleMessage what : ${msg.what}")
            super.handleMessage(msg)
            if (msg.what == 1000) {
                resetController()
            }
        }
    }
}
