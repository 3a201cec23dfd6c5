/*
 * Classifies the app window into three width types (1 small, 2 medium, 3 large) and answers
 * screen-shape questions for layout code. getWindowSizeType works from dp values the caller
 * supplies, while getCurrentWindowType asks the COUI ResponsiveUIConfig for the live window type.
 * isPadScreen prefers an activity's flexible-window state and falls back to configuration dp
 * values. No state is kept between calls.
 */
package com.velvatra.common.utils

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.view.WindowManager
import com.coui.appcompat.grid.COUIResponsiveUtils
import com.coui.responsiveui.config.ResponsiveUIConfig
import com.coui.responsiveui.config.UIConfig
import com.velvatra.common.MyApplication
import com.oplus.flexiblewindow.FlexibleWindowManager
import app.compat.FeatureCompat

object WindowUtils {

    private const val TAG = "WindowUtils"
    const val TYPE_WINDOW_SMALL = 1
    const val TYPE_WINDOW_MED = 2
    const val TYPE_WINDOW_LARGE = 3


    /**
     * 开发者可通过获取宽度类型来决定一些行为。
     * @param windowWidth 应用窗口宽（dp）
     * @param windowHeight 应用窗口高（dp）
     * @return 断点类型，宽度类型共有小、中、大窗三种。
     */
    @JvmStatic
    fun getWindowSizeType(windowWidth: Int, windowHeight: Int): Int {
        //NON-PAD直接判定为SMALL
        if (FeatureCompat.isNotTabletOrFold()) {
            // Examples on a tablet or fold: width 500 gives small, 700 with height 800 gives
            // medium, 700 with height 1000 gives large, and 900 gives large regardless of height.
            return TYPE_WINDOW_SMALL
        } else if (windowWidth < 600) { //一般认为小于600dp为手机，包括横屏模式下的手机。
            return TYPE_WINDOW_SMALL
        } else if (windowWidth < 840) { //大于等于600dp，小于840dp时，高度小于900dp为中屏。
            return if (windowHeight < 900) {
                TYPE_WINDOW_MED
            } else {
                TYPE_WINDOW_LARGE
            }
        } else { //大于等于840dp，认为都是大屏。
            return TYPE_WINDOW_LARGE
        }
    }

    @JvmStatic
    fun getWindowHeight(context: Context):Int{
        // getRealSize gives the full display size without subtracting system bars. If there is no
        // display, the point stays at 0 and 0 is returned.
        val windowManager: WindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.getDefaultDisplay()
        val outPoint = Point()
        display?.getRealSize(outPoint)
        return outPoint.y
    }

    /**
     * A null context or null configuration compares unequal, so the result is false.
     */
    @JvmStatic
    fun isLandscape(context: Context?): Boolean {
        return context?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    @JvmStatic
    fun isSmallScreen(context: Context): Boolean {
        return COUIResponsiveUtils.isSmallScreenDp(context.resources.configuration.screenWidthDp)
    }

    /**
     * True only when the window is medium or large and the OS is not a large-screen OS.
     */
    @JvmStatic
    fun isSplitLayoutEnabled(context: Context): Boolean {
        val isLargeScreenOs = FeatureCompat.isLargeScreenOs()
        val currentWindowType = getCurrentWindowType(context)
        return currentWindowType != TYPE_WINDOW_SMALL && !isLargeScreenOs
    }

    @JvmStatic
    fun isPadScreen(context: Context?): Boolean {

        // Without an Activity argument, this falls back to the first entry of
        // MyApplication.getCachedList().
        val activity = (if (context is Activity) context
        else MyApplication.getCachedList().firstOrNull() as? Activity)

        // The screen-size check is used only when an activity exists and its flexible-window state
        // is not -1. Otherwise the configuration dp check below decides.
        if (activity != null
            && !isFlexibleWindowInvalid(activity)) {
            return !isSmallScreen(activity)
        }

        val widthDp = context?.resources?.configuration?.screenWidthDp ?: 0
        val smallestWidthDp = context?.resources?.configuration?.smallestScreenWidthDp ?: 0
        FileManagerLog.debugWithTag(TAG,
            "screenWidthDP $widthDp smallestScreenWidthDp $smallestWidthDp")

        // False only when both the width rule and the smallest-width rule say narrow. For example,
        // a phone in landscape at width 800 and smallest width 400 gives false. A null context
        // with no cached activity reads 0 and 0, which also gives false.
        return if ((FeatureCompat.isNotTabletOrFold() || widthDp < 600) && smallestWidthDp < 600){
            false
        }else{
            true
        }
    }

    @JvmStatic
    fun getCurrentWindowType(context: Context?): Int {
        // Without a context this falls back to small instead of querying the responsive config.
        if (context == null) {
            return TYPE_WINDOW_SMALL
        }
        val windowType = ResponsiveUIConfig.getDefault(context)?.uiConfig?.value?.windowType

        //未知类型按小窗处理
        val result = when (windowType) {
            UIConfig.WindowType.SMALL -> {
                TYPE_WINDOW_SMALL
            }
            UIConfig.WindowType.MEDIUM -> {
                TYPE_WINDOW_MED
            }
            UIConfig.WindowType.LARGE -> {
                TYPE_WINDOW_LARGE
            }
            else -> {
                TYPE_WINDOW_SMALL
            }
        }
        FileManagerLog.debugWithTag(TAG,
            "getCurrentWindowType $windowType -》 result:$result")
        return result
    }

    @JvmStatic
    fun getFlexibleWindowState(activity: Activity): Int {
        // -1 is returned below OS 15, so isFlexibleWindowInvalid is always true there.
        if (!VersionUtils.isAtLeastOs15()) {
            return -1
        }
        val state: Int = FlexibleWindowManager.getInstance().getFlexibleWindowState(activity)
        FileManagerLog.warnWithTag(TAG, "getWindowState $state")
        return state
    }

    @JvmStatic
    fun isFlexibleWindowInvalid(activity: Activity) : Boolean {
        // Only the value -1 counts as invalid; any other state, including ones returned by the
        // manager, counts as valid.
        return -1 == getFlexibleWindowState(activity)
    }
}
