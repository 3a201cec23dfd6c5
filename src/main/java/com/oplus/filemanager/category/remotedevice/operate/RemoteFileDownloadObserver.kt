/*
 * Maps the result codes posted by RemoteFileDownloadAction to toasts, dialogs and permission
 * requests on the UI side. It keeps the dialogs it opens so it can report them as showing and
 * close them on recycle. Prompt results pass the bean's callback into the dialog, and that
 * callback is what wakes the waiting action thread. Codes it does not handle go to
 * BaseFileActionObserver.
 */
package com.oplus.filemanager.category.remotedevice.operate

import android.Manifest
import android.app.Activity
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import app.fileaction.BaseFileActionObserver
import com.velvatra.common.R
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.utils.ToastUtils
import com.velvatra.common.utils.VersionUtils
import java.util.function.Consumer

/**
 * Turns action results into toasts and dialogs. Every break result ends the action with
 * onFinished(false).
 */
abstract class RemoteFileDownloadObserver(private val activity: ComponentActivity) :
    BaseFileActionObserver(activity) {

    companion object {
        /**
         * Values must stay distinct from one another, since interceptResult matches on the raw
         * number.
         */
        const val RESULT_BREAK_BY_ERROR = -1000
        const val RESULT_BREAK_BY_FAILURE = -1001
        const val RESULT_SHOW_CALCULATE_DOWNLOAD_FILE_SIZE_DIALOG = -2000
        const val RESULT_DISMISS_WAIT_PROGRESS_DIALOG = -2002

        const val RESULT_BREAK_BY_TOO_MANY_FILES = 1
        const val RESULT_BREAK_BY_TOO_BIG_FOR_DOWNLOAD = 2
        const val RESULT_BREAK_BY_STORAGE_IS_NOT_ENOUGH = 3
        const val RESULT_SHOW_MOBILE_TRAFFIC_DIALOG = 4
        const val RESULT_BREAK_BY_TOO_BIG_FOR_SHARE = 8
        const val RESULT_BREAK_BY_CHANNEL_OCCUPIED = 9
        const val RESULT_BREAK_BY_REMOTE_TOO_MANY_FILES = 10
        const val RESULT_REQUEST_NOTIFY_PERMISSION = 11
        const val RESULT_SHOW_NOTIFY_PERMISSION_DIALOG = 12

        const val RESULT_DOWNLOAD_START = 5
        const val RESULT_DOWNLOAD_PROGRESS_UPDATE = 6
        const val RESULT_DOWNLOADING_PROGRESS_UPDATE = 7
    }

    /**
     * Held only so isDialogShowing can report them and recycle can close them.
     */
    private var storageDialog: AlertDialog? = null
    private var mobileTrafficDialog: AlertDialog? = null
    private var notifyPermissionDialog: AlertDialog? = null


    class MobileTrafficDialogBean(val size: String) {
        /**
         * Set by the action after construction; clearCallback removes it so the dialog no longer
         * reaches the action.
         */
        var callback: Consumer<Boolean>? = null
        /**
         * Equality and hash use only size, so two beans with different callbacks compare equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is MobileTrafficDialogBean) return false

            if (size != other.size) return false

            return true
        }

        override fun hashCode(): Int {
            return size.hashCode()
        }

        override fun toString(): String {
            return "MobileTrafficDialogBean(size=$size)"
        }

        fun clearCallback() {
            callback = null
        }
    }

    class NotifyPermissionDialogBean(val callback: Consumer<Boolean>) {
        /**
         * Equal only when both hold equal callbacks.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is NotifyPermissionDialogBean) return false

            if (callback != other.callback) return false

            return true
        }

        override fun hashCode(): Int {
            return callback.hashCode()
        }

        override fun toString(): String {
            return "NotifyPermissionDialogBean(callback=$callback)"
        }
    }

    private fun dismissMobileTrafficDialog() {
        if (mobileTrafficDialog?.isShowing == true) {
            mobileTrafficDialog?.dismiss()
        }
        // Nulled even when not showing, so a later isDialogShowing sees nothing stale.
        mobileTrafficDialog = null;
    }

    override fun isDialogShowing(): Boolean {
        // True when the base observer's dialog or any of the three held here is on screen.
        return super.isDialogShowing() ||
                mobileTrafficDialog?.isShowing == true ||
                storageDialog?.isShowing == true ||
                notifyPermissionDialog?.isShowing == true
    }

    override fun interceptResult(context: Context, result: Pair<*, *>): Boolean {
        when (result.first) {
            // Break results each show a message and call onFinished(false); the local and remote
            // too-many-files codes share one text.
            RESULT_BREAK_BY_TOO_MANY_FILES -> {
                ToastUtils.showToast(R.string.not_support_download_too_many_file)
                onFinished(false)
                return true
            }
            RESULT_BREAK_BY_TOO_BIG_FOR_DOWNLOAD -> {
                ToastUtils.showToast(R.string.not_support_download_too_large_file)
                onFinished(false)
                return true
            }
            RESULT_BREAK_BY_TOO_BIG_FOR_SHARE -> {
                ToastUtils.showToast(R.string.not_support_open_too_large_file)
                onFinished(false)
                return true
            }
            RESULT_BREAK_BY_REMOTE_TOO_MANY_FILES -> {
                ToastUtils.showToast(R.string.not_support_download_too_many_file)
                onFinished(false)
                return true
            }
            RESULT_BREAK_BY_STORAGE_IS_NOT_ENOUGH -> {
                // The context must be an Activity here; the action is ended while the dialog stays
                // up.
                storageDialog = DialogFactory.createStorageNotEnoughDialog(context as Activity)
                onFinished(false)
                return true
            }
            RESULT_SHOW_MOBILE_TRAFFIC_DIALOG -> {
                // A missing or wrong bean shows nothing but still counts as handled. The action is
                // not finished here because it is waiting on the dialog's callback.
                val dialogBean = result.second
                if (dialogBean is MobileTrafficDialogBean) {
                    mobileTrafficDialog = DialogFactory.createMobileTrafficDialog(
                        context as Activity, dialogBean.size, dialogBean.callback
                    )
                }
                return true
            }
            RESULT_REQUEST_NOTIFY_PERMISSION -> {
                val dialogBean = result.second
                if (dialogBean is NotifyPermissionDialogBean) {
                    // On SDK 33 or higher the request goes through BaseVMActivity, and nothing
                    // happens if the activity is of another type; older SDKs answer true at once.
                    if (VersionUtils.isSdkAtLeast33()) {
                        (activity as? BaseVMActivity)?.launchPermission(
                            Manifest.permission.POST_NOTIFICATIONS, dialogBean.callback
                        )
                    } else {
                        dialogBean.callback.accept(true)
                    }
                }
                return true
            }
            RESULT_SHOW_NOTIFY_PERMISSION_DIALOG -> {
                val dialogBean = result.second
                if (dialogBean is NotifyPermissionDialogBean) {
                    // Uses the constructor activity, not the passed context.
                    notifyPermissionDialog = DialogFactory.createNotifyPermissionDialog(
                        activity, dialogBean.callback
                    )
                }
                return true
            }
            RESULT_BREAK_BY_CHANNEL_OCCUPIED -> {
                ToastUtils.showToast(R.string.file_is_transferring_and_retry_after_completed)
                onFinished(false)
                return true
            }
            RESULT_DOWNLOAD_START -> {
                // The download has begun, so the mobile-data dialog is closed if it is still open.
                dismissMobileTrafficDialog()
                return true
            }
            else -> {
                return super.interceptResult(context, result)
            }
        }
    }

    /**
     * Closes and clears all three dialogs before the base clean-up.
     */
    override fun recycle() {
        dismissMobileTrafficDialog()
        if (storageDialog?.isShowing == true) {
            storageDialog?.dismiss()
        }
        storageDialog = null
        if (notifyPermissionDialog?.isShowing == true) {
            notifyPermissionDialog?.dismiss()
        }
        notifyPermissionDialog = null
        super.recycle()
    }
}
