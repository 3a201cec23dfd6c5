package docsupport

import android.net.Uri

/**
 * Strings for the document-thumbnail logs.
 */
object StringRes {

    /** A uri for a log line: its scheme and authority, not the file's path. */
    @JvmStatic
    fun format(uri: Uri): String = "${uri.scheme}://${uri.authority}/..."
}
