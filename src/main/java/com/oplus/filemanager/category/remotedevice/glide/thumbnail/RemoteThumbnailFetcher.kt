/*
 * Fetches one remote file's thumbnail for Glide. loadData asks the injected MediaPushOperate to
 * push a thumbnail of the bean's original path from the connected device, at the requested width
 * and height, then decodes the Base64 text in the result into a Bitmap for the callback. A missing
 * MediaPushOperate fails the load, while a request that is already cancelled or an empty or absent
 * thumbnail reports null data. The bitmap is kept in a field only until cleanup or cancel clears
 * it.
 */
package com.oplus.filemanager.category.remotedevice.glide.thumbnail

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import app.filelist.RemoteFileBean

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector

import remotedevice.DeviceManager
import remotedevice.FileOperate
import app.preview.MediaPushOperate

import remote.device2.ThumbnailInfo

import java.util.Base64

class RemoteThumbnailFetcher(
    val context: Context,
    val remoteFileBean: RemoteFileBean,
    val width: Int,
    val height: Int
) : DataFetcher<Bitmap> {

    companion object {
        private const val TAG = "RemoteThumbnailFetcher"
    }

    /**
     * Set by cancel, possibly from another thread, and read only once at the start of loadData. A
     * cancel after the push request has gone out does not stop the callback from delivering its
     * result.
     */
    @Volatile
    private var cancelled = false
    private var bitmap: Bitmap? = null

    override fun getDataClass(): Class<Bitmap> = Bitmap::class.java

    /**
     * The bitmap belongs to Glide once handed over, so only the reference is dropped here.
     */
    override fun cleanup() {
        bitmap = null
    }

    override fun cancel() {
        cancelled = true
        bitmap = null
    }

    override fun getDataSource(): DataSource = DataSource.REMOTE

    override fun loadData(
        priority: Priority,
        callback: DataFetcher.DataCallback<in Bitmap>
    ) {
        if (cancelled) {
            callback.onDataReady(null)
            return
        }
        FileManagerLog.info(TAG, "remoteFileBean.originalPath: ${remoteFileBean.originalPath}")
        val path = remoteFileBean.originalPath
        FileManagerLog.info(TAG, "$TAG path: $path")
        val mediaPushOperate = Injector.injectFactory<MediaPushOperate>()
        if (mediaPushOperate == null) {
            callback.onLoadFailed(IllegalStateException("MediaPushOperate not available"))
            return
        }
        // An absent path is sent as an empty string, and no connected device is sent as an empty
        // id. The result arrives later through the FileOperate callback, not as a return value.
        mediaPushOperate.pushThumbnail(getDeviceId(),
            path.orEmpty(),
            width,
            height,
            object : FileOperate {
                override fun onResult(thumbnailInfo: ThumbnailInfo) {
                    val remoteBase64 = thumbnailInfo.thumbnail
                    FileManagerLog.info(TAG, "remoteBase64 : $remoteBase64")
                    if (remoteBase64 != null && remoteBase64.isNotEmpty()) {
                        // The basic decoder throws IllegalArgumentException on non-Base64
                        // characters, which fails the load; decodeByteArray returns null for bytes
                        // that are not an image.
                        val decode = try {
                            Base64.getDecoder().decode(remoteBase64)
                        } catch (e: IllegalArgumentException) {
                            callback.onLoadFailed(e)
                            return
                        }
                        bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.size)
                        callback.onDataReady(bitmap)
                    } else {
                        callback.onDataReady(null)
                    }
                }
            })
    }

    /**
     * Returns the connected device's id as text, or an empty string when no DeviceManager is
     * injected or no device is connected.
     */
    fun getDeviceId(): String {
        val deviceManager = Injector.injectFactory<DeviceManager>()
        return deviceManager?.getConnectedDevice()?.let { "${it.deviceId}" } ?: ""
    }
}
