/*
 * Glide factory for the RemoteFileBean-to-Bitmap loader: when Glide assembles its loaders it calls
 * build and gets a RemoteThumbnailLoader bound to the application context. No resources are held,
 * so teardown has nothing to release.
 */
package com.oplus.filemanager.category.remotedevice.glide.thumbnail

import android.content.Context
import android.graphics.Bitmap

import androidx.annotation.Keep

import app.filelist.RemoteFileBean

import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory

//创建实际用来加载图片的Model类
@Keep
class RemoteThumbnailFactory(context: Context) : ModelLoaderFactory<RemoteFileBean, Bitmap> {

    /**
     * The application context is kept rather than the caller's, so loaders and fetchers built
     * later do not hold on to an Activity.
     */
    private val appContext: Context = context.applicationContext

    //把model和fetcher串联起来的东东
    override fun build(multiFactory: MultiModelLoaderFactory):
            ModelLoader<RemoteFileBean, Bitmap> {
        return RemoteThumbnailLoader(appContext)
    }

    override fun teardown() {}
}
