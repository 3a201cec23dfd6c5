/*
 * Opens a privacy policy screen from the given activity by sending one of two implicit intents,
 * chosen by SDK level and each carrying fixed extras. A failed launch is logged rather than
 * thrown.
 */
package privacy2

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.velvatra.common.utils.VersionUtils

/**
 * 隐私政策页面打开实现
 */
object PrivacyPolicyOpener {
    fun openPrivacyPolicy(activity: Activity): Boolean {
        try {
            // When VersionUtils.isSdkAtLeast33() is true, setPackage pins the intent to one app,
            // so no other activity can resolve it. Otherwise the action is sent unpinned, and any
            // activity matching it may receive it.
            if (VersionUtils.isSdkAtLeast33()) {
                Log.d("Vendor_PermissionUtils", "startExportPrivacyPolicyActivity T")
                val intent = Intent("com.oplus.bootreg.activity.statementpage")
                intent.putExtra("statement_intent_flag", 2)
                intent.setPackage("com.coloros.bootreg")
                activity.startActivity(intent)
            } else {
                Log.d("Vendor_PermissionUtils", "openExportPrivacyPolicy")
                val intent = Intent("android.oem.intent.action.OP_LEGAL")
                intent.putExtra("op_legal_notices_type", 3)
                intent.putExtra("key_from_settings", true)
                activity.startActivity(intent)
            }
        } catch (e: Exception) {
            Log.e("Vendor_PermissionUtils", "openPrivacyPolicy: Failed to open privacy page: ${e.message}")
        }
        return true
    }
}
