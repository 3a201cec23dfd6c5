package pagehelper

import android.app.Activity
import android.os.SystemClock
import java.lang.ref.WeakReference

/**
 * Follows one page's visible time between [resume] and [pause]. Statistics go nowhere (the
 * statistics SDK is a stand-in), so the time is only kept for the page.
 */
class PageStatisticsHelper(private val listener: Listener) {
    /** What the page is told by its helper. */
    interface Listener {
        fun onBackToTop()
    }

    private var activityRef: WeakReference<Activity>? = null
    private var resumedAt = 0L

    /** The time the page has been visible, in milliseconds. */
    var visibleTime = 0L
        private set

    fun attach(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    fun resume() {
        resumedAt = SystemClock.elapsedRealtime()
    }

    fun pause() {
        if (resumedAt > 0L) {
            visibleTime += SystemClock.elapsedRealtime() - resumedAt
            resumedAt = 0L
        }
    }
}
