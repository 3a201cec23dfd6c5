package accessibility

import android.view.View
import android.view.accessibility.AccessibilityNodeInfo

/** Accessibility helpers for views. */
object ViewUtils {
    /** Makes accessibility services announce [view] as the widget class [className] (e.g. a Button). */
    @JvmStatic
    fun setAccessibilityClassName(view: View, className: String) {
        view.accessibilityDelegate = object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.className = className
            }
        }
    }
}
