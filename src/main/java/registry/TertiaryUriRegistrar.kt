/*
 * Registers the single preview_data path under code 5 and binds that code to PreviewDataContent,
 * in the same two steps as the other registrars.
 */
package registry

import app.database.provider.ContentInterface
import com.oplus.filemanager.provider.FileManagerProvider
import com.oplus.filemanager.provider.content.PreviewDataContent
import provider.uri.ProviderUris

/**
 * The preview table of FileManagerProvider: volume_filemanager/preview_data.
 */
object TertiaryUriRegistrar {
    @Suppress("UNCHECKED_CAST")
    fun register() {
        // Code 5 follows the 1 to 4 taken by the label and search registrars.
        FileManagerProvider.addUri(ProviderUris.getAuthority(), "volume_filemanager/preview_data", 5)
        FileManagerProvider.registerContentInterface(5, PreviewDataContent::class.java as Class<ContentInterface>)
    }
}
