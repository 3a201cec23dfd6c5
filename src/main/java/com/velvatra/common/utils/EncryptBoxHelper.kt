/*
 * Decides whether the encrypt box is shown by combining OS level, a device check, a feature check
 * and a stored preference. The preference is read once, cached in memory and written back to
 * storage. setCachedNeedShowEncryptBox can replace the cached value or clear it to force a reload.
 */
package com.velvatra.common.utils

import app.compat.FeatureCompat

/**
 *  Helper to control encrypt box capability.
 */
object EncryptBoxHelper {

    /**
     * null means not loaded yet.
     */
    private var cachedNeedShowEncryptBox: Boolean? = null
    private fun getNeedShowEncryptBox(): Boolean? {
        if (cachedNeedShowEncryptBox == null) {
            // When the key is absent this defaults to true. The value is written back so the key
            // exists afterwards.
            cachedNeedShowEncryptBox =
                PreferenceUtils.getBoolean(key = "need_show_encrypt_box", defaultValue = true)

            PreferenceUtils.putValue(
                key = "need_show_encrypt_box",
                value = cachedNeedShowEncryptBox
            )
        }

        return cachedNeedShowEncryptBox
    }

    @JvmStatic
    fun isNeedShowEncryptBox(): Boolean {
        // The getter assigns the cache before it returns, so this is non-null after loading.
        return getNeedShowEncryptBox()!!
    }

    /**
     *  The encrypt box is shown when it is available; on newer OS versions the stored
     *  "need_show_encrypt_box" flag must also be set.
     */
    @JvmStatic
    fun shouldShowEncryptBox(): Boolean {
        var isAvail = isEncryptBoxAvailable(KtAppUtils.isOnePlus())

        // The stored flag is checked only when the box is available and the OS is at least 26. On
        // older OS levels, availability alone decides.
        if (isAvail && AndroidVersion.isOsAtLeast26() && !isNeedShowEncryptBox()) {
            isAvail = false
        }

        return isAvail
    }

    @JvmStatic
    fun isEncryptBoxAvailable(isEncryptBoxDevice: Boolean): Boolean {
        // This is true on OS 26 and above, or when the caller marks the device as supporting the
        // box. FeatureCompat must also agree.
        val isDeviceOrAbove26 = AndroidVersion.isOsAtLeast26() || isEncryptBoxDevice
        val isHkSupported =
            FeatureCompat.isNonPlatformFlex()

        return isDeviceOrAbove26 && isHkSupported
    }

    @JvmStatic
    fun setCachedNeedShowEncryptBox(needShow: Boolean?) {
        // null makes the next read reload the value from preferences.
        cachedNeedShowEncryptBox = needShow
    }
}
