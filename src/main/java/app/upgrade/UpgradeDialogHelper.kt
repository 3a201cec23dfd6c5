/*
 * Leads the user through starting a system update from a package file. A package on an external SD
 * card or an OTG volume only gets a notice; any other path gets a confirmation dialog that guards
 * UpgradeTask. A non-wipe update needs one confirmation. A wipe update needs three: retryCount
 * steps through 0, 1 and 2, and each step shows a sterner dialog, the last with its OK button
 * locked for five seconds. retryCount is shared object state; it is reset at each start, on
 * cancel, and when a wipe is refused for low battery.
 */
package app.upgrade

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.CountDownTimer
import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.helper.VolumeEnvironment
import com.velvatra.common.StringRes
import com.velvatra.common.helper.FileWrapper
import com.velvatra.common.utils.AppState
import com.velvatra.common.utils.ModelUtils
import com.velvatra.common.utils.ToastUtils
import dialog.AlertDialogBuilder
import java.util.Locale

object UpgradeDialogHelper {
    /**
     * A battery level below this refuses the update and shows a toast.
     */
    private const val LOWEST_BATTERY_LEVEL = 20

    var retryCount = 0
    fun checkAndShowUpdate(
        activity: Activity,
        wrapper: FileWrapper?,
        path: String?,
        upgradeInfo: UpgradeInfo
    ) {
        retryCount = 0
        val isOtgVolume: Boolean = VolumeEnvironment.isInVolumePaths(activity, path)
        // The SD card check runs first, so a path that matches both checks gets the SD card
        // warning.
        if (VolumeEnvironment.isExternalSdPath(activity, path)) {
            val content = activity.getString(StringRes.upgrade_sdacrd_risk_warning_content)
            showNotice(activity, content)
            return
        }
        if (isOtgVolume) {
            val content = activity.getString(StringRes.upgrade_otg_risk_warning_content)
            showNotice(activity, content)
            return
        }

        if (upgradeInfo.wipe) {
            showConfirmDialog(activity, DialogInterface.OnClickListener { _: DialogInterface?, _: Int ->
                if (AppState.getBatteryLevel() < LOWEST_BATTERY_LEVEL) {
                    retryCount = 0
                    ToastUtils.show(StringRes.lower_battery)
                    return@OnClickListener
                }
                // Moves retryCount from 0 to 1 and shows the second wipe dialog instead of
                // starting the update.
                retryUpdate(activity, upgradeInfo)
            }, upgradeInfo.wipe)
        } else {
            showConfirmDialog(activity, DialogInterface.OnClickListener { _: DialogInterface?, _: Int ->
                if (AppState.getBatteryLevel() < LOWEST_BATTERY_LEVEL) {
                    ToastUtils.show(StringRes.lower_battery)
                    return@OnClickListener
                }
                UpgradeTask(activity).execute(upgradeInfo)
            }, upgradeInfo.wipe)
        }
    }

    fun showConfirmDialog(
        activity: Context,
        listener: DialogInterface.OnClickListener?,
        wipe: Boolean
    ) {
        val title = activity.resources.getString(StringRes.system_update)
        val content: String
        val ok: String
        // A non-wipe dialog ignores retryCount. For a wipe, count 0 shows update_confirm_tip_wipe,
        // 1 shows the wipe1 tip (a tablet variant on tablets), and 2 shows
        // update_confirm_tip_wipe2 with the update_now label.
        if (!wipe) {
            ok = activity.resources.getString(StringRes.update_now)
            content = activity.resources.getString(StringRes.update_confirm_tip_not_wipe)
        } else if (retryCount == 2) {
            ok = activity.resources.getString(StringRes.update_now)
            content = activity.resources.getString(StringRes.update_confirm_tip_wipe2)
        } else if (retryCount == 1) {
            ok = activity.resources.getString(StringRes.system_update_wipe_button)
            content = if (ModelUtils.isTablet()) {
                activity.resources.getString(StringRes.update_confirm_tip_wipe1_new_tablet)
            } else {
                activity.resources.getString(StringRes.update_confirm_tip_wipe1_new)
            }
        } else {
            ok = activity.resources.getString(StringRes.system_update_wipe_button)
            content = activity.resources.getString(StringRes.update_confirm_tip_wipe)
        }
        val dialog = AlertDialogBuilder(activity)
            .setTitle(title)
            .setMessage(content)
            .setPositiveButton(ok, listener)
            .setNegativeButton(
                StringRes.alert_dialog_no,
                DialogInterface.OnClickListener { dialog1: DialogInterface?, which: Int ->
                    retryCount = 0
                })
            .show()
        if (wipe) {
            val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            // Only the third wipe dialog locks its button. The five-second timer ticks every 1000
            // ms and shows whole seconds left by integer division, for example a label followed by
            // "(3)", then puts back the plain label and enables the button.
            if (retryCount == 2) {
                button.isEnabled = false
                val btnName = button.text as String
                object : CountDownTimer(5000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        val time =
                            String.format(Locale.getDefault(), "%d", millisUntilFinished / 1000)
                        val btnNameWithTime = "$btnName($time)"
                        button.text = btnNameWithTime
                    }

                    override fun onFinish() {
                        button.text = btnName
                        button.isEnabled = true
                    }
                }.start()
            } else {
                button.isEnabled = true
            }
        }
    }

    fun retryUpdate(activity: Activity, upgradeInfo: UpgradeInfo) {
        // Increments before comparing: counts 1 and 2 show another dialog, and count 3 starts the
        // update.
        retryCount++
        if (retryCount < 3) {
            showConfirmDialog(activity, DialogInterface.OnClickListener { _: DialogInterface?, _: Int ->
                retryUpdate(activity, upgradeInfo)
            }, upgradeInfo.wipe)
        } else {
            UpgradeTask(activity).execute(upgradeInfo)
        }
    }

    private fun showNotice(activity: Activity, content: String) {
        val dialog = AlertDialogBuilder(activity)
            .setTitle(StringRes.dialog_notice)
            .setMessage(content)
            .setPositiveButton(StringRes.positive_ok, null)
            .show()
        // center message text
        val msg = dialog.findViewById<View>(android.R.id.message)
        // Centers the message only if the view found is a TextView.
        if (msg is TextView) {
            msg.gravity = Gravity.CENTER_HORIZONTAL
        }
    }
}
