/*
 * Decides whether ads may show and whether the personalised-service agreement is needed.
 * canShowAds requires carrier support and a region not excluded by cloud control.
 * needsAdPersonalServiceAgreement asks for agreement only when the stored preference is false and
 * canShowAds allows ads. As written, carriersSupported returns false, so canShowAds and
 * needsAdPersonalServiceAgreement also return false.
 */
package com.velvatra.common.controller

import advert.AdvertApi
import android.content.Context
import androidx.lifecycle.LifecycleObserver
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.InjectorUtils
import com.velvatra.common.utils.PreferenceUtils

class PersonalizedServiceController : LifecycleObserver {
    private val originRegion: String?

    init {
        // The service is resolved here, but no origin region is taken from it
        InjectorUtils.injectFactory<AdvertApi>()
        originRegion = null
    }

    fun carriersSupported(context: Context): Boolean {
        InjectorUtils.injectFactory<AdvertApi>()
        // No carrier data is read; the result is false whatever the context holds.
        FileManagerLog.debugWithTag(TAG, "The carrier does not support ads")
        return false
    }

    /**
     * 如果支持广告，则判断所在区域是否支持广告，如果都支持，则允许展示广告
     */
    fun canShowAds(context: Context): Boolean {
        if (!carriersSupported(context)) {
            return false
        }
        // isRegionNoAdCloud returns false, so this branch only logs and never rejects.
        if (isRegionNoAdCloud()) {
            FileManagerLog.debugWithTag(TAG, "The cloud-controlled area is not an advertising area")
            return false
        }
        return true
    }

    /** 展示个性化协议协议 使用Preference控制*/
    fun shouldShowPersonalService(): Boolean {
        return PreferenceUtils.getBoolean(PREFERENCE_PERSONAL_SERVICE, "should show personal service", false)
    }

    /**
     * 判断是否需要同意个性化推荐 ：
     * 需要个性化协议开关，已经展示过，则可以同意就不需要每次都去获取
     */
    fun needsAdPersonalServiceAgreement(context: Context): Boolean {
        // A true preference means the agreement was already handled, so it short-circuits before
        // the ad checks. An unset preference reads as false and falls through.
        if (shouldShowPersonalService()) {
            FileManagerLog.debugWithTag(TAG, "isNeedAgreeAdPersonalService, it has already been agreed")
            return false
        }
        if (!canShowAds(context)) {
            FileManagerLog.debugWithTag(TAG, "isNeedAgreeAdPersonalService, it is not support Ad")
            return false
        }
        return true
    }

    /**
     * Both logged values are null here, and the answer is false whichever region the device is in.
     */
    fun isRegionNoAdCloud(): Boolean {
        val regionNoAdCloud: String? = null
        FileManagerLog.debugWithTag(TAG, "regionNoAdCloud : $regionNoAdCloud")
        FileManagerLog.debugWithTag(TAG, "originRegion : $originRegion")
        return false
    }

    companion object {
        private const val TAG = "PersonalizedServiceController"
        /**
         * 是否显示个性化推荐，默认关闭
         */
        private const val PREFERENCE_PERSONAL_SERVICE = "personal_service"
    }
}
