/*
 * Hides the soft keyboard for a TextView's window through the system InputMethodManager, fetched
 * from MyApplication.context on first use.
 */
package com.oplus.labelmanager

import android.os.ResultReceiver
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import com.velvatra.common.MyApplication
import java.lang.ref.WeakReference

object KeyboardUtils {
    private val inputMethodManager by lazy {
        MyApplication.context.getSystemService(InputMethodManager::class.java)
    }

    @JvmStatic
    fun TextView.hideKeyboard(receiver: WeakReference<ResultReceiver>? = null) {
        inputMethodManager.hideSoftInputFromWindow(windowToken, 0, receiver?.get())
    }
}
