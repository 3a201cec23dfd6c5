/*
 * Glide model loader that turns a DocThumbnail into a Bitmap. buildLoadData keys the load by the
 * model and gives a DocFetcher the requested size. The fetcher asks the shared factory's loader
 * for the thumbnail; the loader answers with a uri. The fetcher then opens and decodes that uri
 * through the content resolver and passes the bitmap or the failure to Glide. cancel reaches the
 * same factory and cancels by model.
 */
package docsupport

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.signature.ObjectKey
import com.velvatra.thumbnail.doc.DocThumbnail
import com.velvatra.thumbnail.doc.DocThumbnailLoaderFactory
import com.velvatra.thumbnail.doc.IDocThumbnailCallback
import java.io.FileNotFoundException

/**
 * Loads a document's thumbnail through the shared [DocThumbnailLoaderFactory] loader, which
 * answers with the uri of the rendered picture.
 */
class DocModelLoader(private val context: Context) : ModelLoader<DocThumbnail, Bitmap> {

    /**
     * The cache key is the model itself through ObjectKey, so it depends on DocThumbnail's equals
     * and hashCode. Width and height go only to the fetcher, not into the key.
     */
    override fun buildLoadData(model: DocThumbnail, width: Int, height: Int, options: Options) =
        ModelLoader.LoadData(ObjectKey(model), DocFetcher(context, model, width, height))

    /**
     * Every DocThumbnail is accepted here; a device with no loader fails later, in loadData.
     */
    override fun handles(model: DocThumbnail): Boolean = true

    private class DocFetcher(
        private val context: Context,
        private val model: DocThumbnail,
        private val width: Int,
        private val height: Int
    ) : DataFetcher<Bitmap> {

        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in Bitmap>) {
            val loader = DocThumbnailLoaderFactory.getInstance(context)
            // With no loader from the factory, the load fails at once with
            // UnsupportedOperationException and no request is sent.
            if (loader == null) {
                callback.onLoadFailed(UnsupportedOperationException("no document thumbnail loader"))
                return
            }
            loader.loadThumbnail(model, width, height, object : IDocThumbnailCallback {
                override fun onDataReady(uri: Uri) {
                    val bitmap = try {
                        // openInputStream can return null, and decodeStream returns null for data
                        // it can't decode. Both cases leave a null bitmap, which is reported below
                        // as FileNotFoundException naming the uri. use closes the stream either
                        // way.
                        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                    } catch (e: Exception) {
                        // This return leaves onDataReady, so the null check below can't report a
                        // second failure for the same load.
                        callback.onLoadFailed(e)
                        return
                    }
                    if (bitmap == null) {
                        callback.onLoadFailed(FileNotFoundException(uri.toString()))
                    } else {
                        callback.onDataReady(bitmap)
                    }
                }

                override fun onLoadFailed(cause: Throwable) {
                    // Glide's callback takes an Exception, so any other Throwable, such as an
                    // Error, is wrapped in one.
                    callback.onLoadFailed(cause as? Exception ?: Exception(cause))
                }
            })
        }

        override fun cleanup() = Unit

        override fun cancel() {
            // The factory is asked again and the cancel goes by model. When it has no loader,
            // nothing is cancelled.
            DocThumbnailLoaderFactory.getInstance(context)?.cancel(model)
        }

        override fun getDataClass(): Class<Bitmap> = Bitmap::class.java

        override fun getDataSource(): DataSource = DataSource.LOCAL
    }
}
