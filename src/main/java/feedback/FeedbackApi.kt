package feedback

import android.app.Activity

/**
 * The feedback module's service, as RouterUtil looks it up by name ("FeedBack"); this program binds none.
 */
interface FeedbackApi {
    /** Opens the feedback screen from the activity. */
    fun startFeedback(activity: Activity)
}
