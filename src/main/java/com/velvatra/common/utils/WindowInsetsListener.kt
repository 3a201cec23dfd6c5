/*
 * Calls onInsetsChanged only when the insets differ from the previous ones by equals, and always
 * returns the insets unchanged.
 */
package com.velvatra.common.utils

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

abstract class WindowInsetsListener : OnApplyWindowInsetsListener {
    private var lastInsets: WindowInsetsCompat? = null
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        if (lastInsets != insets) {
            lastInsets = insets
            onInsetsChanged(v,insets)
        }
        return insets
    }

    abstract fun onInsetsChanged(v: View?,insets: WindowInsetsCompat)
}
