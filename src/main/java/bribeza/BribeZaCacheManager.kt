/*
 * Keeps a small disk cache of PNG thumbnails for web file and album listings, stored in a
 * DiskLruCache under the app data directory. Each entry point opens the cache, runs one async task
 * per bean on the given coroutine context, and closes the cache once all tasks finish. Each task
 * builds a cache name from size, name and modification time. It then reads the stored bytes, or
 * renders a thumbnail with Glide or an app icon and writes it. setAlbumSetThumbnails and
 * storeWebThumbnails put the bytes into each bean's mThumbnailData, while preGenerateThumbnails
 * only fills the cache.
 */
package bribeza

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import album2.WebAlbumSetBean
import app.helper.VolumeEnvironment
import appcore.AlbumStrings
import androidx.core.graphics.drawable.toBitmap
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.jakewharton.disklrucache.DiskLruCache
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.HashUtils
import com.oplus.fileservice.bean.WebFileBean
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import transform.DrmFileModel

object BribeZaCacheManager {

    /**
     * Edge length in pixels of every generated thumbnail; Glide output and scaled app icons are
     * both made 68 by 68.
     */
    private const val APP_THUMBNAIL_SIZE = 68
    /**
     * Upper bound for the DiskLruCache, 20 * 1024 * 1024 = 20971520 bytes; past it the library
     * evicts least recently used entries.
     */
    private const val CACHE_MAX_SIZE_BYTE: Long = 20 * 1024 * 1024
    private const val TAG = "BribeZaCacheManager"

    /**
     * Supplies the appVersion passed to DiskLruCache.open, so a change of version code makes the
     * library discard the existing cache. The long version code is cut to Int, and 1 is used when
     * the package cannot be found.
     */
    private fun getAppVersionCode(context: Context): Int {
        return try {
            val packageManager = context.packageManager
            val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.longVersionCode.toInt()
        } catch (e: PackageManager.NameNotFoundException) {
            FileManagerLog.errorWithTag(TAG, e.message)
            1
        }
    }

    /**
     * Turns an album set into the WebFileBean form the thumbnail pipeline reads. The card case
     * album gets a localized name and type 1536, and that name is also written back onto the album
     * bean as a side effect. Size comes from the cover file's length, which File.length reports as
     * 0 for a missing file, and 0 is used when there is no cover path.
     */
    private fun toFileBean(albumSetBean: WebAlbumSetBean, context: Context): WebFileBean {
        val fileBean = WebFileBean()
        if (albumSetBean.key == context.getString(AlbumStrings.album_set_card_case_path)) {
            fileBean.mFileName = context.resources.getString(StringRes.card_case)
            fileBean.mLocalType = 1536
            albumSetBean.setBucketName(fileBean.mFileName)
        } else {
            fileBean.mFileName = albumSetBean.bucketName
            fileBean.mLocalType = albumSetBean.type
        }
        fileBean.mFilePath = albumSetBean.coverPath
        fileBean.mFileSize = albumSetBean.coverPath?.let { File(it).length() } ?: 0L
        fileBean.mDateModified = albumSetBean.dataModified
        return fileBean
    }

    /**
     * Returns the directory even when mkdirs fails; openDiskCache then checks it exists and is not
     * a file before using it.
     */
    fun getCacheDir(): File {
        val filePath = VolumeEnvironment.buildAppDataPath(MyApplication.getAppContext(), ".WebThumbnail")
        return File(filePath + File.separator + "WebThumbnail").also {
            if (!it.exists() && !it.mkdirs()) {
                FileManagerLog.errorWithTag(TAG, "mkdirs error")
            }
        }
    }

    /**
     * Example: size 2048, name "a.png", modified 1700 gives "2048_a.png_1700.jpg"; a null size
     * yields "null_a.png_1700.jpg". Any change to size or time gives a new name, so stale
     * thumbnails are never matched.
     */
    fun buildCacheName(fileSize: Long?, name: String, dateModified: Long): String {
        return "${fileSize}_${name}_${dateModified}.jpg"
    }

    /**
     * Mirrors DiskLruCache's naming for the clean file of value index 0, the key plus ".0", where
     * the key is the md5 of the cache name. This lets callers test for a cached entry without
     * opening a snapshot.
     */
    fun getCacheFile(cacheName: String): File {
        return File(getCacheDir(), "${HashUtils.md5Hex(cacheName)}.0")
    }

