package bribeza

import android.content.Context
import android.graphics.drawable.Drawable

/**
 * The icon of the app an apk file holds, read from the archive; the system's default app icon
 * when the archive can't be read.
 */
object AppIconLoader {
    @JvmStatic
    fun loadIcon(context: Context, apkPath: String): Drawable {
        val packageManager = context.packageManager
        val appInfo = packageManager.getPackageArchiveInfo(apkPath, 0)?.applicationInfo
            ?: return packageManager.defaultActivityIcon
        appInfo.sourceDir = apkPath
        appInfo.publicSourceDir = apkPath
        return appInfo.loadIcon(packageManager)
    }
}
