/*
 * Decides on the caller's dispatcher which privacy screen the category fragment shows, then
 * switches to the main thread for the UI step: the password settings intent goes through the
 * fragment's privacyLauncher.
 */
package com.oplus.filemanager.main.ui.category

import com.velvatra.common.MyApplication
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.utils.StatisticsUtils
import app.compat.PrivacyPasswordSettingCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Opens the privacy password settings or the privacy verification; both branches run on the main thread.
 */
internal suspend fun MainCategoryFragment.checkPrivacy(activity: BaseVMActivity) {
    // Both checks must pass for the settings branch; if the first fails, the second is skipped and
    // verification opens.
    if (
        PrivacyPasswordSettingCompat.checkPrivacySettingPassword(activity) &&
        PrivacyPasswordSettingCompat.isRecentlyDeletedPrivacyVerified(MyApplication.appContext)
    ) {
        withContext(Dispatchers.Main) {
            // Records the page exposure before the intent launches.
            StatisticsUtils.statisticsPageExposure(activity, "", "privacy_pwd", "main")
            privacyLauncher.launch(PrivacyPasswordSettingCompat.privacySettingPasswordIntent(activity))
        }
    } else {
        withContext(Dispatchers.Main) {
            openPrivacyVerify(activity)
        }
    }
}
