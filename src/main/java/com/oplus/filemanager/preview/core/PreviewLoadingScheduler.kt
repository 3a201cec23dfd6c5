/*
 * Delays a loading indicator on the main thread so that fast loads never show it.
 * requireShowLoading posts SHOW_LOADING 1000 ms ahead, and dismissLoading cancels that message. If
 * the indicator has already been up, dismissLoading keeps it visible for at least 500 ms before
 * calling hideLoading. Subclasses supply showLoading, hideLoading and loadingStartTime.
 * isLoadingShown marks a pending show and isHideScheduled a pending hide; each is cleared when its
 * message runs or by resetLoading.
 */
package com.oplus.filemanager.preview.core

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import com.velvatra.common.utils.FileManagerLog

/**
 * 预览加载显示/隐藏 延迟调度器。
 *
 * 通过 SHOW / DELAY_HIDE 两种消息延迟展示与隐藏 loading，
 * 具体的展示与隐藏由子类实现。
 */
abstract class PreviewLoadingScheduler : Handler.Callback {

    companion object {
        const val SHOW_LOADING = 1001
        const val DELAY_HIDE_LOADING = 1002

        const val DELAY_TIME_MILLS_SHOW_LOADING = 1000L
        const val DELAY_TIME_MILLS_DISMISS_LOADING = 500L
    }

    /** 子类用于打日志的标识名。 */
    protected abstract val schedulerName: String

    private val logTag by lazy { "PreviewLoadingScheduler($schedulerName)" }
    /**
     * The handler is created lazily on the main looper with this object as callback, so
     * handleMessage, showLoading and hideLoading run on the main thread.
     */
    private val handler: Handler by lazy { Handler(Looper.getMainLooper(), this) }

    /**
     * True while a SHOW_LOADING message is pending, not while the indicator is on screen.
     */
    private var isLoadingShown = false
    private var isHideScheduled = false

    /** 业务隐藏 loading 的处理。 */
    protected abstract fun hideLoading(extra: Any?)

    /** 取得当前 loading 开始时间，用于判断剩余展示时长。为 null 表示 loading 未显示。 */
    protected abstract val loadingStartTime: Long?

    /** SHOW 消息执行时由子类真正展示 loading。 */
    protected abstract fun showLoading()

    /** [dismissLoading] 打印日志时格式化 extra 的提示。子类可覆写以更直观。 */
    protected open fun describeExtra(extra: Any?): String = "$extra"

    fun requireShowLoading() {
        // Skips the call when the indicator is already up or a show is pending, so repeated calls
        // do not push the delay further back.
        if (loadingStartTime != null) return
        if (isLoadingShown) return
        isLoadingShown = true
        FileManagerLog.debugWithTag(logTag, "requireToShowLoading: delay to show")
        handler.sendEmptyMessageDelayed(SHOW_LOADING, DELAY_TIME_MILLS_SHOW_LOADING)
    }

    fun cancelShowLoading() {
        FileManagerLog.debugWithTag(logTag, "cancelToShowLoading")
        isLoadingShown = false
        handler.removeMessages(SHOW_LOADING)
    }

    fun dismissLoading(extra: Any?) {
        // While a delayed hide is pending, further calls are ignored, and their extra is never
        // passed to hideLoading.
        if (isHideScheduled) return
        cancelShowLoading()
        isLoadingShown = false
        handler.removeMessages(DELAY_HIDE_LOADING)
        val startTime = loadingStartTime
        if (startTime == null) {
            hideLoading(extra) // 交给回调立即处理
        } else {
            val current = SystemClock.uptimeMillis()
            val elapsedTime = current - startTime
            // Example: loading started 200 ms ago, and 200 is under 500, so the hide is posted
            // with remainingTime 300 and extra as msg.obj.
            if (elapsedTime >= DELAY_TIME_MILLS_DISMISS_LOADING) {
                hideLoading(extra) // 交给回调立即处理
            } else {
                isHideScheduled = true
                val remainingTime = DELAY_TIME_MILLS_DISMISS_LOADING - elapsedTime
                val description = "delayTime=$remainingTime, extraObj=${describeExtra(extra)}"
                FileManagerLog.debugWithTag(logTag, "dismissLoading: delay to hide, $description")
                val message = Message.obtain(handler, DELAY_HIDE_LOADING, extra)
                handler.sendMessageDelayed(message, remainingTime)
            }
        }
    }

    /** 重置所有状态并清空待处理消息。 */
    fun resetLoading() {
        // Removes both kinds of message without calling hideLoading, so an indicator already on
        // screen stays until it is hidden elsewhere.
        handler.removeCallbacksAndMessages(null)
        isLoadingShown = false
        isHideScheduled = false
    }

    override fun handleMessage(msg: Message): Boolean {
        return when (msg.what) {
            SHOW_LOADING -> {
                FileManagerLog.debugWithTag(logTag, "requireToShowLoading: execute show loading")
                isLoadingShown = false
                showLoading()
                true
            }
            DELAY_HIDE_LOADING -> {
                FileManagerLog.debugWithTag(logTag, "dismissLoading: execute hide loading")
                isHideScheduled = false
                hideLoading(msg.obj)
                true
            }
            else -> false
        }
    }
}
