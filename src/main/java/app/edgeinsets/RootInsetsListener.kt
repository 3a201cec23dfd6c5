/*
 * Pads a root view from the system bar insets: left and right always, bottom only outside gesture
 * navigation, with the top padding left as it was. It then reports the applied bottom padding and,
 * under gesture navigation, the bar height to the BottomPaddingUpdater. InsetsListener calls
 * applyInsets only when the insets differ from the last ones.
 */
package app.edgeinsets

import android.view.View
import androidx.core.view.WindowInsetsCompat
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.StatusBarUtils

/**
 * @Description  根布局inset更新
 */
open class RootInsetsListener(private val updatePaddingBottom: BottomPaddingUpdater): InsetsListener() {
    companion object {
        const val TAG = "RootViewPersistentInsetsCallback"
    }

    override fun applyInsets(v: View, insets: WindowInsetsCompat) {
        val systemInsets =
            insets.getInsets(WindowInsetsCompat.Type.systemBars())

        val hideNav = StatusBarUtils.isGestureNavMode()
        // Example: bottom inset 48 in gesture mode gives paddingBottom 0 and navPaddingBottom 48;
        // outside gesture mode it gives 48 and 0.
        var paddingBottom = if (hideNav) {
            0
        } else {
            systemInsets.bottom
        }

        val left = systemInsets.left
        val right = systemInsets.right

        // The top is not taken from the insets, so status bar space stays with whatever set this
        // padding before.
        val paddingTop = v.paddingTop
        v.setPadding(left, paddingTop, right, paddingBottom)
        var navPaddingBottom = 0
        if (StatusBarUtils.isGestureNavMode()){
            navPaddingBottom = systemInsets.bottom
        }
        FileManagerLog.debugWithTag(
            TAG, "onApplyInsets" + " " + "paddingBottom $paddingBottom" + ", navPaddingBottom $navPaddingBottom"
        );
        updatePaddingBottom.onPaddingBottomChanged(paddingBottom, navPaddingBottom)
    }
}
