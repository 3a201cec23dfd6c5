/*
 * Glide model loader that accepts every RemoteFileBean and pairs it with a RemoteThumbnailFetcher
 * carrying the requested size.
 */
package com.oplus.filemanager.category.remotedevice.glide.thumbnail

import android.content.Context
import android.graphics.Bitmap

import app.filelist.RemoteFileBean

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.signature.ObjectKey

//自定义的Model,实现自定义模式的图片加载
class RemoteThumbnailLoader(val context: Context) : ModelLoader<RemoteFileBean, Bitmap> {
    override fun buildLoadData(
        model: RemoteFileBean,
        width: Int,
        height: Int,
        options: Options
    ): ModelLoader.LoadData<Bitmap>? {
        // ObjectKey keys the cache on the bean itself, so cache hits depend on RemoteFileBean's
        // equals and hashCode.
        return ModelLoader.LoadData(ObjectKey(model), RemoteThumbnailFetcher(context, model, width, height))
    }

    override fun handles(model: RemoteFileBean): Boolean = true
}
