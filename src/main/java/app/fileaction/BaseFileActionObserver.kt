/*
 * Turns action results, each a pair of an Int code and some data, into dialogs, toasts and
 * callbacks on a screen that is held only weakly. onNotify feeds resultListener, which records the
 * code, lets subclasses take the result first through interceptResult and onChanged, and then
 * dispatches by code. Depending on the code it dismisses, schedules or updates the progress
 * dialog, shows a message, or calls onFailed, onFinished, onCancelled or onCustomResult. The
 * latest code is shared state: a progress dialog scheduled 300 ms earlier is shown only if that
 * code is still -2000 or -2001.
 */
package app.fileaction

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import app.filelist2.ActionCallback
import com.coui.appcompat.progressbar.COUIHorizontalProgressBar
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.ToastUtils
import res.IdRes
import java.lang.ref.WeakReference

abstract class BaseFileActionObserver(context: ContextThemeWrapper) :
    ActionCallback {

    companion object {
        private const val TAG = "BaseFileActionObserver"
    }

    /**
     * A weak reference does not keep the screen from being collected; once it is cleared,
     * resultListener dispatches nothing and no dialog is scheduled.
     */
    protected val contextRef = WeakReference(context)
    /**
     * Runs the delayed progress-dialog show on the main looper; recycle removes every pending
     * post.
     */
    protected val handler = Handler(Looper.getMainLooper())

    /**
     * Code of the most recent result, or 0 when the code is not an Int; showProgressDialog reads
     * it to drop a stale delayed show.
     */
    private var resultCode = 0

    /**
     * The single dialog this observer tracks; dismissDialog always resets it to null.
     */
    protected var dialog: AlertDialog? = null

    /**
     * Told when the user cancels a progress dialog through the back or search key, the cancel
     * button or cancelling the indeterminate dialog.
     */
    var lifecycle: LifecycleCallback? = null

    protected val themeContext: ContextThemeWrapper?
        get() = contextRef.get()

    /** The screen the action runs for, while it is still there. */
    fun getContext(): Context? = contextRef.get()

    /**
     * resultCode is updated even when the screen is gone, so a later delayed show still sees the
     * newest code.
     */
    val resultListener = Observer<Pair<*,*>> {
        resultCode = (it.first as? Int) ?: 0
        val contextTmp = themeContext
        if (contextTmp != null) {
            if (!interceptResult(contextTmp, it)) {
                // For example, -1000 dismisses the dialog and calls onFailed(true, data), while
                // -1001 calls onFailed(false, data); codes not listed are ignored.
                when (it.first) {
                    -2002 -> {
                        dismissDialog()
                    }

                    -2000 -> {
                        scheduleProgressDialog(it.second)
                    }

                    -2001 -> {
                        updateProgress(it.second)
                    }

                    -1001, -1000 -> {
                        dismissDialog()
                        onFailed(it.first == -1000,it.second)
                    }

                    -1002 -> {
                        dismissDialog()
                        onFinished()
                    }
                    -2003 -> {
                        showMessage(it.second)
                    }
                    -3000 -> {
                        onCancelled()
                    }
                    -1003 -> {
                        onCustomResult(contextTmp, it)
                    }
                    else -> {
                    }
                }
            }
        }
    }

    interface LifecycleCallback {
        fun onNotify()
    }

    /**
     * Data for code -2000: indeterminate picks the cancelable dialog, otherwise a progress dialog
     * with max 100, and currentProgress is applied to its bar.
     */
    data class ProgressDialogBean(
        val title: String? = null,
        val indeterminate: Boolean,
        val currentProgress: Int = 0,
    )

    open fun getTag(): String = TAG

    override fun isDialogShowing(): Boolean = dialog?.isShowing == true

    /**
     * Sends the result down the same path used when resultListener is registered as an Observer.
     */
    override fun onNotify(code: Int, data: Any?) = resultListener.onChanged(Pair(code, data))

    override fun onDismissed(){

    }

    override fun onFailed(isCancelled: Boolean, data: Any?){}


    /**
     * Exceptions from dismiss are swallowed and the field is cleared anyway, so repeated calls do
     * nothing.
     */
    fun dismissDialog() {
        try {
            dialog?.dismiss()
        } catch (e: Exception) {
            // failures while dismissing are ignored
        }
        dialog = null
    }

    fun bindLifecycle(lifecycle: LifecycleCallback) {

        this@BaseFileActionObserver.lifecycle = lifecycle
    }

    /**
     * After this, themeContext is null, so resultListener ignores later results apart from
     * updating resultCode.
     */
    protected open fun recycle() {
        LogUtils.debugWithTag(TAG, "recycle")
        dismissDialog()
        lifecycle = null
        contextRef.clear()
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * The 300 ms delay lets a fast result replace resultCode first; the context is held strongly
     * by the posted lambda until it runs or recycle removes it.
     */
    protected fun scheduleProgressDialog(progressData: Any?) {
        dismissDialog()
        val contextTmp = themeContext
        contextTmp?.let { context ->
            handler.postDelayed({
                showProgressDialog(progressData, context)
            }, 300)
        }
    }

    private fun showProgressDialog(progressData: Any?, context: ContextThemeWrapper) {
        // Example: -2000 then -1002 within 300 ms leaves resultCode at -1002, so nothing is shown.
        if (resultCode != -2000 && resultCode != -2001) {
            LogUtils.debugWithTag(TAG, "need not showProgressDialog")
            return
        }
        // Run by the dialog's cancel paths to tell the bound LifecycleCallback.
        val callback = Runnable {
            lifecycle?.onNotify()
        }
        (progressData as? ProgressDialogBean)?.let { progressDialogBean ->
            dismissDialog()
            dialog = if (progressDialogBean.indeterminate) {
                ProgressDialogHelper.createCancelableDialog(context, progressDialogBean.title, callback)
            } else {
                ProgressDialogHelper.createProgressDialog(context, progressDialogBean.title, 100, callback)
            }
            // Only the determinate dialog is shown here.
            if (!progressDialogBean.indeterminate) {
                dialog?.show()
            }
        }
        (progressData as? ProgressDialogBean?)?.let {
            // Sets the starting progress, for instance 40 out of the max 100, if the bar view is
            // found in the dialog's window.
            val progress = dialog?.window?.findViewById<View>(IdRes.progress) as? COUIHorizontalProgressBar
            progress?.let { progressView ->
                progressView.progress = it.currentProgress
            }
        }
    }

    protected fun showMessage(msg: Any?) {
        ToastUtils.showToast(msg as String)
    }

    protected fun updateProgress(toProgress: Any?) {
        // Non-Int data is ignored; only the bar inside the current dialog is changed.
        if (toProgress !is Int) {
            return
        }
        val progress = dialog?.window?.findViewById<View>(IdRes.progress) as? COUIHorizontalProgressBar
        progress?.progress = toProgress
    }

    protected open fun onCustomResult(context: ContextThemeWrapper, result: Pair<*, *>) {}

    protected open fun onFinished() {}

    /** Ends the action from a result a subclass handled itself: success finishes, failure fails (not cancelled). */
    protected fun onFinished(result: Boolean) {
        dismissDialog()
        if (result) onFinished() else onFailed(false, null)
    }
    open fun onCancelled(){}

    // 返回值为true表示拦截了result，不进行处理
    protected open fun interceptResult(context: Context, result: Pair<*, *>): Boolean {
        // A non-Int code becomes 0 before it reaches onChanged.
        return onChanged(context, ((result.first as? Int) ?: 0) to result.second)
    }

    // The same as interceptResult, with an Int code: true means the result was handled here
    open fun onChanged(context: Context, result: Pair<Int, Any?>): Boolean = false
}
