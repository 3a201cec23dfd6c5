/*
 * Gates every predictive-back hook on SDK 33 or later and routes back events from activities,
 * dialogs and panel fragments. Activities go through PredictiveBackActivityMonitor, whose callback
 * is toggled by checkers. Dialogs and panel fragments get a callback that forwards to
 * handleDialogBackInvoked, which runs the caller's callback or else sends the dialog a back key
 * release.
 */
package com.velvatra.common.back

import android.app.Dialog
import android.view.KeyEvent
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.appcompat.app.AppCompatActivity
import com.coui.appcompat.panel.COUIBottomSheetDialogFragment
import com.coui.appcompat.panel.COUIPanelFragment
import com.velvatra.common.utils.AndroidVersion
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.StatusBarUtils
import predictiveback.BackHandler

object PredictiveBackUtils {

    @JvmStatic
    fun isPredictiveBackEnabled(): Boolean = AndroidVersion.isSdkAtLeast33()

    @JvmStatic
    fun addBackChecker(checker: BackHandler) {
        if (!isPredictiveBackEnabled()) {
            return
        }
        // The top monitor belongs to the most recently created activity not yet destroyed; with
        // none, the checker is dropped.
        val monitor = PredictiveBackActivityMonitor.getTopMonitor()
        monitor?.addChecker(checker)
    }

    @JvmStatic
    fun handleDialogBackInvoked(
        dialog: Dialog?,
        backInvoker: OnBackInvokedCallback?,
    ) {
        if (!isPredictiveBackEnabled()) {
            return
        }
        // On OS16 and later, nothing is done under gesture navigation (only with virtual keys).
        if (AndroidVersion.isAtLeastOs16() && StatusBarUtils.isGestureNavMode()) {
            LogUtils.warnWithTag("PredictiveBackUtils", "handleDialogBackInvoked is VIRTUAL_KEY_NAV")
            return
        }
        // Only logged: true when the caller's callback ran, the dialog's dispatchKeyEvent result
        // when only a dialog was given, and null when both are null.
        val onBackInvoked = when {
            backInvoker != null -> {
                backInvoker.onBackInvoked()
                true
            }

            dialog != null -> {
                // Lets the dialog's own back-key handling run as if the key had been released.
                dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            }

            else -> {
                null
            }
        }
        LogUtils.info("PredictiveBackUtils", "handleDialogBackInvoked onBackInvoked $onBackInvoked")
    }

    @JvmStatic
    fun registerDialogBack(dialog: Dialog, onBackInvoker: OnBackInvokedCallback? = null) {
        if (!isPredictiveBackEnabled()) {
            return
        }
        // A dialog without a dispatcher gets no callback.
        val dispatcher = dialog.onBackInvokedDispatcher ?: return
        registerBackCallback(dispatcher, OnBackInvokedCallback {
            handleDialogBackInvoked(dialog, onBackInvoker)
        })
    }

    @JvmStatic
    fun registerActivityBack(activity: AppCompatActivity, backInvoker: OnBackInvokedCallback) {
        if (!isPredictiveBackEnabled()) {
            return
        }
        PredictiveBackActivityMonitor.register(activity, backInvoker)
    }

    @JvmStatic
    fun registerBackCallback(dispatcher: OnBackInvokedDispatcher, backInvoker: OnBackInvokedCallback) {
        if (!isPredictiveBackEnabled()) {
            return
        }
        // PRIORITY_DEFAULT callbacks receive the event only when no higher-priority callback is
        // registered on the same dispatcher.
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, backInvoker)
    }

    @JvmStatic
    fun unregisterBackCallback(dispatcher: OnBackInvokedDispatcher, backInvoker: OnBackInvokedCallback) {
        if (!isPredictiveBackEnabled()) {
            return
        }
        dispatcher.unregisterOnBackInvokedCallback(backInvoker)
    }

    @JvmStatic
    fun registerPanelFragmentBack(fragment: COUIPanelFragment, onBackInvoker: OnBackInvokedCallback? = null) {
        if (!isPredictiveBackEnabled()) {
            return
        }
        // If the parent is not a COUIBottomSheetDialogFragment, dialog is null, so a back event
        // reaches only onBackInvoker, and does nothing but log when that is null too.
        val dialog = (fragment.parentFragment as? COUIBottomSheetDialogFragment)?.dialog
        fragment.setOnBackInvokedLocalListener {
            handleDialogBackInvoked(dialog, onBackInvoker)
        }
    }
}
