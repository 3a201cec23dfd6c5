/*
 * Turns copy results that reach onChanged into feedback for the user: toasts, snack bars, a
 * replace-or-fail prompt, disk-space and sdcard alerts, and bad-storage broadcasts. Opened dialogs
 * are kept in fields so that a repeated event can replace them. isDialogShowing reports these
 * dialogs together with the base dialog. recycle dismisses them and drops the lifecycle and the
 * context reference. onCustomResult animates the progress bar to full and then feeds a done result
 * back through onChanged.
 */
package com.velvatra.fileoperate.copy

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.ContextThemeWrapper
import android.view.View
import com.coui.appcompat.progressbar.COUIHorizontalProgressBar
import com.velvatra.common.StringRes
import com.velvatra.common.utils.AppState
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.FeatureFlags
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.SnackBarUtils
import com.velvatra.common.utils.ToastUtils
import com.velvatra.common.utils.VersionUtils
import com.oplus.filemanager.dfm.DfmManager
import com.oplus.filemanager.interfaze.privacy.CollectPrivacyUtils
import app.compat.FeatureCompat
import app.fileaction.BaseFileActionObserver
import app.filebrowser.FileBrowserLauncher
import res.IdRes

abstract class FileCopyObserver(context: ContextThemeWrapper) : BaseFileActionObserver(context) {

    open val mTag = "FileCopyObserver"

    private var mReplaceHandler: FileReplaceDialog? = null
    private var mSdcardDialog: Dialog? = null
    private var mDiskSpaceDialog: Dialog? = null
    private var mDeviceName: String? = null

    init {
        mDeviceName = DfmManager.getConnectedDeviceName()
    }

    // 源路径文件不存在，或目标路径对应文件是同名文件提示
    private fun showToastFromMajorType(context: Context, result: Pair<Int, Any?>) {
        // Dispatch is on result.second. The plain Ints 0, 1, 3 and 5 each select a fixed reaction.
        // A nested Pair carries a detail code first and a message second, and unlisted codes do
        // nothing.
        if (result.second == 0) {
            ToastUtils.showToast(StringRes.toast_file_not_exist)
        } else if (result.second == 1) {
            ToastUtils.showInfoToast(StringRes.paste_same_file_normal)
        } else if (result.second == 3) {
            // 弹出对话框
            if (mSdcardDialog == null || !mSdcardDialog!!.isShowing) {
                // The null-or-hidden check keeps a second sdcard alert from stacking on one still
                // on screen. When the activity is gone, the factory returns null and nothing
                // appears.
                mSdcardDialog = CopyDialogFactory.createSdcardBadDialog(context)
                mSdcardDialog?.show()
            }
        } else if (result.second == 5) {
            notifyBadSdcard(context)
        } else if (result.second is Pair<*, *>) {
            // nested pair: first is the detail type, second is the message
            val pair = result.second as Pair<*, *>
            // Codes 1, 10 and 11 only toast the message. Code 2 takes the disk-space path, which
            // handles an empty message, and code 5 opens the same alert without that check. Every
            // handled code expects the message to be a String.
            when (pair.first) {
                2 -> showDiskSpaceDialog(context, pair.second as String)
                1 -> ToastUtils.showToastText(pair.second as String)
                11 -> ToastUtils.showToastText(pair.second as String)
                10 -> ToastUtils.showToastText(pair.second as String)
                5 -> showMessageDialog(context, pair.second as String)
            }
        }
    }

    fun notifyBadSdcard(context: Context) {
        FileManagerLog.debugWithTag(
            mTag,
            "showBadSdcardNotice"
        )
        // The first action is sent on every SDK level. From SDK 30 the same notice is also sent
        // under a second action name.
        sendBadStorageBroadcast(context, "oppo.intent.action.BAD_STORAGE_NOTICE")
        if (VersionUtils.isSdkAtLeast30()) {
            sendBadStorageBroadcast(context, "oplus.intent.action.BAD_STORAGE_NOTICE")
        }
    }

