package config

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import java.lang.ref.WeakReference

/**
 * The app's display configuration: the screens and dialogs register with it, and it tells
 * whether the dark theme is on.
 */
class ConfigManager private constructor() {
    private var appContext: Context? = null
    private val activities = ArrayList<WeakReference<Activity>>()

    fun init(context: Context) {
        if (appContext == null) {
            appContext = context.applicationContext
        }
    }

    fun register(activity: Activity) {
        init(activity)
        synchronized(activities) {
            activities.removeAll { it.get() == null || it.get() === activity }
            activities.add(WeakReference(activity))
        }
    }

    /** Called on a context (such as a dialog's themed wrapper) before anything is built from it. */
    fun apply(context: Context) {
        init(context)
    }

    fun isDarkTheme(context: Context): Boolean =
        (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES

    companion object {
        private val INSTANCE by lazy { ConfigManager() }

        @JvmStatic
        fun getInstance(): ConfigManager = INSTANCE
    }
}
