/*
 * Launches the private safe's app by package name, either the S or the R package from
 * AbstractDecompressor; the caller picks which one.
 */
package filesafe

import android.app.Activity
import android.content.ActivityNotFoundException
import android.util.Log

/**
 * Opens the private safe's screen in the app that holds it.
 */
object DragDataInfo {
    private const val TAG = "FileSafe"

    @JvmStatic
    fun startSafeS(activity: Activity) = start(activity, AbstractDecompressor.SAFE_PACKAGE_S)

    @JvmStatic
    fun startSafeR(activity: Activity) = start(activity, AbstractDecompressor.SAFE_PACKAGE_R)

    private fun start(activity: Activity, packageName: String) {
        // Without a launch intent, as when the app is not installed, it returns without doing
        // anything.
        val intent = activity.packageManager.getLaunchIntentForPackage(packageName) ?: return
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "start safe failed: ${e.message}")
        }
    }
}
