/*
 * Creates the Glide load for each DownloadItem request, keyed by the item itself, with a fresh
 * fetcher that gets the target width and height.
 */
package com.oplus.filemanager.category.remotedevice.glide.thumbnailpath

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.signature.ObjectKey
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.ModelLoader
import download.item.DownloadItem

class RemoteDownloadModelLoader(private val context: Context) : ModelLoader<DownloadItem, Bitmap> {

    override fun buildLoadData(
        model: DownloadItem,
        width: Int,
        height: Int,
        options: Options
    ): ModelLoader.LoadData<Bitmap> {
        // ObjectKey uses DownloadItem's equals and hashCode, so equal items share a cache entry.
        return ModelLoader.LoadData(ObjectKey(model), RemoteDownloadFetcher(context, model, width, height))
    }

    override fun handles(model: DownloadItem): Boolean = true
}
