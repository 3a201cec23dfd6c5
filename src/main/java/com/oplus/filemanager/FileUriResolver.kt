package com.oplus.filemanager

import android.content.Context
import android.net.Uri
import com.oplus.filemanager.provider.MyFileProvider
import java.io.File
import fileuri.FileUriProvider

/**
 * Hands URI creation for FileUriProvider callers to MyFileProvider.
 */
object FileUriResolver : FileUriProvider {

    override fun getUri(context: Context, authority: String, file: File): Uri {
        return MyFileProvider.getUriForFile(context, authority, file)
    }
}
