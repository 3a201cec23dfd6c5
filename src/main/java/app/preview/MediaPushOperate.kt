package app.preview

import android.net.Uri
import remotedevice.FileOperate
import remotedevice.FilePreviewConsumer

/**
 * Asks a connected remote device for a picture's preview or a file's thumbnail; the answer comes
 * back through the callback.
 */
interface MediaPushOperate {
    fun pushPicture(
        devicesId: String,
        picPath: String,
        picUri: Uri,
        packageName: String,
        width: Int,
        height: Int,
        callback: FilePreviewConsumer
    )

    fun pushThumbnail(deviceID: String, thumbnailPath: String, width: Int, height: Int, callback: FileOperate)
}