    // 弹出磁盘可用空间不足对话框
    private fun showDiskSpaceDialog(context: Context, string: String) {
        // An empty size string falls back to a generic toast. Otherwise, for example, "2 GB"
        // becomes the first format argument and the unable-to-paste text the second.
        if (string.isEmpty()) {
            ToastUtils.showToast(StringRes.storage_space_not_enough)
        } else {
            val msg = string.let {
                context.getString(StringRes.disk_space_not_enough, it, context.getString(StringRes.unable_to_paste))
            }
            if (FeatureCompat.getVersionPair() != null) {
                mDiskSpaceDialog = CopyDialogFactory.createDiskSpaceDialog(context, msg)
                mDiskSpaceDialog?.show()
            } else {
                ToastUtils.showToastText(msg)
            }
        }
    }

    fun sendBadStorageBroadcast(context: Context, action: String) {
        val intent = Intent(action).apply {
            putExtra("storage_type", "sdcard")
            putExtra("package_name", context.packageName)
            // From API 27 the intent is addressed to the system UI package, so only that package
            // receives it. Both extras are set on every level.
            if (AppState.isApiAtLeast27()) {
                setPackage("com.android.systemui")
                CollectPrivacyUtils.g("com.android.systemui")
            }
        }
        context.sendBroadcast(intent)
    }

    fun showMessageDialog(context: Context, msg: String) {
        // Shares mDiskSpaceDialog with the disk-space path, so recycle and isDialogShowing also
        // cover this alert.
        if (FeatureCompat.getVersionPair() != null) {
            mDiskSpaceDialog = CopyDialogFactory.createDiskSpaceDialog(context, msg)
            mDiskSpaceDialog?.show()
        } else {
            ToastUtils.showToastText(msg)
        }
    }

    /**
     * Describes one conflict for the replace dialog. Equality and hashing use only the replace
     * flag and the file name. The mutable callback is left out, so beans that differ only in
     * callback compare equal.
     */
    class FileReplaceBean(private val mIsReplace: Boolean, private var mFileName: String?) {
        /**
         * file replace options
         */
        private var mReplaceOption: FileReplaceDialog.ReplaceCallback? = null

        fun getReplaceOption(): FileReplaceDialog.ReplaceCallback? {
            return mReplaceOption
        }

        fun setReplaceOption(replaceOption: FileReplaceDialog.ReplaceCallback?) {
            mReplaceOption = replaceOption
        }

        fun clearReplaceOption() {
            mReplaceOption = null
        }

        fun getReplace(): Boolean {
            return mIsReplace
        }

        fun getFileName(): String? {
            return mFileName
        }

        fun setFileName(fileName: String?) {
            mFileName = fileName
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is FileReplaceBean) return false

            if (mIsReplace != other.mIsReplace) return false
            if (mFileName != other.mFileName) return false

            return true
        }

        override fun hashCode(): Int {
            var result = mIsReplace.hashCode()
            result = 31 * result + (mFileName?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "FileReplaceBean(mIsReplace=$mIsReplace, mFileName=$mFileName)"
        }
    }

