/*
 * On the main thread, selects the category whose id is the pair's second value and tells the
 * adapter whether privacy verification is needed; the first value is unused.
 */
package com.oplus.filemanager.parentchild.ui

import com.velvatra.common.MyApplication
import app.compat.PrivacyPasswordSettingCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// com.oplus.filemanager.parentchild.ui

internal suspend fun MainParentFragment.checkPermissionAndApply(it: Pair<Int, Int>) {
    // Privacy is needed only when both checks return true; they run on the caller's dispatcher.
    val needPrivacy = PrivacyPasswordSettingCompat.checkPrivacySettingPassword(context) &&
        PrivacyPasswordSettingCompat.isRecentlyDeletedPrivacyVerified(MyApplication.appContext)
    withContext(Dispatchers.Main) {
        // If no adapter exists, the update is skipped.
        getCategoryAdapter()?.setSelectedCategory(
            it.second.toLong(),
            needPrivacy
        )
    }
}
