/*
 * Builds a lazily created, shared builder whose createClient returns a MsgSyncClient only when the
 * com.oplus.owork package is installed. Otherwise it returns null.
 */
package synergy

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.oplus.oworksdk.MsgSyncClient
import com.oplus.oworksdk.SynergyClient

/**
 * Build a MsgSyncClient.
 */
class SynergyClientBuilder {

    companion object {
        private const val TAG = "SynergyClientBuilder"
        private const val OWORK_PACKAGE_NAME = "com.oplus.owork"

        @Volatile
        private var INSTANCE: SynergyClientBuilder? = null

        public fun getInstance() : SynergyClientBuilder? {
            if (INSTANCE == null) {
                // The second null check inside the class lock, together with @Volatile, ensures
                // threads racing here create only one instance.
                synchronized(SynergyClientBuilder::class.java) {
                    if (INSTANCE == null) {
                        INSTANCE = SynergyClientBuilder()
                    }
                }
            }
            return INSTANCE
        }

        /**
         * Whether the package is installed.
         */
        public fun isPackageInstalled(context: Context, packageName: String): Boolean {
            try {
                val applicationInfo = context.packageManager.getApplicationInfo(packageName, 0)
                // An application info with uid 0 also counts as not installed. A missing package
                // raises NameNotFoundException, which is logged and returns false.
                return applicationInfo.uid != 0
            } catch (e: PackageManager.NameNotFoundException) {
                Log.e(TAG, "$packageName not found")
                return false
            }
        }
    }

    /**
     * Get current app context and build a MsgSyncClient.
     */
    public fun createClient(context: Context) : SynergyClient? {
        // Installation is checked again on every call, so a package removed later yields null.
        return if (isPackageInstalled(context, OWORK_PACKAGE_NAME))
            MsgSyncClient(context) else {
            Log.e(TAG, "Owork not Installed")
            null
        }
    }
}
