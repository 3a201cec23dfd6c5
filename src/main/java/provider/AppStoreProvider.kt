package provider

import android.app.Activity
import android.content.Context

/**
 * The app store entry points (recommended apps, the store's home page) as Koin hands them out;
 * OapsAppStoreHelper is the implementation AutoDIForOapsLib binds.
 */
interface AppStoreProvider {
    fun isAppStoreDisabled(context: Context): Boolean

    fun isApkEntryOpen(): Boolean

    fun openAppStore(context: Context, isUninstall: Boolean)

    fun isHomeEntryOpen(): Boolean

    fun openHome(activity: Activity)
}
