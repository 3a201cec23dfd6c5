package helper

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.oplus.filemanager.cardwidget.provider.RecentCardImageFileProvider
import java.io.File

/**
 * The content URI under which RecentCardImageFileProvider serves a card thumbnail from the app's
 * data folder, read access granted to the card hosts named.
 */
object ThumbnailResolver {
    @JvmStatic
    fun resolve(context: Context, file: File, packages: Array<String>): Uri {
        val path = file.absolutePath.replaceFirst(Regex("^/data/(user/0|data)/"), "")
        val uri = Uri.parse(
            "content://${RecentCardImageFileProvider.AUTHORITY}" +
                RecentCardImageFileProvider.ROOT_DATA_DATA + path
        )
        packages.forEach {
            context.grantUriPermission(it, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return uri
    }
}
