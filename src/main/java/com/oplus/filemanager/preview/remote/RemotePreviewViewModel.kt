/*
 * Adds helpers for remote-file preview to PreviewViewModel. It creates a cache file and a content
 * Uri that a remote thumbnail can be written into, reads the connected device's id, and formats
 * file sizes for display.
 */
package com.oplus.filemanager.preview.remote

import android.content.Context
import android.net.Uri
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.oplus.filemanager.preview.core.PreviewViewModel
import com.oplus.filemanager.remotedevice.provider.ThumbnailProvider
import remotedevice.DeviceManager
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * 远程设备文件预览 ViewModel
 */
class RemotePreviewViewModel : PreviewViewModel() {

    companion object {
        private const val TAG = "RemotePreviewViewModel"
    }

    /**
     * Creates any missing parent directories; the result of mkdirs is not checked.
     */
    fun ensureParentDir(file: File) {
        if (file.parentFile?.exists() == false) {
            file.parentFile?.mkdirs()
        }
    }

    /**
     * Each call makes a UUID-named .png under cacheDir/remotePic. If createNewFile throws
     * IOException, it is logged and the File is still returned.
     */
    @Suppress("TooGenericExceptionCaught", "PrintStackTrace")
    fun createPicFile(context: Context): File {
        val uuid = UUID.randomUUID().toString()
        val picFile = File(File(context.cacheDir, "remotePic"), "$uuid.png")
        ensureParentDir(picFile)
        try {
            picFile.createNewFile()
        } catch (e: IOException) {
            FileManagerLog.errorWithTag(TAG, "createUri error ${e.message}")
        }
        return picFile
    }

    fun getPicUri(context: Context, picFile: File): Uri {
        // Wraps the file in a content Uri through ThumbnailProvider with the given authority, so
        // another app can be granted access to it.
        return ThumbnailProvider.createThumbnailUri(context, "filemanager.thumbnail.provider", picFile)
    }

    fun getDeviceId(): String {
        val deviceManager = Injector.injectFactory<DeviceManager>()
        // Returns "" when no DeviceManager can be injected or no device is connected.
        return deviceManager?.getConnectedDevice()?.let { it.deviceId.toString() } ?: ""
    }

    /**
     * Uses 1024-based steps with one decimal place in the default locale. For example, 500 gives
     * "500B" and 1536 gives 1536 / 1024f = "1.5KB".
     */
    fun formatFileSize(size: Long): String = when {
        size < 1024 -> "${size}B"
        size < 1024 * 1024 -> "${String.format("%.1f", size / 1024f)}KB"
        size < 1024 * 1024 * 1024 -> "${String.format("%.1f", size / 1024 / 1024f)}MB"
        else -> "${String.format("%.1f", size / 1024 / 1024 / 1024f)}GB"
    }
}
