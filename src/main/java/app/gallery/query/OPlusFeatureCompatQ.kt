/*
 * Answers the FeatureCompat.FeatureProvider questions mostly by checking named system features
 * through hasFeature, which wraps PackageManager.hasSystemFeature, logs each lookup and returns
 * false if the call throws. Several answers are fixed at false, one compares the build region, and
 * one combines a feature check with user state. Nothing is cached, so each call asks the package
 * manager again.
 */
package app.gallery.query

import app.compat.FeatureCompat
import app.compat.PropertyCompat
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.AppState
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.LogUtils

object OPlusFeatureCompatQ : FeatureCompat.FeatureProvider {
    private const val TAG = "OPlusFeatureCompatQ"

    /**
     * True only when that feature is present and PropertyCompat.isPropertyN() holds; both are
     * evaluated before combining, so both are always logged.
     */
    override fun isSecureEse(): Boolean {
        val notSupportSDCard = hasFeature("oppo.filemanager.sdcard.not.support")
        val isPropertyN = PropertyCompat.isPropertyN()
        val result = notSupportSDCard && isPropertyN
        LogUtils.debugWithTag(TAG, "isNotSupportSD: ${notSupportSDCard} && $isPropertyN")
        return result
    }

    override fun isWideScreen(): Boolean {
        return false
    }

    override fun isMultiWindow(): Boolean {
        return false
    }

    override fun isFoldAnimation(): Boolean {
        return hasFeature("oppo.filemanager.music.play.support")
    }

    override fun isSkinSupported(): Boolean {
        return hasFeature("oppo.runtime.permission.alert.support")
    }

    override fun isSingleFold(): Boolean {
        return hasFeature("oppo.drm.support")
    }

    override fun isLightOsRom(): Boolean {
        return hasFeature("oppo.sys.light.func")
    }

    override fun isLargeScreenOs(): Boolean {
        // True for every region string other than "domestic".
        return MyApplication.getBuildRegion() != "domestic"
    }

    override fun isSdk34Feature(): Boolean {
        return false
    }

    override fun isSpecialRom(): Boolean {
        return hasFeature("oppo.memory.unit.in.poweroften")
    }

    override fun isPlatformIntact(): Boolean {
        return hasFeature("android.hardware.usb.host")
    }

    override fun isFlexWithoutOverlay(): Boolean {
        // Encryption is available unless disabled, for user 0 and outside a container user
        return !hasFeature("oppo.filemanager.encryption.not.support") &&
            CommonUtils.getUserId() == 0 &&
            !AppState.isContainerUser(MyApplication.getAppContext())
    }

    override fun isFoldableDevice(): Boolean {
        return hasFeature("com.android.launcher.TASKBAR_ENABLE")
    }

    override fun isMediaScan(): Boolean {
        return hasFeature("oppo.multiapp.support")
    }

    override fun isNarrowFold(): Boolean {
        return false
    }

    override fun isFlexibleDevice(): Boolean {
        return hasFeature("com.android.settings.flip_device")
    }

    /**
     * Returns null when the feature is present; otherwise returns a fixed pair of package name and
     * activity class name.
     */
    override fun getVersionPair(): Pair<String, String>? =
        if (hasFeature("oppo.phonemanager.disable.clean")) {
            null
        } else {
            Pair("com.coloros.phonemanager", "com.oppo.cleandroid.ui.ClearMainActivity")
        }

    override fun isPopularFold(): Boolean {
        return hasFeature("oppo.package.encrypt.support.only")
    }

    override fun isOplusSmallScreen(): Boolean {
        return false
    }

    override fun isLinearMotor(): Boolean {
        return hasFeature("oppo.filemanager.unknownfile.not.support")
    }

    /**
     * Catches Throwable rather than only Exception, so any failure while reaching the context or
     * package manager yields false. Every lookup is logged at debug level with its result.
     */
    fun hasFeature(feature: String): Boolean {
        var result = false
        try {
            result = MyApplication.getAppContext().packageManager.hasSystemFeature(feature)
        } catch (t: Throwable) {
            LogUtils.warnWithTag(TAG, "hasFeature failed: $feature, ${t.message}")
            result = false
        }
        LogUtils.debugWithTag(TAG, "hasFeature $feature $result")
        return result
    }
}
