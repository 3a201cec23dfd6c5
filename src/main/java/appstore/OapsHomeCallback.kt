/*
 * Handles the result of an app-store jump started from the home entry. It logs the response code,
 * counts a success or failure under home-specific event names, and on success also records a page
 * exposure against the given activity.
 */
package appstore

import android.app.Activity
import callback.OapsCallback
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.ToastUtils

class OapsHomeCallback(private val activity: Activity) : OapsCallback() {

    override fun onResponse(response: OapsResponse) {
        val code: Int = response.code
        LogUtils.info("OapsApi", "Oaps Callback onResponse:$code")
        // Only code 1 is a success. Any other code counts as a failure, and the retry toast is
        // skipped only for -99.
        if (code == 1) {
            StatisticsUtils.statisticsCommonEvent(
                MyApplication.getAppContext(), "move_to_appstore_from_home_success_count"
            )
            StatisticsUtils.statisticsPageExposure(
                activity,
                "",
                "app_store",
                "main"
            )
        } else {
            if (code != -99) {
                ToastUtils.show(StringRes.temporarily_unable_to_jump_please_try_again_later)
            }
            StatisticsUtils.statisticsCommonEvent(
                MyApplication.getAppContext(), "move_to_appstore_from_home_fail_count"
            )
        }
    }
}
