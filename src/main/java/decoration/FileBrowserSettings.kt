package decoration

import android.app.Activity
import com.velvatra.common.utils.WindowUtils

/** Column counts of the file grids. */
object FileBrowserSettings {
    private const val SPAN_COUNT_SMALL = 4
    private const val SPAN_COUNT_MEDIUM = 6
    private const val SPAN_COUNT_LARGE = 8

    /** Columns of the recent files grid for the activity's window size: 4 small, 6 medium, 8 large. */
    @JvmStatic
    fun getSpanCount(activity: Activity?): Int = when (WindowUtils.getCurrentWindowType(activity)) {
        WindowUtils.TYPE_WINDOW_LARGE -> SPAN_COUNT_LARGE
        WindowUtils.TYPE_WINDOW_MED -> SPAN_COUNT_MEDIUM
        else -> SPAN_COUNT_SMALL
    }
}
