/*
 * Answers device-type questions from system feature flags. isLightDevice picks its feature name
 * and lookup path according to KtAppUtils' owner check, while isTablet always uses the
 * VibrationCompat.api query.
 */
package com.velvatra.common.utils

import android.annotation.SuppressLint
import android.content.Context
import app.compat.VibrationCompat

@SuppressLint("PrivateApi")
object ModelUtils {

    @JvmStatic
    fun isLightDevice(context: Context) =
        try {
            if (KtAppUtils.isOwnerOnePlus()) {
                hasSystemFeature("oplus.software.product.oh_light")
            } else {
                context.packageManager.hasSystemFeature("oppo.sys.light.func")
            }
        } catch (e: Throwable) {
            // Any Throwable, including one from the owner check, is logged and reported as not a
            // light device.
            FileManagerLog.errorWithTagAndThrowable("ModelUtils", "isLight error: ", e)
            false
        }

    @JvmStatic
    fun isTablet() = hasSystemFeature("oplus.hardware.type.tablet")

    @SuppressLint("PrivateApi")
    private fun hasSystemFeature(feature: String) =
        try {
            // A Throwable from the query reports the feature as absent instead of
            // propagating.
            VibrationCompat.api.hasFeature(feature)
        } catch (throwable: Throwable) {
            false
        }
}
