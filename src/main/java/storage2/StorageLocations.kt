/*
 * Holds storage locations: package-derived names resolved on first access, two OTA content URIs,
 * and sdDirectory, whose default the init block replaces by SDK level.
 */
package storage2

import android.net.Uri
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.VersionUtils
import app.compat.StoragePathUtil

object StorageLocations {

    @JvmStatic
    val packageName by lazy { MyApplication.context.packageName }

    @JvmStatic
    val fileProviderAuthority by lazy { "$packageName.fileprovider" }

    @JvmField
    var sdDirectory: String = "/storage/emulated/999"

    @JvmStatic
    val oppoOtaUri: Uri = Uri.parse("content://com.oppo.ota");
    @JvmStatic
    val oplusOtaUri: Uri = Uri.parse("content://com.oplus.ota");


    /**
     * Runs after the property initializers, so it overwrites the default: SDK 31 and up keeps it,
     * SDK 30 gets a fixed path, and older versions take StoragePathUtil's path unless it returns
     * null or throws.
     */
    init {
        if (!VersionUtils.isSdkAtLeast31()) {
            if (VersionUtils.isSdkAtLeast30()) {
                sdDirectory = "/storage/ace-999";
            } else {
                try {
                    val path = StoragePathUtil.getMultiappSdPath()
                    if (path != null) {
                        sdDirectory = path;
                    }
                } catch (e: Exception) {
                    FileManagerLog.error("getMultiappSdDirectory error -> ${e.message}")
                }
            }
        }
    }
}
