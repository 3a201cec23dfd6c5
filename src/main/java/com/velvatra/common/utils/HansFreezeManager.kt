/*
 * Keeps the process from being frozen while work is pending, using a reference count. Only the
 * first keepBackgroundRunning call asks OplusHansFreezeManager to keep the app running. A
 * cancelFrozenDelay call that brings the count to zero or below cancels the request. Both methods
 * do nothing when VersionUtils.isOsAtLeast27() is false. The single shared instance comes from a
 * synchronized lazy property.
 */
package com.velvatra.common.utils

import android.content.Context
import com.velvatra.common.MyApplication
import com.oplus.app.IOplusProtectConnection
import com.oplus.app.OplusHansFreezeManager
import java.util.concurrent.atomic.AtomicInteger
import kotlin.LazyThreadSafetyMode

class HansFreezeManager {
    /**
     * Counts outstanding keep requests. Each keepBackgroundRunning call is expected to be matched
     * by one cancelFrozenDelay call.
     */
    private val requestCount: AtomicInteger = AtomicInteger(0)

    /**
     * Created on the first system request and reused for later ones, so every request reports to
     * the same logging callback.
     */
    private var protectConnection: IOplusProtectConnection? = null

    companion object {
        /**
         * JvmName gives the generated getter the name sharedInstance for Java callers. Kotlin
         * callers use getInstance.
         */
        @get:JvmName("sharedInstance")
        private val instance: HansFreezeManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { HansFreezeManager() }

        fun getInstance() = instance
    }

    /**
     * Callback handed to the system service. Each outcome is only logged and does not change the
     * request count.
     */
    class ProtectConnect : IOplusProtectConnection.Stub() {

        override fun onError(i: Int) {
            FileManagerLog.warnWithTag(
                "HansFreezeManager",
                "Request delay freeze error: $i"
            )
        }

        override fun onSuccess() {
            FileManagerLog.debugWithTag(
                "HansFreezeManager",
                "Request delay freeze success."
            )
        }

        override fun onTimeout() {
            FileManagerLog.warnWithTag(
                "HansFreezeManager",
                "Request delay freeze timeout"
            )
        }
    }

    private fun ensureProtectConnection() {
        if (protectConnection == null) {
            protectConnection = ProtectConnect()
        }
    }

    /**
     * Logs an error on every call where the OS check fails, so each unsupported keep or cancel
     * leaves two log lines.
     */
    private fun isSupportHansFreeze(): Boolean = VersionUtils.isOsAtLeast27().also { supported ->
        if (!supported) {
            FileManagerLog.errorWithTag(
                "HansFreezeManager",
                "isSupportHansFreeze os < 13.1"
            )
        }
    }

    /**
     * 防止进程被冻结
     */
    fun keepBackgroundRunning(context: Context? = null) {
        if (!isSupportHansFreeze()) {
            FileManagerLog.errorWithTag(
                "HansFreezeManager",
                "keepBackgroundRunning not support!!"
            )
            return
        }

        // getAndIncrement returns the value before the increment. Three calls see 0, 1 and 2, and
        // only the first reaches the system.
        val count = requestCount.getAndIncrement()
        FileManagerLog.debugWithTag(
            "HansFreezeManager",
            "keepBackgroundRunning -> count = $count"
        )
        if (count == 0) {
            internalKeepBackgroundRunning(context)
        }
    }

    fun cancelFrozenDelay() {
        if (!isSupportHansFreeze()) {
            FileManagerLog.errorWithTag(
                "HansFreezeManager",
                "cancelFrozenDelay not support!!"
            )
            return
        }

        // decrementAndGet returns the new value. After three keeps, the third cancel reaches 0 and
        // releases the request.
        val count = requestCount.decrementAndGet()
        FileManagerLog.debugWithTag(
            "HansFreezeManager",
            "cancelFrozenDelay -> count = $count"
        )
        if (count <= 0) {
            internalCancelFrozenDelay()
        }
    }

    private fun internalKeepBackgroundRunning(context: Context?) {
        FileManagerLog.debugWithTag(
            "HansFreezeManager",
            "internalKeepBackgroundRunning inputContext $context"
        )
        // Failures are logged here, but the counter was already incremented by the caller and is
        // not rolled back.
        runCatching {
            ensureProtectConnection()
            // A null context falls back to the application context.
            OplusHansFreezeManager.getInstance().keepBackgroundRunning(
                context ?: MyApplication.appContext,
                "FileManager Service",
                true,
                protectConnection
            )
        }.onFailure { e ->
            FileManagerLog.errorWithTagAndThrowable(
                "HansFreezeManager",
                "internalKeepBackgroundRunning -> error: ",
                e
            )
        }
    }

    private fun internalCancelFrozenDelay() {
        FileManagerLog.debugWithTag(
            "HansFreezeManager",
            "internalCancelFrozenDelay"
        )
        runCatching {
            // Always passes the application context, whatever context was given to the matching
            // keep call.
            OplusHansFreezeManager.getInstance().cancelFrozenDelay(MyApplication.appContext)
        }.onFailure { e ->
            FileManagerLog.errorWithTagAndThrowable(
                "HansFreezeManager",
                "internalCancelFrozenDelay -> error:  ",
                e
            )
        }
    }
}
