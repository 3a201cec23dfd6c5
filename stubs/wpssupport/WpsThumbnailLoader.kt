// Stand-in for wpssupport.WpsThumbnailLoader, the WPS office SDK's document-thumbnail loader (not served).
// Rendering needs the WPS app's service, which can't be had: the loader says whether WPS is enabled and
// installed, and a load reports that no thumbnail could be made.
package wpssupport

import android.content.Context
import android.content.pm.PackageManager
import com.velvatra.thumbnail.ThumbnailManager
import com.velvatra.thumbnail.doc.DocThumbnail
import com.velvatra.thumbnail.doc.IDocThumbnailCallback
import com.velvatra.thumbnail.doc.IDocThumbnailLoader
import com.velvatra.thumbnail.doc.wps.IWpsThumbnailLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class WpsThumbnailLoader(context: Context, private val logger: IWpsThumbnailLogger) : IDocThumbnailLoader {
    private val appContext = context.applicationContext

    val wpsAvailable: StateFlow<Boolean> = MutableStateFlow(isAppInstalled(WPS_PACKAGE))

    fun config(): Config = Config

    fun isAppInstalled(packageName: String): Boolean {
        return try {
            appContext.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    override fun cancel(docThumbnail: DocThumbnail) = Unit

    override fun getShallSampleBitmap(): Boolean = false

    override fun isSupported(): Boolean = config().isEnabled() && wpsAvailable.value

    override fun loadThumbnail(docThumbnail: DocThumbnail, width: Int, height: Int, callback: IDocThumbnailCallback) {
        callback.onLoadFailed(UnsupportedOperationException("WPS thumbnail service is not available"))
    }

    override fun release() = Unit

    object Config {
        fun isEnabled(): Boolean = ThumbnailManager.WpsDocConfigs.getEnableThumbnail()
    }

    private companion object {
        const val WPS_PACKAGE = "cn.wps.moffice.lite"
    }
}
