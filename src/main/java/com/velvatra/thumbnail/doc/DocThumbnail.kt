/*
 * Describes a document as a thumbnail key made from its uri, lastModified, size and an optional
 * extraSerializeKey. The path-based constructor resolves a uri through ThumbnailManager and falls
 * back to Uri.EMPTY. hashCode is cached and cleared whenever extraSerializeKey changes, so it
 * stays consistent with equals.
 */
package com.velvatra.thumbnail.doc

import android.net.Uri

import androidx.annotation.Keep

import com.velvatra.thumbnail.ThumbnailManager

import docsupport.DocLogger
import docsupport.StringRes

@Keep
class DocThumbnail(
    val uri: Uri,
    val lastModified: Long,
    val size: Long,
    val docFilePath: String? = null
) {

    /**
     * 0 means "not computed yet", so a hash that really works out to 0 is recomputed on every
     * call.
     */
    private var cachedHashCode: Int = 0

    var isShortcut: Boolean = false

    @Suppress("Unused")
    var extraSerializeKey: Int = 0
        set(value) {
            field = value
            // extraSerializeKey feeds both equals and hashCode, and it is the only mutable field
            // that does, so the cached hash is dropped here to keep it from disagreeing with
            // equals.
            cachedHashCode = 0
        }

    constructor(filePath: String, lastModified: Long, size: Long) :
            this(
                kotlin.runCatching {
                    // If the lookup throws, the error is logged and Uri.EMPTY is used, so two
                    // path-built instances with failed lookups and the same lastModified and size
                    // compare equal, because docFilePath is not compared.
                    ThumbnailManager.getFileProviderUri(filePath)
                }.onFailure {
                    DocLogger.debug(TAG, "constructor: ERROR!! $it")
                }.getOrNull() ?: Uri.EMPTY,
                lastModified,
                size,
                filePath
            )

    /**
     * Only uri, lastModified, size and extraSerializeKey are compared. isShortcut and docFilePath
     * are ignored.
     */
    override fun equals(other: Any?): Boolean =
        other is DocThumbnail && uri == other.uri && lastModified == other.lastModified && size == other.size &&
                extraSerializeKey == other.extraSerializeKey

    override fun hashCode(): Int {
        if (cachedHashCode == 0) {
            cachedHashCode = uri.hashCode() * 31
            cachedHashCode = (cachedHashCode + lastModified.hashCode()) * 31
            cachedHashCode += size.hashCode()
            // A key of 0 leaves the hash unchanged; with a base value h and a key of 5, the result
            // is h * 31 + 5.
            if (extraSerializeKey != 0) {
                cachedHashCode = cachedHashCode * 31 + extraSerializeKey.hashCode()
            }
        }
        return cachedHashCode
    }

    internal fun printString(): String =
        "{uri=${StringRes.format(uri)}, lastModified=$lastModified, size=$size, isShortcut=$isShortcut, extraSerializeKey=$extraSerializeKey}"

    /**
     * Gives only the hex hash; printString shows the fields.
     */
    override fun toString(): String = Integer.toHexString(hashCode())

    companion object {

        private const val TAG = "DocThumbnail"
    }

}
