/*
 * Implements AppStoreApi by passing the availability checks straight to OapsUtils, and opens
 * app-store targets through OapsUtils.openOapsTarget with an entry URL built from an entry id and
 * the recommended-apps label. The two open methods differ only in the entry id, where the label
 * string is read from, and which callback handles the result.
 */
package appstore

import android.app.Activity
import android.content.Context
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.oplus.filemanager.oaps.OapsUtils
import api.AppStoreApi

/**
 * AppStoreApi的oaps实现
 */
object OapsAppStoreHelper : AppStoreApi {

    override fun isAppStoreDisabled(context: Context): Boolean {
        return OapsUtils.isAppStoreDisabled(context)
    }

    override fun isApkEntryOpen(): Boolean {
        return OapsUtils.isApkEntryOpen()
    }

    /**
     * isUninstall is passed through only so that OapsInstallCallback can choose between its
     * install and uninstall statistics event names.
     */
    override fun openAppStore(context: Context, isUninstall: Boolean) {
        OapsUtils.openOapsTarget(
            context,
            OapsUtils.buildEntryUrl(
                "59571", context.getString(
                    StringRes.recommended_apps)),
            OapsInstallCallback(context, isUninstall)
        )
    }

    override fun isHomeEntryOpen(): Boolean {
        return OapsUtils.isHomeEntryOpen()
    }

    override fun openHome(activity: Activity) {
        OapsUtils.openOapsTarget(
            activity, OapsUtils.buildEntryUrl(
                "59570", MyApplication.getAppContext()
                    .resources.getString(StringRes.recommended_apps)
            ),
            OapsHomeCallback(activity)
        )
    }
}
