// Stands in for the statistics SDK, which can't be had: events and page visits are accepted and sent nowhere.
package statistics

import android.app.Activity
import android.content.Context

object StatisticsSdk {
    @JvmStatic
    fun init(context: Context) {
    }

    @JvmStatic
    fun onResume(activity: Activity) {
    }

    @JvmStatic
    fun onPause(activity: Activity) {
    }

    @JvmStatic
    fun onCommon(context: Context, appId: String, logTag: String, eventId: String, eventMap: Map<String, *>?) {
    }

    @JvmStatic
    fun onEvent(context: Context, appId: String, eventId: String, eventMap: Map<String, *>?) {
    }
}
