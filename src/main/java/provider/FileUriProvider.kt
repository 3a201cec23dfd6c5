package provider

import android.content.Context
import android.net.Uri
import java.io.File

/**
 * Hands out a content uri for a file under the given authority; registered with Koin by the module
 * that provides it. A null result lets the caller fall back to FileProvider.
 */
interface FileUriProvider {
    fun getUriForFile(context: Context, authority: String, file: File): Uri?
}
