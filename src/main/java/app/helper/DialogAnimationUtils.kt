/*
 * Picks a dialog's window animation style and gravity from screen width and whether an anchor view
 * is given. Both choices rest on isLargeScreen, so changing its threshold moves dialogs between
 * the bottom, centered and anchored layouts together.
 */
package app.helper

import android.content.Context
import android.view.Gravity
import android.view.View
import androidx.annotation.StyleRes

/*
 * Dialog动画和位置计算工具方法
 */

/**
 * 获取Dialog动画样式
 * @param context 上下文
 * @param autoShowKeyboard 是否自动显示键盘
 * @param anchorView 锚点视图（用于大屏popup模式）
 * @return 动画样式资源ID
 */
@StyleRes
fun getAnimationStyle(
    context: Context,
    autoShowKeyboard: Boolean = false,
    anchorView: View? = null
): Int {
    // Branches are tried top to bottom. For example, autoShowKeyboard=true with no anchor gets the
    // keyboard style even on a large screen, while with an anchor it falls through to the size
    // checks.
    return when {
        autoShowKeyboard && anchorView == null -> com.support.appcompat.R.style.Animation_COUI_Dialog_AutoShowKeyboard
        !isLargeScreen(context) -> com.support.appcompat.R.style.Animation_COUI_Dialog
        anchorView != null -> com.support.popuplist.R.style.Animation_COUI_PopupListWindow
        else -> com.support.appcompat.R.style.Animation_COUI_Dialog_Alpha
    }
}

/**
 * 获取Dialog位置
 * @param context 上下文
 * @param anchorView 锚点视图（用于确定弹窗位置）
 * @return 位置值
 */
fun getDialogGravity(
    context: Context,
    anchorView: View? = null
): Int {
    return if (isLargeScreen(context)) {
        // 大屏幕下，如果有锚点则左上，否则居中
        if (anchorView != null) Gravity.TOP or Gravity.LEFT
        else Gravity.CENTER
    } else {
        Gravity.BOTTOM
    }
}

/**
 * 判断是否为大屏幕（最小屏幕宽度>=480dp）
 */
fun isLargeScreen(context: Context): Boolean {
    // smallestScreenWidthDp is the smaller of the two screen dimensions, so a phone stays small in
    // landscape too.
    return context.resources.configuration.smallestScreenWidthDp >= 480
}
