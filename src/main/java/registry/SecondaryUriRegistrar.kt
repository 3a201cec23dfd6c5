/*
 * Joins the search history and search filter paths under the provider's authority to codes 3 and
 * 4, and binds each code to the content class that answers for it.
 */
package registry

import app.database.provider.ContentInterface
import com.oplus.filemanager.provider.FileManagerProvider
import com.oplus.filemanager.provider.content.GlobalSearchFilterContent
import com.oplus.filemanager.provider.content.GlobalSearchHistoryContent
import provider.uri.ProviderUris

/**
 * The search tables of FileManagerProvider: volume_filemanager/search_history and volume_filemanager/search_filter.
 */
object SecondaryUriRegistrar {
    @Suppress("UNCHECKED_CAST")
    fun register() {
        // Fetched once, so both paths register under the same authority.
        val authority = ProviderUris.getAuthority()
        // Codes 1, 2 and 5 belong to the label and preview registrars, so 3 and 4 keep every
        // path's code distinct.
        FileManagerProvider.addUri(authority, "volume_filemanager/search_history", 3)
        FileManagerProvider.registerContentInterface(3, GlobalSearchHistoryContent::class.java as Class<ContentInterface>)
        FileManagerProvider.addUri(authority, "volume_filemanager/search_filter", 4)
        FileManagerProvider.registerContentInterface(4, GlobalSearchFilterContent::class.java as Class<ContentInterface>)
    }
}
