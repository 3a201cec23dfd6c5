/*
 * Glide asks the factory for a loader, and each loader turns a DrmFileModel into load data: a
 * cache key taken from the file as it is on disk, plus a Fetcher for that file. Glide then calls
 * loadData on the Fetcher, which opens the file as a stream and hands it back, and later calls
 * cleanup, which closes that stream.
 */
package transform

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

/**
 * Loads a [DrmFileModel] as the stream of its file; the key is the path with its size and time,
 * so a changed file is loaded again.
 */
class DrmFileModelLoaderFactory : ModelLoaderFactory<DrmFileModel, InputStream> {
    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<DrmFileModel, InputStream> = Loader()

    override fun teardown() {
    }

    private class Loader : ModelLoader<DrmFileModel, InputStream> {
        override fun buildLoadData(
            model: DrmFileModel, width: Int, height: Int, options: Options
        ): ModelLoader.LoadData<InputStream> {
            val file = File(model.path)
            // java.io.File gives 0 for both the length and the time of a missing file. For
            // example, "/x/a" with 2048 bytes and time 5000 gets the key "/x/a:2048:5000".
            return ModelLoader.LoadData(ObjectKey("${model.path}:${file.length()}:${file.lastModified()}"), Fetcher(file))
        }

        /**
         * A model with an empty path is declined, so Glide does not use this loader for it.
         */
        override fun handles(model: DrmFileModel): Boolean = model.path.isNotEmpty()
    }

    private class Fetcher(private val file: File) : DataFetcher<InputStream> {
        private var stream: InputStream? = null

        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
            try {
                // A missing or unreadable file throws FileNotFoundException, which is an
                // IOException. Glide then hears onLoadFailed instead of getting a stream.
                stream = FileInputStream(file).also { callback.onDataReady(it) }
            } catch (e: IOException) {
                callback.onLoadFailed(e)
            }
        }

        override fun cleanup() {
            try {
                // This closes the stream that loadData handed to Glide. Stream stays null when
                // opening the file failed, so nothing is closed then.
                stream?.close()
            } catch (e: IOException) {
                // nothing left to release
            }
        }

        override fun cancel() {
        }

        override fun getDataClass(): Class<InputStream> = InputStream::class.java

        override fun getDataSource(): DataSource = DataSource.LOCAL
    }
}
