/*
 * Builds content URIs for the file manager provider. The authority is the brand and region
 * application id plus a fixed suffix, computed once on first use. The base content URI is built
 * lazily from it, and volume URIs append "volume_filemanager" and the given path.
 */
package provider.uri

import android.net.Uri
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.KtAppUtils

object ProviderUris {

    private val authorityLazy = lazy {
        KtAppUtils.getApplicationId(
            MyApplication.getBuildBrand(),
            MyApplication.getBuildRegion()
        ) + ".filemanagerprovider"
    }

    private val baseUriLazy = lazy {
        Uri.parse("content://${getAuthority()}")
    }

    @JvmStatic
    fun buildVolumeUri(path: String): Uri {
        // appendPath encodes path as a single segment, so any slashes in it are escaped rather
        // than starting new segments.
        return getBaseUri().buildUpon().appendPath("volume_filemanager").appendPath(path).build()
    }

    @JvmStatic
    fun buildVolumeUriWithClearFlag(path: String, clearFlag: String): Uri {
        // Same as buildVolumeUri, with clearFlag added as the cleardata query parameter.
        return getBaseUri().buildUpon().appendPath("volume_filemanager").appendPath(path).appendQueryParameter("cleardata", clearFlag).build()
    }

    @JvmStatic
    fun getAuthority(): String {
        return authorityLazy.value
    }

    /**
     * The volume segment that follows the authority, "volume_filemanager" for the uris that
     * buildVolumeUri makes.
     */
    @JvmStatic
    fun getPathSegment(uri: Uri): String? = uri.pathSegments.firstOrNull()

    @JvmStatic
    fun getLastPathSegment(uri: Uri): String {
        // last() throws NoSuchElementException for a URI with no path segments, such as the base
        // URI.
        return uri.pathSegments.last()
    }

    fun getBaseUri(): Uri {
        return baseUriLazy.value
    }
}
