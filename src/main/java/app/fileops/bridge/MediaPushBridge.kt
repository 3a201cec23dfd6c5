/*
 * Implements MediaPushOperate as a single shared object that forwards picture-preview and
 * thumbnail requests for a remote device straight to RemoteDeviceManager, passing every argument
 * through unchanged and leaving all results to the supplied callback.
 */
package app.fileops.bridge

import android.net.Uri
import remotedevice.FilePreviewConsumer
import remotedevice.FileOperate as FileThumbnailConsumer
import app.preview.MediaPushOperate
import remote.device.RemoteDeviceManager

object MediaPushBridge : MediaPushOperate {

    override fun pushPicture(
        devicesId: String,
        picPath: String,
        picUri: Uri,
        packageName: String,
        width: Int,
        height: Int,
        callback: FilePreviewConsumer
    ) {
        RemoteDeviceManager.getFilePreview(
            devicesId,
            picPath,
            picUri,
            packageName,
            width,
            height,
            callback
        )
    }

    override fun pushThumbnail(
        deviceID: String,
        thumbnailPath: String,
        width: Int,
        height: Int,
        callback: FileThumbnailConsumer
    ) {
        // The thumbnail callback type is FileOperate imported under an alias, so this call accepts
        // that type.
        RemoteDeviceManager.getFileThumbnails(
            deviceID,
            thumbnailPath,
            width,
            height,
            callback
        )
    }
}
