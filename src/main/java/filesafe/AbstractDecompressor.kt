package filesafe

import android.content.Context
import android.os.Build

/**
 * Which private-safe service this device has: from Android S on the safe lives in the encryption
 * app ([SAFE_PACKAGE_S]), before it in [SAFE_PACKAGE_R]; and whether that app is installed.
 */
object AbstractDecompressor {
    const val SAFE_PACKAGE_S = "com.oplus.encryption"
    const val SAFE_PACKAGE_R = "com.coloros.encryption"

    @JvmStatic
    val isEncryptS: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    @JvmStatic
    fun safePackage(): String = if (isEncryptS) SAFE_PACKAGE_S else SAFE_PACKAGE_R

    /** True when the safe's app is installed and can be launched. */
    @JvmStatic
    fun isAvailable(context: Context): Boolean =
        context.packageManager.getLaunchIntentForPackage(safePackage()) != null
}