    /**
     * Returns null, rather than throwing, when the directory is unusable or opening fails; every
     * caller then skips all thumbnail work. One value per entry is used.
     */
    private fun openDiskCache(context: Context): DiskLruCache? {
        val cacheDir = getCacheDir()
        if (cacheDir.exists() && !cacheDir.isFile) {
            val appVersionCode = getAppVersionCode(context)
            return try {
                DiskLruCache.open(cacheDir, appVersionCode, 1, CACHE_MAX_SIZE_BYTE)
            } catch (e: IOException) {
                FileManagerLog.errorWithTag(TAG, e.message)
                null
            }
        }
        return null
    }

    /**
     * Blocks the calling thread on Glide's future, so it must run off the main thread, as the
     * IO-dispatched callers do. Glide's own disk cache is turned off because the bytes are kept in
     * this DiskLruCache instead.
     */
    private fun loadGlideThumbnail(fileBean: WebFileBean): Bitmap? {
        val path = fileBean.mFilePath ?: return null
        if (path.isEmpty()) return null

        val options = RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.NONE)
        val dateModified: Long = fileBean.mDateModified
        val fileSize = fileBean.mFileSize
        val isRTL: Boolean = CommonUtils.isRtl()
        // Signature key joins time, size and layout direction, e.g. modified 1000, size 52, not
        // RTL gives "100052false"; a change in any of them skips Glide's memory cache.
        val key = "$dateModified$fileSize$isRTL"
        val context: Context = MyApplication.getAppContext()
        val appTarget = options.signature(ObjectKey(key))
            .override(APP_THUMBNAIL_SIZE)
            .transform(CenterCrop())
        var image: Bitmap? = null
        // Files of this local type are loaded through DrmFileModel by path; all others load from a
        // file Uri.
        val drmFilePath = if (fileBean.mLocalType == 1610612736) fileBean.mFilePath else null
        val uri: Uri = Uri.fromFile(File(path))
        try {
            FileManagerLog.debugWithTag(TAG, "getThumbnailBitmapToGlide -> drmPath = $drmFilePath")
            val request = com.bumptech.glide.Glide.with(context)
                .asBitmap()
                .load(
                    if (drmFilePath.isNullOrEmpty()) uri else DrmFileModel(drmFilePath)
                )
                .apply(appTarget)
                .submit(APP_THUMBNAIL_SIZE, APP_THUMBNAIL_SIZE)

            image = request.get()
            // Releases the request's resources once the bitmap is obtained; any failure, including
            // a timeout or a decode error, is logged and yields null.
            com.bumptech.glide.Glide.with(context).clear(request)
        } catch (e: Exception) {
            FileManagerLog.warnWithTag(TAG, "display: Glide with ${e.message}")
        }
        return image
    }

    /**
     * Compresses losslessly to PNG and returns those bytes whether or not the disk write succeeds.
     * If edit gives no editor, which DiskLruCache does while the same key is already being edited,
     * nothing is stored but the bytes are still returned.
     */
    private fun writePngToCache(cacheName: String, bitmap: Bitmap, diskLruCache: DiskLruCache): ByteArray? {
        val arrayOutputStream = ByteArrayOutputStream()
        var outputStream: OutputStream? = null
        var result: ByteArray? = null
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, arrayOutputStream)
            result = arrayOutputStream.toByteArray()

            val edit: DiskLruCache.Editor? = diskLruCache.edit(HashUtils.md5Hex(cacheName))
            outputStream = edit?.newOutputStream(0)
            outputStream?.write(result)
            outputStream?.flush()
            edit?.commit()
        } catch (e: Exception) {
            FileManagerLog.errorWithTag(TAG, e.message)
        } finally {
            try {
                arrayOutputStream.close()
                outputStream?.close()
            } catch (e: Exception) {
                FileManagerLog.errorWithTag(TAG, e.message)
            }
        }
        return result
    }

    /**
     * Lists the same types that resolveThumbnail sends to Glide, so pre-generation only covers
     * what Glide can render.
     */
    private fun isThumbnailSupported(fileBean: WebFileBean): Boolean =
        fileBean.mLocalType in listOf(16, 4)

    /**
     * Returns null when the key has no committed entry or its stream is missing; the snapshot is
     * closed on those paths, and the stream is closed in finally.
     */
    private fun readFromCache(cacheName: String, diskLruCache: DiskLruCache): ByteArray? {
        var inputStream: InputStream? = null
        return try {
            val snapshot: DiskLruCache.Snapshot = diskLruCache.get(HashUtils.md5Hex(cacheName)) ?: return null
            inputStream = snapshot.getInputStream(0)
            if (inputStream == null) {
                snapshot.close()
                return null
            }
            val buffer = ByteArray(inputStream.available())
            inputStream.read(buffer)
            snapshot.close()
            buffer
        } catch (e: IOException) {
            FileManagerLog.errorWithTag(TAG, e.message)
            null
        } finally {
            try {
                inputStream?.close()
            } catch (e: IOException) {
            }
        }
    }

    /**
     * needThum is true only when no cache file exists, so an entry is generated just once and
     * later reads come from disk. Types 4 and 16 are rendered by Glide, type 64 uses an app icon
     * from the file path, and every other type gets null.
     */
    private fun resolveThumbnail(
        needThum: Boolean,
        cacheName: String,
        fileBean: WebFileBean,
        diskLruCache: DiskLruCache,
    ): ByteArray? {
        if (!needThum) return readFromCache(cacheName, diskLruCache)
        return when (fileBean.mLocalType) {
            4,
            16,
            -> loadGlideThumbnail(fileBean)?.let { writePngToCache(cacheName, it, diskLruCache) }

            64 -> {
                val fileBeanPath = fileBean.mFilePath
                if (fileBeanPath.isNullOrEmpty()) null
                else cacheAppIconThumbnail(fileBeanPath, cacheName, diskLruCache)
            }

            else -> null
        }
    }

    /**
     * The icon is turned into a bitmap, scaled with filtering to the thumbnail size and stored as
     * PNG. Exceptions are only logged, and null means nothing was produced.
     */
    private fun cacheAppIconThumbnail(
        fileBeanPath: String,
        cacheName: String,
        diskLruCache: DiskLruCache,
    ): ByteArray? {
        try {
            val drawableIcon = AppIconLoader.loadIcon(MyApplication.getAppContext(), fileBeanPath)
            val iconBitmap = drawableIcon.toBitmap()
            FileManagerLog.debugWithTag(TAG, "addToDisk cacheName${cacheName} ,path=$fileBeanPath")
            if (iconBitmap != null) {
                val bitmap = Bitmap.createScaledBitmap(iconBitmap, APP_THUMBNAIL_SIZE, APP_THUMBNAIL_SIZE, true)
                return writePngToCache(cacheName, bitmap, diskLruCache)
            }
            FileManagerLog.debugWithTag(TAG, "addToDisk fail, getApp Icon is null")
        } catch (e: Exception) {
            FileManagerLog.debugWithTag(TAG, "e ${e.message}")
        }
        return null
    }

    /**
     * Beans without a file name get null and leave no trace in the cache.
     */
    private fun loadThumbnailBytes(diskLruCache: DiskLruCache, fileBean: WebFileBean): ByteArray? {
        return fileBean.mFileName?.let { fileName ->
            val cacheName = buildCacheName(fileBean.mFileSize, fileName, fileBean.mDateModified)
            val cacheFile = getCacheFile(cacheName)
            val exists = cacheFile.exists()
            resolveThumbnail(!exists, cacheName, fileBean, diskLruCache)
                .also {
                    if (it == null) {
                        FileManagerLog.debugWithTag(
                            TAG,
                            "setThumbnail -> cacheName = $cacheName; ${cacheFile.name}; $exists"
                        )
                    }
                }
        }
    }

    /**
     * Blocks the caller until every album's bytes are set, then closes the cache. Each task writes
     * only to its own bean, and a null result clears mThumbnailData.
     */
    fun setAlbumSetThumbnails(webAlbumSetBeans: List<WebAlbumSetBean>, context: CoroutineContext = Dispatchers.IO) {
        val diskLruCache = openDiskCache(MyApplication.getAppContext())
        if (diskLruCache == null) {
            FileManagerLog.debugWithTag(TAG, "setAlbumSetThumbnailData diskLruCache is null")
            return
        }
        // runBlocking waits for all async children, so the cache is closed only after the last
        // read or write.
        runBlocking {
            webAlbumSetBeans.map { webAlbumSetBean ->
                async(context) {
                    val webFileBean = toFileBean(webAlbumSetBean, MyApplication.getAppContext())
                    FileManagerLog.debugWithTag(TAG, "setAlbumSetThumbnailData -> fileBean = $webFileBean")
                    webAlbumSetBean.mThumbnailData = loadThumbnailBytes(diskLruCache, webFileBean)
                }
            }.awaitAll()
        }
        try {
            diskLruCache.close()
        } catch (e: IOException) {
            FileManagerLog.errorWithTag(TAG, "storeWebThumbnails diskLruCache close fail " + "$e "
            )
        }
    }

    /**
     * Runs under the object's monitor, so two calls to this method never overlap. Otherwise it
     * follows the same open, fan out, await and close order as setAlbumSetThumbnails.
     */
    @Synchronized
    fun storeWebThumbnails(webFileBeans: List<WebFileBean>, context: CoroutineContext = Dispatchers.IO) {
        val diskLruCache = openDiskCache(MyApplication.getAppContext())
        if (diskLruCache == null) {
            FileManagerLog.debugWithTag(TAG, "storeWebThumbnail diskLruCache is null")
            return
        }
        runBlocking {
            webFileBeans.map { fileBean ->
                async(context) {
                    val thumbnailData = loadThumbnailBytes(diskLruCache, fileBean)
                    fileBean.mThumbnailData = thumbnailData
                }
            }.awaitAll()
        }
        try {
            diskLruCache.close()
        } catch (e: IOException) {
            FileManagerLog.errorWithTag(TAG, "storeWebThumbnails diskLruCache close fail " + "$e "
            )
        }
    }

    /**
     * Suspends rather than blocks, and only writes thumbnails that are missing and supported. It
     * sets no mThumbnailData, so a later storeWebThumbnails call can read the result from disk.
     */
    @Suppress("CognitiveComplexMethod")
    suspend fun preGenerateThumbnails(
        webFileBeans: List<WebFileBean>,
        context: CoroutineContext = Dispatchers.IO,
    ) {
        try {
            coroutineScope {
                val diskLruCache = openDiskCache(MyApplication.getAppContext()) ?: run {
                    FileManagerLog.debugWithTag(TAG, "storeWebThumbnail diskLruCache is null")
                    // Without a cache the scope ends at once and the end message is not logged.
                    return@coroutineScope
                }

                try {
                webFileBeans.map { fileBean ->
                    async(context) {
                        val fileName = fileBean.mFileName ?: run {
                            FileManagerLog.debugWithTag(TAG, "$fileBean fileName is null")
                            return@async
                        }

                        val cacheName = buildCacheName(fileBean.mFileSize, fileName, fileBean.mDateModified)
                        val cacheFile = getCacheFile(cacheName)
                        // Existing entries are skipped to avoid regenerating them; unsupported
                        // types are skipped because only Glide rendering is done here.
                        if (cacheFile.exists() || !isThumbnailSupported(fileBean)) {
                            FileManagerLog.info(
                                TAG,
                                "cacheFile is not exist or not SupportThumbnail!," +
                                        "cacheName = $cacheName" +
                                        ", mLocalType = ${fileBean.mLocalType}"
                            )
                            return@async
                        }

                        val thumbnailBitmap = loadGlideThumbnail(fileBean)
                        val result = thumbnailBitmap?.let {
                            writePngToCache(cacheName, it, diskLruCache)
                        }
                        if (result == null) {
                            FileManagerLog.debugWithTag(TAG, "preGenerated thumbnail failure $fileName")
                        }
                    }
                }.awaitAll()
                } finally {
                    // The finally block closes the cache even when a child fails or the scope is
                    // cancelled, so the journal is not left open.
                    try {
                        diskLruCache.close()
                    } catch (e: IOException) {
                        FileManagerLog.errorWithTag(TAG, "preGenerateThumbnails diskLruCache close fail $e ")
                    }
                }

                FileManagerLog.debugWithTag(TAG, "preGeneratedThumbnails -> end")
            }
        } catch (e: CancellationException) {
            FileManagerLog.errorWithThrowable(
                "PreGenerated Thumbnails error: ", e
            )
            throw e
        }
    }
}
