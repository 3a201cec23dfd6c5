package com.velvatra.thumbnail

import com.bumptech.glide.load.Key
import java.security.MessageDigest

/**
 * The cache key of a file's thumbnail: a change of path, modified time, size or salt misses the
 * cached thumbnail.
 */
class FileThumbnailSignature @JvmOverloads constructor(
    private val path: String,
    private val modifiedTime: Long,
    private val size: Long,
    private val salt: String = ""
) : Key {

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update("$path|$modifiedTime|$size|$salt".toByteArray(Key.CHARSET))
    }

    override fun equals(other: Any?): Boolean {
        return other is FileThumbnailSignature && path == other.path &&
            modifiedTime == other.modifiedTime && size == other.size && salt == other.salt
    }

    override fun hashCode(): Int {
        var result = path.hashCode()
        result = 31 * result + modifiedTime.hashCode()
        result = 31 * result + size.hashCode()
        return 31 * result + salt.hashCode()
    }
}
