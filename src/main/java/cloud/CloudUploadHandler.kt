package cloud

import android.content.Context
import android.net.Uri

/**
 * The cloud drive module's upload entry, registered with Koin by that module when it is present:
 * hands the shared files' URIs to the cloud drive.
 */
interface CloudUploadHandler {
    fun upload(context: Context, uris: ArrayList<Uri>)
}
