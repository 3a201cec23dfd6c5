/*
 * Glide library module that, when Glide builds its registry, adds loaders turning RemoteFileBean
 * and DownloadItem models into Bitmaps. A Glide request with either model is then routed to the
 * matching factory, which builds the loader and fetcher that do the actual work.
 */
package com.oplus.filemanager.category.remotedevice.glide

import android.content.Context
import android.graphics.Bitmap

import androidx.annotation.Keep

import app.filelist.RemoteFileBean

import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.oplus.filemanager.category.remotedevice.glide.thumbnail.RemoteThumbnailFactory
import com.oplus.filemanager.category.remotedevice.glide.thumbnailpath.RemoteDownloadFactory

import download.item.DownloadItem

import com.bumptech.glide.module.LibraryGlideModule

@Keep
class RemoteConfigModule : LibraryGlideModule() {
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        super.registerComponents(context, glide, registry)
        //将自定义的factory注册进去
        registry.append(
            RemoteFileBean::class.java,
            Bitmap::class.java,
            RemoteThumbnailFactory(context)
        )
        // DownloadItem models go through RemoteDownloadFactory. Append places both loaders after
        // any already registered for the same model and data types, so those earlier ones are
        // tried first.
        registry.append(
            DownloadItem::class.java,
            Bitmap::class.java,
            RemoteDownloadFactory(context)
        )
    }
}
