package com.velvatra.common.utils

import android.view.View
import android.view.Window
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Hands a screen the window insets of its view each time they change, with whether the taskbar
 * is shown at the bottom.
 */
class WindowInsetsHelper {

    fun applyWindowInsets(
        view: View,
        window: Window,
        onInsets: (view: View, insets: WindowInsetsCompat, taskBarShown: Boolean) -> Unit
    ) {
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            onInsets(v, insets, StatusBarUtils.isTaskbarDisplayed(v))
            insets
        }
        ViewCompat.requestApplyInsets(window.decorView)
    }
}
