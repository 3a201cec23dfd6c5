/*
 * Decides whether gesture navigation is on by reading secure settings, with the key chosen by SDK
 * level. It combines that with StatusBarUtils' taskbar check to tell whether a view needs a
 * navigation bar.
 */
package com.velvatra.common.utils

import android.content.ContentResolver
import android.content.Context
import android.provider.Settings
import android.view.View
import com.oplus.wrapper.view.View as WrappedView

/**
 * Android 导航栏相关工具类
 */
object NavigationModeUtils {
    private fun isNavigationModeGesture(cr: ContentResolver): Boolean {
        return Settings.Secure.getInt(cr, "navigation_mode", 0) == 2
    }

    private fun isNavigationGestureEnabled(cr: ContentResolver): Boolean {
        return Settings.Secure.getInt(cr, "navigation_gesture", 0) == 1
    }

    /**
     * 判断手势导航开关是否打开
     *
     * @param context 用于获取 [android.content.ContentResolver]
     */
    @JvmStatic
    fun isGestureNavigationEnabled(context: Context): Boolean {
        // From SDK 31 the navigation_mode key must equal 2, and on older versions
        // navigation_gesture must equal 1; an absent key reads as 0, giving false.
        return if (VersionUtils.isSdkAtLeast31()) {
            isNavigationModeGesture(context.contentResolver)
        } else {
            isNavigationGestureEnabled(context.contentResolver)
        }
    }

    /**
     * 手势导航开启且任务栏未显示时返回 true
     */
    @JvmStatic
    fun isNavigationBarNeeded(view: View?): Boolean {
        if (view == null) {
            return false
        }
        val ctx = view.context
        if (!isGestureNavigationEnabled(ctx)) {
            return false
        }
        return !StatusBarUtils.isTaskbarDisplayed(view)
    }

    /**
     * 通过 View 所在 ViewRootImpl 的根视图判断是否全屏手势模式
     *
     * @param view
     */
    @JvmStatic
    fun isViewInFullScreen(view: View): Boolean {
        // Returns what StatusBarUtils.isTaskbarDisplayed reports for the root view of the view's
        // ViewRootImpl. A missing ViewRootImpl or root view, or any Throwable from the wrapper,
        // gives false.
        return try {
            WrappedView(view).viewRootImpl?.let { viewRootImpl ->
                viewRootImpl.view?.let {
                    StatusBarUtils.isTaskbarDisplayed(it)
                }
            } ?: false
        } catch (e: Throwable) {
            false
        }
    }
}
