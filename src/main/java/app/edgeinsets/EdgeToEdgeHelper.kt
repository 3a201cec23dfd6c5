/*
 * Stateless helpers for drawing a window under the system bars: one call makes the status and
 * navigation bars transparent with content behind them, others let content fill the display
 * cutout, choose bar icon appearance and read night mode. The insets part installs a
 * RootInsetsListener on a view, which pads it and reports bottom padding to a
 * BottomPaddingUpdater; clearInsetsListener removes it again. Each window or view method does
 * nothing when given null.
 */
package app.edgeinsets

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat

/**
 * @Description 实现沉浸式导航栏状态栏
 */
@SuppressLint("StatusBarEdgeToEdge")
object EdgeToEdgeHelper {

    fun applyEdgeToEdge(window: Window?) {
        window?.apply {
            // With decor fitting off, the window no longer pads content for the bars, so views
            // must apply insets themselves, which setBottomPaddingUpdater arranges.
            WindowCompat.setDecorFitsSystemWindows(this, false)
            statusBarColor = Color.TRANSPARENT
            navigationBarColor = Color.TRANSPARENT
            // Turning off contrast enforcement stops the system adding a scrim, so the bars stay
            // fully transparent.
            isStatusBarContrastEnforced = false
            isNavigationBarContrastEnforced = false
        }
    }

    /**
     * 设置刘海屏
     */
    fun setShortEdges(window: Window?) {
        // ALWAYS lets the window extend into the cutout area on every edge.
        window?.let { it.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS }
    }

    /**
     * setup Dark or light status bar icons
     */
    fun setLightStatusBarIcons(window: Window?, darkeEdgeToEdge: Boolean) {
        // A true value asks for dark icons on both bars, as suited to a light background; the same
        // flag drives status and navigation bars.
        window?.let { WindowCompat.getInsetsController(it, it.decorView).isAppearanceLightStatusBars = darkeEdgeToEdge  }
        window?.let { WindowCompat.getInsetsController(it, it.decorView).isAppearanceLightNavigationBars = darkeEdgeToEdge }
    }

    /**
     * detect whether dark night mode or not
     */
    fun isDarkMode(context: Context?): Boolean {
        // Masks uiMode down to the night bits; with a null context the chain yields null, which
        // never equals UI_MODE_NIGHT_YES, so the result is false.
        val currentNightMode = context?.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)
        return currentNightMode == Configuration.UI_MODE_NIGHT_YES
    }

    fun setBottomPaddingUpdater(view: View?, updatePaddingBottom: BottomPaddingUpdater) {
        // Replaces any insets listener already set on the view, since a view keeps only one.
        view?.let { ViewCompat.setOnApplyWindowInsetsListener(it,RootInsetsListener(updatePaddingBottom)) }
    }


    fun clearInsetsListener(view: View?) {
        view?.let { ViewCompat.setOnApplyWindowInsetsListener(it,null) }
    }
}
