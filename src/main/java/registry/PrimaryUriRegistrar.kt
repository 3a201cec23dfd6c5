/*
 * Joins two label paths under the provider's authority to codes 1 and 2, then binds each code to
 * the content class that serves it, so each addUri and the registerContentInterface after it must
 * use the same number.
 */
package registry

import app.database.provider.ContentInterface
import com.oplus.filemanager.provider.FileManagerProvider
import com.oplus.filemanager.provider.content.FileLabelContent
import com.oplus.filemanager.provider.content.FileLabelMappingContent
import provider.uri.ProviderUris

/**
 * The label tables of FileManagerProvider: volume_filemanager/file_label and volume_filemanager/file_label_mapping.
 */
object PrimaryUriRegistrar {
    /**
     * The casts only widen each content class to Class<ContentInterface>; the annotation silences
     * the unchecked warning.
     */
    @Suppress("UNCHECKED_CAST")
    fun register() {
        val authority = ProviderUris.getAuthority()
        // The other registrars take codes 3 to 5, so 1 and 2 stay distinct across all three.
        FileManagerProvider.addUri(authority, "volume_filemanager/file_label", 1)
        FileManagerProvider.registerContentInterface(1, FileLabelContent::class.java as Class<ContentInterface>)
        FileManagerProvider.addUri(authority, "volume_filemanager/file_label_mapping", 2)
        FileManagerProvider.registerContentInterface(2, FileLabelMappingContent::class.java as Class<ContentInterface>)
    }
}
