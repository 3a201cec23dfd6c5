package opener

import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.velvatra.common.R
import dialog.AlertDialogBuilder

/**
 * The remote file screen's connect helper: the dialogs that tell how a connection attempt went,
 * and the data sync, a refresh of the device's status repeated while the screen waits for it.
 */
class FileOpener(private val context: Context, private val onSync: () -> Unit) {
    private val handler = Handler(Looper.getMainLooper())
    private var dialog: AlertDialog? = null

    private val syncTask = object : Runnable {
        override fun run() {
            onSync()
            handler.postDelayed(this, SYNC_INTERVAL)
        }
    }

    /** Starts (or restarts) the data sync. */
    fun start() {
        handler.removeCallbacks(syncTask)
        handler.postDelayed(syncTask, SYNC_INTERVAL)
    }

    fun stop() {
        handler.removeCallbacks(syncTask)
    }

    /** The screen goes away: the sync stops and an open dialog closes. */
    fun cancel() {
        stop()
        dismiss()
    }

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }

    /** A refused password: the password dialog offers a retry that calls [listener]. */
    fun setOnDialogClickListener(listener: DialogInterface.OnClickListener) {
        showPasswordErrorDialog(listener)
    }

    /** 1: another computer is linked already; 2: every computer is linked. */
    fun showTipDialog(type: Int) {
        val message = if (type == 2) R.string.remote_tip_all_devices_connected else R.string.remote_tip_device_connected
        show(AlertDialogBuilder(context).setMessage(message).setPositiveButton(R.string.dialog_ok, null))
    }

    fun showPasswordErrorDialog(listener: DialogInterface.OnClickListener) {
        show(
            AlertDialogBuilder(context).setMessage(R.string.please_try_correct_password)
                .setPositiveButton(R.string.retry_string, listener)
                .setNegativeButton(R.string.alert_dialog_no, null)
        )
    }

    fun showAccountErrorDialog(listener: DialogInterface.OnClickListener) {
        show(
            AlertDialogBuilder(context).setMessage(R.string.remote_account_changed)
                .setPositiveButton(R.string.dialog_ok, listener)
                .setNegativeButton(R.string.alert_dialog_no, null)
        )
    }

    fun showRetryDialog(listener: DialogInterface.OnClickListener) {
        show(
            AlertDialogBuilder(context).setMessage(R.string.unable_to_connect_device)
                .setPositiveButton(R.string.retry_string, listener)
                .setNegativeButton(R.string.alert_dialog_no, null)
        )
    }

    /** 2: this device is connecting to another computer; 3: the computer is linked to another device. */
    fun showConnectError(type: Int) {
        val message = if (type == 3) R.string.remote_error_pc_connected_other else R.string.remote_error_device_connecting_other
        show(AlertDialogBuilder(context).setMessage(message).setPositiveButton(R.string.dialog_ok, null))
    }

    fun showNotSupportDialog() {
        show(AlertDialogBuilder(context).setMessage(R.string.remote_not_support_connect).setPositiveButton(R.string.dialog_ok, null))
    }

    private fun show(builder: AlertDialog.Builder) {
        dismiss()
        dialog = builder.show()
    }

    companion object {
        private const val SYNC_INTERVAL = 3000L
    }
}
