/*
 * Answers the FeatureProvider capability questions for this device. Most answers come from the
 * private hasFeature, which asks AppFeatureUtils by default or VibrationCompat when appFeature is
 * false, turns any Throwable into false and logs every result. A few methods return constants,
 * read the process name or user state, or query a package-manager system feature. getVersionPair
 * instead resolves activities through the package manager.
 */
package app.gallery

import android.content.Intent
import app.compat.FeatureCompat.FeatureProvider
import app.compat.VibrationCompat
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.AppState
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.ModelUtils
import com.oplus.coreapp.appfeature.AppFeatureUtils

object FeatureCompat: FeatureProvider {
    /**
     * Returns the (package, action) pair when at least one activity in packageName handles action;
     * no match or any exception gives null.
     */
    private fun findActivityPair(packageName: String, action: String): Pair<String, String>? {
        try {
            val pm = MyApplication.getContext().packageManager
            val intent = Intent(action)
            intent.setPackage(packageName)
            val resolveInfoList = pm.queryIntentActivities(intent, 0)
            if (resolveInfoList.isNotEmpty()) {
                return Pair(packageName, action)
            }
        } catch (e: Exception) {
            FileManagerLog.errorWithTag("OPlusFeatureCompatR", "checkPhoneManagerExist failed: $action, ${e.message}")
        }
        return null
    }

    override fun isFoldableDevice(): Boolean {
        return hasFeature("com.android.launcher.TASKBAR_ENABLE")
    }

    override fun isLightOsRom(): Boolean {
        return hasFeature("com.oplus.filemanager.light_os")
    }

    override fun isLargeScreenOs(): Boolean {
        // True for any process name other than domestic.
        return MyApplication.getProcessName() != "domestic"
    }

    override fun isFlexibleDevice(): Boolean {
        return hasFeature("com.android.settings.flip_device")
    }

    override fun isWideScreen(): Boolean {
        return hasFeature("oplus.software.vibrator_luxunvibrator", false)
    }

    override fun isLinearMotor(): Boolean {
        return hasFeature("com.oplus.filemanager.unknownfile_not_support")
    }

    override fun isFoldAnimation(): Boolean {
        return false
    }

    /**
     * True only when the feature is absent, the user ID is 0 and the user is not a container user.
     */
    override fun isFlexWithoutOverlay(): Boolean {
        return !hasFeature("com.oplus.filemanager.encryption_not_support") &&
                CommonUtils.getUserId() == 0 &&
                !AppState.isContainerUser(MyApplication.getContext())
    }
    override fun isSingleFold(): Boolean {
        return hasFeature("com.oplus.filemanager.drm_support")
    }

    override fun isSecureEse(): Boolean {
        return hasFeature("com.oplus.filemanager.sdcard_not_support")
    }

    override fun isPopularFold(): Boolean {
        return false
    }

    override fun isNarrowFold(): Boolean {
        return hasFeature("oplus.software.vibrator_lmvibrator", false)
    }

    override fun isMultiWindow(): Boolean {
        // The key checked depends on whether ModelUtils reports a tablet.
        return if (ModelUtils.isTablet()) {
            hasFeature("oplus.software.padconnect.support", false)
        } else {
            hasFeature("oplus.software.pcconnect.support", false)
        }
    }

    override fun isSpecialRom(): Boolean {
        return false
    }

    override fun isOplusSmallScreen(): Boolean {
        // Reads a boolean feature with default false; a failure is logged and also gives false.
        return runCatching {
            AppFeatureUtils.getBooleanFeature(
                MyApplication.getContext().contentResolver,
                "andes.oplus.documentsreader.high_level_light_os",
                false
            )
        }.onFailure {
            FileManagerLog.warnWithTag("OPlusFeatureCompatR", "hasFeature failed: FEATURE_HIGH_LEVEL_LIGHT_OS, ${it.message}")
        }.getOrDefault(false).also {
            FileManagerLog.debugWithTag("OPlusFeatureCompatR", "isHighLevelLightOS: $it")
        }
    }

    override fun isPlatformIntact(): Boolean {
        // Unlike hasFeature, an exception here yields true.
        val result: Boolean = try {
            MyApplication.getContext().packageManager.hasSystemFeature("android.hardware.usb.host")
        } catch (e: Exception) {
            FileManagerLog.warnWithTag("OPlusFeatureCompatR", "isSupportOTG failed: ${e.message}")
            true
        }

        FileManagerLog.debugWithTag("OPlusFeatureCompatR", "isSupportOTG: $result")

        return result
    }

    override fun getVersionPair(): Pair<String, String>? {
        // Candidates are tried in order and the first pair with a resolvable activity wins; null
        // if none resolves.
        return findActivityPair("com.coloros.phonemanager", "oplus.intent.action.CLEAR_MAIN_ACTIVITY")
            ?: findActivityPair("com.coloros.phonemanager", "com.oppo.cleandroid.ui.ClearMainActivity")
            ?: findActivityPair("com.oplus.phonemanager", "oplus.intent.action.CLEAR_MAIN_ACTIVITY")
    }

    override fun isSdk34Feature(): Boolean {
        val sdk34Feature = hasFeature("oplus.all.client_hide_storage", false)
        return sdk34Feature
    }

    override fun isMediaScan(): Boolean {
        // Because hasFeature returns false on failure, a lookup error makes this return true.
        return !hasFeature("oplus.software.multi_app_disabled", false)
    }

    override fun isSkinSupported(): Boolean {
        return true
    }


    /**
     * key may be null only on the AppFeatureUtils path; with appFeature false a null key makes the
     * !! throw, which the Throwable catch turns into false.
     */
    private fun hasFeature(key: String?, appFeature: Boolean = true): Boolean {
        val result: Boolean = try {
            val context = MyApplication.getAppContext()
            if (appFeature) {
                AppFeatureUtils.isFeatureEnabled(context.contentResolver, key)
            } else {
                VibrationCompat.hasFeature(key!!)
            }
        } catch (e: Throwable) {
            FileManagerLog. warnWithTag("OPlusFeatureCompatR", "hasFeature failed: $key, $appFeature, ${e.message}")
            false
        }
        FileManagerLog.debugWithTag("OPlusFeatureCompatR", "hasFeature: appFeature=$appFeature, key=$key, result=$result")
        return result
    }

}
