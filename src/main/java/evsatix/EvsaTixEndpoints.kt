/*
 * Works out where the removable-app service and its content provider live, choosing by whether the
 * device runs SDK 33 or later. Both methods make the same version check, so on any one device the
 * bound service and the queried provider come from the same side of that split.
 */
package evsatix

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import com.velvatra.common.utils.AndroidVersion

object EvsaTixEndpoints {

    /**
     * 可移除应用服务的 Intent
     */
    fun getServiceIntent(): Intent {
        val toServiceIntent = Intent()
        // On SDK 33 and up the component is in the exsystemservice package, below that in
        // safecenter; the Intent sets only an explicit component, with no action.
        val componentName = if (AndroidVersion.isSdkAtLeast33()) {
            ComponentName(
                "com.oplus.exsystemservice",
                "com.oplus.exsystemservice.evsatix.service.EvsaTixService"
            )
        } else {
            ComponentName(
                "com.oplus.safecenter",
                "com.oplus.safecenter.evsatix.service.EvsaTixService"
            )
        }
        toServiceIntent.setComponent(componentName)
        return toServiceIntent
    }

    /**
     * 可移除应用 ContentProvider 的 Uri
     */
    fun getContentUri(): Uri {
        val provider = if (AndroidVersion.isSdkAtLeast33()) {
            "com.oplus.provider.evsatix"
        } else {
            "com.color.provider.evsatix"
        }
        return Uri.withAppendedPath(Uri.parse("content://$provider"), "evsatix")
    }
}