    override fun onChanged(context: Context, result: Pair<Int, Any?>): Boolean {

        // Only code 6 returns true. Every other handled code, and any unknown code, returns false
        // after its side effects.
        when (result.first) {
            // major type error
            -1001 -> {
                showToastFromMajorType(context, result)
            }
            // action done
            -1000 -> {
                FileManagerLog.debugWithTag(
                    mTag,
                    "ACTION_DONE result.second = " + result.second
                )
                // A snack bar is used only when the context is an Activity and result.second is a
                // String. Its callback opens the file browser at that path. All other cases show a
                // plain success toast.
                if (context is Activity) {
                    if (result.second is String) {
                        SnackBarUtils.showSnackBarFromResource(context, StringRes.copy_success) {
                            showErrorDialogFromResult(context, result, it)
                        }
                    } else {
                        ToastUtils.showInfoToast(StringRes.copy_success)
                    }
                } else {
                    ToastUtils.showInfoToast(StringRes.copy_success)
                }
            }
            // action cancelled
            -1002 -> {
                FileManagerLog.debugWithTag(
                    mTag,
                    "ACTION_CANCELLED result.second = " + result.second
                )
                // 8: device disconnected, 9: device disconnected while moving
                if (result.second == 8) {
                    ToastUtils.showToast(StringRes.copy_failed_by_device_disconnect)
                } else if (result.second == 9) {
                    // The device-specific text needs both a device name read at construction and
                    // FeatureFlags.isReady(). Otherwise the generic move-failure text appears, and
                    // other cancel codes show nothing.
                    val msg = if (mDeviceName.isNullOrEmpty() ||
                        !FeatureFlags.isReady()
                    ) context.getString(StringRes.move_failed_by_device_disconnect)
                    else context.getString(StringRes.toast_move_failed_by_device_name_disconnect, mDeviceName)
                    ToastUtils.showToastText(msg)
                }
            }
            // show replace or fail dialog
            6 -> {
                FileManagerLog.debugWithTag(
                    mTag,
                    "SHOW_REPLACE_OR_FAIL_DIALOG result.second = " + result.second
                )
                // The base dialog and any earlier replace prompt are closed first, so at most one
                // prompt is on screen. If result.second is not a FileReplaceBean, or the activity
                // is gone, nothing takes their place.
                dismissDialog()
                mReplaceHandler?.dismissDialog()
                if (result.second is FileReplaceBean) {
                    mReplaceHandler = CopyDialogFactory.createReplaceHandler(context, result.second as FileReplaceBean)
                    mReplaceHandler?.showDialog()
                }
                return true
            }
            else -> {
                return false
            }
        }
        return false
    }

    override fun recycle() {
        FileManagerLog.debugWithTag(mTag, "recycle")
        // Every dialog this observer opened is dismissed before the lifecycle is dropped and the
        // context reference is cleared.
        mReplaceHandler?.dismissDialog()
        mSdcardDialog?.dismiss()
        mDiskSpaceDialog?.dismiss()
        lifecycle = null
        contextRef.clear()
    }

    override fun onCustomResult(context: ContextThemeWrapper, result: Pair<*, *>) {
        // When the dialog, its window or the progress bar is missing, nothing below runs,
        // including the completion report.
        ToastUtils.currentToast()?.cancel()
        FileManagerLog.debugWithTag(
            "BaseFileActionObserver",
            "ACTION_DONE_FOR_EXTERNAL_PATH"
        )
        dialog?.window?.run {
            findViewById<COUIHorizontalProgressBar>(IdRes.progress)?.let {
                ValueAnimator.ofInt(90, 100).setDuration(400).apply {
                    addUpdateListener { animation: ValueAnimator ->
                        updateProgress(it, this, animation)
                    }
                    addListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {}
                        override fun onAnimationEnd(animation: Animator) {
                            dismissDialog()
                            // Done is reported through onChanged with code -1000, whatever
                            // result.first was. The comparison with -1000 only sets the flag
                            // passed to onFailed.
                            onFailed(result.first == -1000, result.second).run {
                                onChanged(context, Pair(-1000, result.second))
                            }
                        }
                        override fun onAnimationCancel(animation: Animator) {}
                        override fun onAnimationRepeat(animation: Animator) {}
                    })
                    start()
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun updateProgress(it: COUIHorizontalProgressBar, animator: ValueAnimator, animation: ValueAnimator) {
            // Reads the value from animator. From the update listener, animator and animation are
            // the same object.
            it.progress = animator.animatedValue as Int
        }

        fun showErrorDialogFromResult(context: Context, result: Pair<Int, Any?>, view: View) {
            // Requires an Activity context and a String in result.second. If no
            // FileBrowserLauncher is injected, nothing happens.
            Injector.injectFactory<FileBrowserLauncher>()
                ?.toFileBrowserActivity(context as Activity, result.second as String)
        }
    }

    override fun isDialogShowing(): Boolean {
        // True if any of four dialogs is up: the base one, the replace prompt, the sdcard alert or
        // the shared disk-space and message alert. A null field counts as not showing.
        return super.isDialogShowing() ||
                mReplaceHandler?.isDialogShowing() ?: false ||
                mSdcardDialog?.isShowing ?: false ||
                mDiskSpaceDialog?.isShowing ?: false
    }
}
