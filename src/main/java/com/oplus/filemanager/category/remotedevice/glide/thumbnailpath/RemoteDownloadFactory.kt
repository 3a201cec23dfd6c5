/*
 * Plugs DownloadItem-to-Bitmap loading into Glide: each build call returns a new
 * RemoteDownloadModelLoader that carries the application context, and teardown has nothing to
 * release.
 */
package com.oplus.filemanager.category.remotedevice.glide.thumbnailpath

import android.content.Context
import androidx.annotation.Keep
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import download.item.DownloadItem
import android.graphics.Bitmap

@Keep
class RemoteDownloadFactory(context: Context) : ModelLoaderFactory<DownloadItem, Bitmap> {

    /**
     * Application context, so the registered factory does not keep the caller's Activity alive.
     */
    private val appContext = context.applicationContext

    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<DownloadItem, Bitmap> {
        return RemoteDownloadModelLoader(appContext)
    }

    override fun teardown() {

    }


}
