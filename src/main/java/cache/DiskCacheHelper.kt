/*
 * Keeps a disk cache of app details. Each entry holds four values in fixed slots: a PNG icon, then
 * the name, the version and the path. Entries are keyed by the MD5 of the request key. Missing
 * text is stored as an empty string and read back as null.
 */
package cache

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.jakewharton.disklrucache.DiskLruCache
import com.velvatra.common.imageloader.application.ApplicationInfoDetail
import com.velvatra.common.utils.LogUtils
import java.io.File
import java.math.BigInteger
import java.security.MessageDigest

/**
 * The disk cache of app details (icon, name, version, path) under the app's cache folder, one
 * entry per request key.
 */
object DiskCacheHelper {
    private const val TAG = "DiskCacheHelper"
    /**
     * 10 MiB in all; DiskLruCache evicts the least recently used entries beyond this.
     */
    private const val MAX_SIZE = 10L * 1024 * 1024
    /**
     * The slot indices, used alike by getDetail and putDetail.
     */
    private const val BITMAP = 0
    private const val NAME = 1
    private const val VERSION = 2
    private const val PATH = 3

    @JvmStatic
    fun openCache(context: Context, name: String): DiskLruCache? = try {
        // App version 1 and a value count of 4 match the four slots above. Any failure to open is
        // logged and yields null.
        DiskLruCache.open(File(context.cacheDir, name), 1, 4, MAX_SIZE)
    } catch (e: Exception) {
        LogUtils.errorWithTag(TAG, "openCache $name: ${e.message}")
        null
    }

    @JvmStatic
    fun getDetail(key: String, cache: DiskLruCache?): ApplicationInfoDetail? {
        // A null cache, a missing entry or a read error all give null.
        val snapshot = try {
            cache?.get(hash(key))
        } catch (e: Exception) {
            null
        } ?: return null
        // The snapshot is closed by use, even if decoding throws.
        return snapshot.use {
            ApplicationInfoDetail().apply {
                mBitmap = BitmapFactory.decodeStream(it.getInputStream(BITMAP))
                // An empty string means putDetail stored null.
                mApkName = it.getString(NAME).ifEmpty { null }
                mApkVersion = it.getString(VERSION).ifEmpty { null }
                mPath = it.getString(PATH).ifEmpty { null }
            }
        }
    }

    @JvmStatic
    fun putDetail(key: String, detail: ApplicationInfoDetail, cache: DiskLruCache) {
        // edit returns null while another edit of the same entry is open; the write is then
        // skipped.
        val editor = cache.edit(hash(key)) ?: return
        try {
            // With no bitmap the slot is left empty, and decodeStream then reads it back as null.
            editor.newOutputStream(BITMAP).use { detail.mBitmap?.compress(Bitmap.CompressFormat.PNG, 100, it) }
            editor.set(NAME, detail.mApkName ?: "")
            editor.set(VERSION, detail.mApkVersion ?: "")
            editor.set(PATH, detail.mPath ?: "")
            editor.commit()
        } catch (e: Exception) {
            LogUtils.errorWithTag(TAG, "putDetail: ${e.message}")
            // Aborting keeps any entry committed earlier under the key.
            editor.abort()
        }
    }

    /**
     * Gives a lowercase hex key, which DiskLruCache's key rules accept. BigInteger drops leading
     * zeros, so a digest starting with 0x0a gives a key under 32 characters.
     */
    private fun hash(key: String): String =
        BigInteger(1, MessageDigest.getInstance("MD5").digest(key.toByteArray())).toString(16)
}
