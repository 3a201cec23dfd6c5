package api

import android.app.Activity
import android.content.Context

/** The app store entries the file manager offers: recommended apps and the store's home. */
interface AppStoreApi {
    fun isAppStoreDisabled(context: Context): Boolean

    fun isApkEntryOpen(): Boolean

    fun openAppStore(context: Context, isUninstall: Boolean)

    fun isHomeEntryOpen(): Boolean

    fun openHome(activity: Activity)
}
