/*
 * Glide model-loader chain for apk icons. The factory builds a single loader, which accepts
 * non-empty paths and keys each load by the model, so equal models share a cache entry. The
 * fetcher reads the archive's package info through the application's package manager, points the
 * application info at the apk so its icon can be loaded, and hands Glide a bitmap. A load fails
 * when ThumbnailManager.init has not run or the file yields no package info.
 */
package com.velvatra.thumbnail.appicon

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey
import com.velvatra.thumbnail.ThumbnailManager
import java.io.FileNotFoundException

/**
 * Loads the icon of the apk an [AppIconThumbnail] names, read from the package itself with the
 * application [ThumbnailManager.init] was given.
 */
class AppIconThumbnailLoaderFactory : ModelLoaderFactory<AppIconThumbnail, Bitmap> {

    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<AppIconThumbnail, Bitmap> =
        AppIconLoader()

    override fun teardown() = Unit

    private class AppIconLoader : ModelLoader<AppIconThumbnail, Bitmap> {
        override fun buildLoadData(model: AppIconThumbnail, width: Int, height: Int, options: Options) =
            ModelLoader.LoadData(ObjectKey(model), AppIconFetcher(model))

        /**
         * Empty paths are left to other loaders.
         */
        override fun handles(model: AppIconThumbnail): Boolean = model.path.isNotEmpty()
    }

    private class AppIconFetcher(private val model: AppIconThumbnail) : DataFetcher<Bitmap> {

        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in Bitmap>) {
            // Null before ThumbnailManager.init runs; info is then null as well and the load
            // fails.
            val packageManager = ThumbnailManager.getApplication()?.packageManager
            val info = packageManager?.getPackageArchiveInfo(model.path, 0)?.applicationInfo
            if (info == null) {
                callback.onLoadFailed(FileNotFoundException(model.path))
                return
            }
            // Setting both source dirs to the apk path lets loadIcon read the icon from the
            // archive's resources.
            info.sourceDir = model.path
            info.publicSourceDir = model.path
            // The !! holds because info can only be non-null when packageManager was.
            callback.onDataReady(toBitmap(info.loadIcon(packageManager!!)))
        }

        private fun toBitmap(drawable: Drawable): Bitmap {
            // A bitmap drawable returns its own bitmap. Any other drawable is drawn at its
            // intrinsic size, raised to at least 1 since that size can be -1, so -1 by 48 becomes
            // 1 by 48.
            if (drawable is BitmapDrawable && drawable.bitmap != null) {
                return drawable.bitmap
            }
            val width = drawable.intrinsicWidth.coerceAtLeast(1)
            val height = drawable.intrinsicHeight.coerceAtLeast(1)
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, width, height)
            drawable.draw(canvas)
            return bitmap
        }

        override fun cleanup() = Unit

        /**
         * The whole load runs inside loadData, so there is nothing to cancel or clean up.
         */
        override fun cancel() = Unit

        override fun getDataClass(): Class<Bitmap> = Bitmap::class.java

        override fun getDataSource(): DataSource = DataSource.LOCAL
    }
}
