// Stands in for the ad SDK's splash-ad controller, which can't be had: every request answers "no ad".
package com.oplus.filemanager.compat.brand.oppo

import android.app.Activity

class AdvertController(private val callback: OpenAdvertCallbackDefaultImpl) {

    companion object {
        @JvmStatic
        fun isAdInit(): Boolean = false
    }

    fun reqOpenAd(activity: Activity, posId: String, hot: Boolean, preload: Boolean = false) {
        callback.onNoAd()
    }
}
