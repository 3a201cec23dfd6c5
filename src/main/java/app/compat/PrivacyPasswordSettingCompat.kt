/*
 * Checks whether the system Settings app supports a privacy password and whether the user has set
 * one, and builds or launches intents into that Settings package to choose, manage or confirm it.
 * Support is decided once per process by a lazy read of a boolean from the Settings application
 * metadata, combined with FileManagerAppUtils.isAvailable on the app context.
 * checkPrivacySettingPassword is gated on that cached result, then queries a current content
 * provider and falls back to a legacy one. Query and launch failures are caught and logged, never
 * thrown to callers.
 */
package app.compat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.FileManagerAppUtils
import com.velvatra.common.utils.FileManagerLog

object PrivacyPasswordSettingCompat {
    /**
     * Cached for the process lifetime; because && short-circuits, FileManagerAppUtils.isAvailable
     * is only called when the Settings metadata flag is true.
     */
    private val sLazyPrivacyPasswordAvailable by lazy {
        isSettingPrivacySupport()
                && FileManagerAppUtils.isAvailable(MyApplication.getAppContext())
    }

    private val sLazyPrivacySettingSupported by lazy {

        // Starts false, so a missing Settings package or a missing key leaves the feature
        // unsupported.
        var privacyPasswordProtectionV2 = false
        runCatching {
            // A null metaData bundle makes the getBoolean call below throw, which runCatching
            // absorbs, keeping the flag false; Bundle.getBoolean itself returns false for an
            // absent key.
            val metaData = MyApplication.getAppContext().packageManager
                .getApplicationInfo("com.android.settings", PackageManager.GET_META_DATA).metaData
            privacyPasswordProtectionV2 =
                metaData.getBoolean("privacy_password_protection_v2")
            FileManagerLog.debugWithTag(
                TAG,
                "privacy_password_protection_v2 = $privacyPasswordProtectionV2"
            )
        }.onFailure {
            FileManagerLog.errorWithTag(TAG, "isSettingPrivacySupport it = ${it.message}")
        }
        privacyPasswordProtectionV2
    }

    private const val TAG = "PrivacyPasswordSettingCompat"

    private const val SETTING_PACKAGE_NAME = "com.android.settings"

    fun isPrivacyAvailable(): Boolean {

        return sLazyPrivacyPasswordAvailable
    }

    private fun isSettingPrivacySupport(): Boolean {

        return sLazyPrivacySettingSupported
    }

    /**
     * Returns true only when support is cached as available, context is non-null and either
     * provider reports a first-column integer above zero; e.g. 0 from the current provider and 1
     * from the legacy one yields true.
     */
    fun checkPrivacySettingPassword(context: Context?): Boolean {
        if (!isPrivacyAvailable()) {
            FileManagerLog.warnWithTag(
                TAG,
                "checkPrivacySettingPassword os not support!!!"
            )
            return false
        }
        if (context == null) {
            return false
        }
        val resolver = context.contentResolver
        var isPrivacyPasswordSet = false
        val uri = Uri.parse("content://oplus.provider.settings.PrivacyStateProvider")
        val stateUri = Uri.withAppendedPath(uri, "state_result")
        // Any exception thrown by the query or the cursor read is logged and swallowed, leaving
        // the flag false so the legacy provider is still tried.
        runCatching {
            resolver.query(stateUri, null, null, null, null)
                ?.use { query ->
                    if (query.moveToNext()) {
                        val i: Int = query.getInt(0)
                        isPrivacyPasswordSet = i > 0
                        query.close()
                    }
                }
        }.onFailure {
            FileManagerLog.errorWithTag(TAG, "Error when check pp.${it.message}")
        }
        FileManagerLog.debugWithTag(TAG, "Is the pric enable: $isPrivacyPasswordSet")
        // A positive answer here returns early, so the legacy provider is queried only when the
        // current one returned nothing positive or failed.
        if (isPrivacyPasswordSet) {
            return true
        }
        // Fall back to the legacy provider
        val legacyUri = Uri.parse(
            "content://com.oppo.settings.privacy.PrivacyStateProvider"
        )
        val stateResult = Uri.withAppendedPath(legacyUri, "state_result")
        var result = false
        runCatching {
            resolver.query(stateResult, null, null, null, null)
                ?.use { query ->
                    if (query.moveToNext()) {
                        val i: Int = query.getInt(0)
                        result = i > 0
                        query.close()
                    }
                }
        }.onFailure {
            FileManagerLog.errorWithTag(TAG, "Error when check pp.${it.message}")
        }
        FileManagerLog.debugWithTag(TAG, "Is the legacy pric enable: $result")
        return result
    }

    /**
     * requestCode is only sent as the selected password type extra; the screen is opened with
     * startActivity, so no result comes back to the caller.
     */
    fun jumpPrivacySettingPasswordChoose(activity: Activity, requestCode: Int) {
        FileManagerLog.debugWithTag(TAG, "jumpPrivacySettingPasswordChoose type $requestCode")
        val intent = Intent("oplus.intent.action.settings.PRIVACY_PWD_CHOOSE")
        intent.putExtra("password_type_selected", requestCode)
        intent.putExtra("calling_app_pkg", activity.packageName)
        intent.putExtra("extra_event_code", 31)
        intent.setPackage(SETTING_PACKAGE_NAME)
        // A launch failure, such as no matching activity, is logged and ignored, so callers get no
        // signal that the screen did not open.
        runCatching {
            activity.startActivity(intent)
        }.onFailure {
            FileManagerLog.errorWithTag(
                TAG,
                "jumpPrivacySettingPasswordChoose -> error cause ${it.message}"
            )
        }
    }

    fun jumpPrivacySettingPrivacy(activity: Activity) {
        FileManagerLog.debugWithTag(TAG, "jumpPrivacySettingPrivacy")
        val intent = Intent("oplus.intent.action.settings.PRIVACY_PWD_SETTINGS")
        intent.setPackage(SETTING_PACKAGE_NAME)
        intent.putExtra("extra_event_code", 30)
        runCatching {
            activity.startActivity(intent)
        }.onFailure {
            FileManagerLog.errorWithTag(
                TAG,
                "jumpPrivacySettingPrivacy -> error cause ${it.message}"
            )
        }
    }

    /**
     * Only builds the confirm intent and leaves starting it to the caller.
     */
    fun privacySettingPasswordIntent(activity: Activity): Intent {
        FileManagerLog.debugWithTag(TAG, "privacySettingPasswordIntent")
        val intent = Intent("oplus.intent.action.settings.PRIVACY_PWD_CONFIRM")
        intent.putExtra("confirm_password_type", 3)
        intent.putExtra("calling_app_pkg", activity.packageName)
        intent.setPackage(SETTING_PACKAGE_NAME)
        return intent
    }

    /**
     * The secure setting defaults to 0 when absent, and only the exact value 1 counts as verified,
     * so 2 or -1 read as false.
     */
    fun isRecentlyDeletedPrivacyVerified(context: Context): Boolean {
        return Settings.Secure.getInt(
            context.contentResolver,
            "file_manager_recently_deleted_privacy_verify",
            0
        ) == 1
    }
}
