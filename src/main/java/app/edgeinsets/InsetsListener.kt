package app.edgeinsets

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

/**
 * Applies window insets only when they differ from the last applied ones.
 */
abstract class InsetsListener : OnApplyWindowInsetsListener {
    private var lastInsets: WindowInsetsCompat? = null

    abstract fun applyInsets(view: View, insets: WindowInsetsCompat)

    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // Equal insets skip applyInsets, so repeated dispatches do no work. Insets are returned
        // unconsumed either way.
        if (lastInsets != insets) {
            lastInsets = insets
            applyInsets(v, insets)
        }
        return insets
    }
}
