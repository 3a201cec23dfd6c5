package com.ixlalor.filemanager

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.greenrobot.eventbus.EventBus
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The first view under [view] (itself included) that shows [text], as a user finds a button or row. */
fun findByText(view: View, text: String): View? = when {
    view is TextView && view.text.toString() == text -> view
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findByText(view.getChildAt(it), text) }
    else -> null
}

/** A finger's tap on the middle of [view], given to its window (lists take it as a row tap). */
fun tap(view: View) {
    val at = IntArray(2).also { view.getLocationInWindow(it) }
    val x = at[0] + view.width / 2f
    val y = at[1] + view.height / 2f
    val down = SystemClock.uptimeMillis()
    view.rootView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    view.rootView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
}

/**
 * EventBus brings events posted off the main thread to the screens through one message on the main looper at a time.
 * An earlier test that ended with that message queued (Robolectric empties the queue between tests) left the bus
 * waiting for it for good; this hands the bus its message, so such events reach this test's screens again.
 */
fun resumeEventBusMainThreadPosts() {
    val poster = EventBus::class.java.getDeclaredField("mainThreadPoster").apply { isAccessible = true }
    (poster.get(EventBus.getDefault()) as Handler).sendEmptyMessage(0)
    shadowOf(Looper.getMainLooper()).idle()
}
