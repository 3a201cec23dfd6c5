/*
 * Fetches a thumbnail of a DownloadItem from the connected remote device and gives it to Glide as
 * a Bitmap. loadData asks the injected MediaPushOperate to push a thumbnail of the requested width
 * and height, and the FileOperate callback decodes the Base64 payload into a Bitmap and reports
 * it. The cancelled flag is checked only when loadData starts, so a push already requested still
 * reports its result. Cancel and cleanup both clear the thumbnail field.
 */
package com.oplus.filemanager.category.remotedevice.glide.thumbnailpath

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.data.DataFetcher.DataCallback
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import remotedevice.DeviceManager
import remotedevice.FileOperate
import app.preview.MediaPushOperate
import remote.device2.ThumbnailInfo
import download.item.DownloadItem
import java.util.Base64

class RemoteDownloadFetcher(
    private val context: Context,
    private val downloadRemoteFileBean: DownloadItem,
    private val width: Int,
    private val height: Int,
) : DataFetcher<Bitmap> {

    /**
     * Volatile so a cancel from another thread is seen when loadData starts.
     */
    @Volatile
    private var cancelled = false

    private var thumbnail: Bitmap? = null

    private fun getDeviceId(): String {
        val deiceManager: DeviceManager? = Injector.injectFactory<DeviceManager>()
        // Falls back to an empty id when no DeviceManager is injected or no device is connected.
        return deiceManager?.getConnectedDevice()?.deviceId?.toString() ?: ""
    }

    override fun loadData(priority: Priority, callback: DataCallback<in Bitmap>) {
        // A fetch cancelled before it starts reports null data, not a failure.
        if (cancelled) {
            callback.onDataReady(null)
            return
        }

        val path = downloadRemoteFileBean.path
        FileManagerLog.info(TAG, "remoteThumbnailGlideBean path: " + path)

        val mediaPushOperate: MediaPushOperate? = Injector.injectFactory<MediaPushOperate>()
        if (mediaPushOperate == null) {
            callback.onLoadFailed(IllegalStateException("MediaPushOperate not available"))
            return
        }
        mediaPushOperate.pushThumbnail(getDeviceId(), path.orEmpty(), width, height, object : FileOperate {
            override fun onResult(thumbnailInfo: ThumbnailInfo) {
                // The remote device sends the thumbnail as a Base64-encoded image
                val remoteBase64 = thumbnailInfo.thumbnail
                FileManagerLog.info(TAG, "remoteBase64 : $remoteBase64")
                // A null or empty payload also ends as null data rather than a failed load.
                if (remoteBase64 != null && remoteBase64.isNotEmpty()) {
                    // Non-Base64 characters fail the load instead of throwing out of the callback.
                    val byteArray = try {
                        Base64.getDecoder().decode(remoteBase64)
                    } catch (e: IllegalArgumentException) {
                        callback.onLoadFailed(e)
                        return
                    }
                    // decodeByteArray returns null when the bytes are not a decodable image, so
                    // that case also reaches onDataReady as null.
                    thumbnail = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
                    callback.onDataReady(thumbnail)
                } else {
                    callback.onDataReady(null)
                }
            }
        })
    }

    override fun cleanup() {
        // Drops the reference to the decoded bitmap once this fetch is finished; Glide owns the
        // bitmap passed to onDataReady.
        thumbnail = null
    }

    override fun cancel() {
        cancelled = true
        thumbnail = null
    }

    override fun getDataClass(): Class<Bitmap> = Bitmap::class.java

    override fun getDataSource(): DataSource = DataSource.REMOTE

    companion object {
        private const val TAG = "RemoteThumbnailPathFetcher"
    }
}
