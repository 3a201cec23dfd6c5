package com.velvatra.common.utils

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.StringRes
import com.velvatra.common.MyApplication

/**
 * Short toasts on the application context, from any thread (shown on the main thread). A new toast
 * replaces the one still showing; currentToast gives the last one shown, so a caller can cancel it.
 */
object ToastUtils {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    @Volatile
    private var lastToast: Toast? = null

    @JvmStatic
    fun currentToast(): Toast? = lastToast

    @JvmStatic
    fun show(text: CharSequence?) {
        if (text.isNullOrEmpty()) {
            return
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { show(text) }
            return
        }
        lastToast?.cancel()
        lastToast = Toast.makeText(MyApplication.getAppContext(), text, Toast.LENGTH_SHORT).apply { show() }
    }

    @JvmStatic
    fun show(@StringRes resId: Int) {
        show(MyApplication.getAppContext().getString(resId))
    }

    @JvmStatic
    fun showToast(text: CharSequence?) = show(text)

    @JvmStatic
    fun showToast(@StringRes resId: Int) = show(resId)

    @JvmStatic
    fun showToastText(text: CharSequence?) = show(text)

    @JvmStatic
    fun showToastRes(@StringRes resId: Int) = show(resId)

    @JvmStatic
    fun showRes(@StringRes resId: Int) = show(resId)

    @JvmStatic
    fun showShort(@StringRes resId: Int) = show(resId)

    @JvmStatic
    fun showShortToast(@StringRes resId: Int) = show(resId)

    @JvmStatic
    fun showInfo(@StringRes resId: Int) = show(resId)

    @JvmStatic
    fun showInfoToast(@StringRes resId: Int) = show(resId)

    @JvmStatic
    fun showErrorToast(@StringRes resId: Int) = show(resId)
}
