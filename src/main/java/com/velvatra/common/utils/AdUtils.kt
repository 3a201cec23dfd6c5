package com.velvatra.common.utils

import android.content.Context

/** Whether list ads may be shown: the user's ad switch in the privacy settings ("ad_switch_status"), off by default. */
object AdUtils {
    @JvmStatic
    fun isAdAllowed(context: Context): Boolean =
        PreferenceUtils.getBooleanWithContext(context, "filemanager_preferences", "ad_switch_status", false)
}
