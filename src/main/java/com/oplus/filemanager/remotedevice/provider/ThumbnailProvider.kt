/*
 * A FileProvider subclass whose createThumbnailUri forwards to getUriForFile, turning a file and
 * an authority string into a content Uri.
 */
package com.oplus.filemanager.remotedevice.provider

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

class ThumbnailProvider : FileProvider() {
       companion object {
        fun createThumbnailUri(context: Context, string: String, file: File): Uri {
            return getUriForFile(context, string, file)
        }
    }
}
