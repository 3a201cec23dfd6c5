package labeltips

import android.app.Activity
import android.content.Context
import android.view.View
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * One label hint per activity. A hint is shown at most a given number of times (counted per text
 * in the app's preferences), just below its anchor view.
 */
object LabelTipsHelper {
    private const val PREFS = "label_tips"
    private val views = WeakHashMap<Activity, WeakReference<LabelTipsView>>()

    @JvmStatic
    fun getTipsView(activity: Activity): LabelTipsView =
        views[activity]?.get() ?: LabelTipsView(activity).also { views[activity] = WeakReference(it) }

    internal fun remove(activity: Activity) {
        views.remove(activity)
    }

    @JvmStatic
    fun showTips(view: LabelTipsView?, anchor: View?, textRes: Int, maxShowCount: Int, height: Int) {
        view ?: return
        val context = anchor?.context ?: return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val key = "shown_$textRes"
        val count = prefs.getInt(key, 0)
        if (count >= maxShowCount) {
            return
        }
        prefs.edit().putInt(key, count + 1).apply()
        val location = IntArray(2)
        anchor.getLocationInWindow(location)
        view.show(context.getString(textRes), location[1] + anchor.height, height)
    }

    @JvmStatic
    fun hideTips(view: LabelTipsView?) {
        view?.hide()
    }
}
