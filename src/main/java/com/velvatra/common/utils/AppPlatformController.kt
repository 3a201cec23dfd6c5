/*
 * Shows a dialog built by KtAppUtils.checkAppEnabled for a platform package, and dismisses it when
 * the lifecycle owner is destroyed. The package name is picked once, lazily, by comparing
 * PropertyCompat.getColorOsVersionCode() against 22.
 */
package com.velvatra.common.utils

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import app.compat.PropertyCompat
import com.velvatra.common.StringRes
import com.velvatra.common.controller.BaseLifeController

class AppPlatformController(owner: LifecycleOwner?) {
    companion object

    /**
     * Holds the dialog from the last check, so that repeat calls do not stack dialogs and the
     * destroy observer has something to dismiss.
     */
    private var dialog: AlertDialog? = null

    private val platformPackage by lazy {
        if (PropertyCompat.getColorOsVersionCode() < 22)
            "com.heytap.appplatform"
        else
            "com.oplus.appplatform"
    }

    init {
        // With a null owner no observer is registered, so nothing here ever dismisses the dialog.
        owner?.lifecycle?.addObserver(object : BaseLifeController {
            override fun onDestroy() {
                dialog?.let {
                    it.dismiss()
                    // Clearing the reference drops the dismissed dialog, and a later
                    // showDisableDialog call can build a new one.
                    dialog = null
                }
            }
        })
    }

    fun showDisableDialog(activity: Activity) {
        // Returns early while a dialog is still on screen, so a second tap does not open a second
        // dialog.
        if (dialog?.isShowing == true) return

        dialog = KtAppUtils.checkAppEnabled(
            activity,
            platformPackage,
            messageId = StringRes.private_safe_disable_message
        )
    }
}
