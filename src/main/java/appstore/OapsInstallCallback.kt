/*
 * Handles the result of an app-store jump started for an APK install or uninstall. It logs the
 * response code and records one statistics event, chosen by the outcome and by isUninstall. On any
 * failure except -99 it also shows a retry toast.
 */
package appstore

import android.content.Context
import callback.OapsCallback
import com.velvatra.common.StringRes
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.ToastUtils

class OapsInstallCallback(
    private val context: Context, private val isUninstall: Boolean
) : OapsCallback() {

    override fun onResponse(response: OapsResponse) {
        val code: Int = response.code
        LogUtils.info("OapsApi", "Oaps Callback onResponse:$code")
        // Only code 1 is a success. Every other code, -99 included, is logged as a warning and
        // counted as a failure.
        if (code == 1) {
            LogUtils.info("OapsApi", "Oaps Callback success")
            StatisticsUtils.statisticsCommonEvent(
                context, if (isUninstall) {
                    "move_to_appstore_from_apk_uninstall_success_count"
                } else {
                    "move_to_appstore_from_apk_install_success_count"
                }
            )
        } else {
            LogUtils.warnWithTag("OapsApi", "Oaps Callback failed")
            // -99 still records the fail event but shows no toast.
            if (code != -99) {
                ToastUtils.show(StringRes.temporarily_unable_to_jump_please_try_again_later)
            }
            StatisticsUtils.statisticsCommonEvent(
                context, if (isUninstall) {
                    "move_to_appstore_from_apk_uninstall_fail_count"
                } else {
                    "move_to_appstore_from_apk_install_fail_count"
                }
            )
        }
    }
}
