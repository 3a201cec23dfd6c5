package com.velvatra.setting.helper

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.view.View
import android.view.ViewGroup

/**
 * The page set-up the settings screens share: the app bar under the status bar, a transparent
 * status bar with icons that suit the theme, the window position a flexible window opens from,
 * and starting a settings page.
 */
object SettingUiHelper {

    /** Places the app bar (with its toolbar) below the status bar; runs again on a config change. */
    @JvmStatic
    fun updateToolbarLayout(
        toolbar: View,
        appBarLayout: View,
        decorView: View,
        configuration: Configuration,
        activity: Activity
    ) {
        val statusBarHeight = statusBarHeight(activity)
        appBarLayout.setPadding(appBarLayout.paddingLeft, statusBarHeight, appBarLayout.paddingRight, appBarLayout.paddingBottom)
        toolbar.requestLayout()
    }

    /** Draws behind a transparent status bar, with dark icons on a light theme. */
    @JvmStatic
    fun initDecorView(decorView: View, activity: Activity) {
        activity.window.statusBarColor = Color.TRANSPARENT
        val night = (activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        @Suppress("DEPRECATION")
        var flags = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        @Suppress("DEPRECATION")
        flags = if (night) flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv() else flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        @Suppress("DEPRECATION")
        decorView.systemUiVisibility = flags
    }

    /** The horizontal position on screen of the window a flexible window is opened from. */
    @JvmStatic
    fun getFlexiblePosition(decorView: ViewGroup): Int {
        val location = IntArray(2)
        decorView.getLocationOnScreen(location)
        return location[0]
    }

    /** Starts a settings page; false when no activity answers the intent. */
    @JvmStatic
    fun startActivitySafely(activity: Activity?, intent: Intent): Boolean {
        if (activity == null) {
            return false
        }
        return try {
            activity.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    private fun statusBarHeight(activity: Activity): Int {
        val id = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) activity.resources.getDimensionPixelSize(id) else 0
    }
}
