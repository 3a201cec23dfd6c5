/*
 * Implements FileUriProvider by passing each request unchanged to MyFileProvider.getUriForFile,
 * with the caller's context, authority and file.
 */
package com.oplus.filemanager

import android.content.Context
import android.net.Uri
import com.oplus.filemanager.provider.MyFileProvider
import java.io.File
import provider.FileUriProvider

object FileUriResolver : FileUriProvider {

    override fun getUriForFile(context: Context, authority: String, file: File): Uri {
        return MyFileProvider.getUriForFile(context, authority, file)
    }
}
