/*
 * Wraps an optional byte array in a serializable value type whose equality and hash follow the
 * array's contents rather than its identity. Two instances holding equal bytes compare equal, and
 * two null arrays also match each other.
 */
package com.velvatra.common.bean.remotedevice

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class RemoteThumbnailByteArray(
    val mBitmapByteArray: ByteArray? = null
) : Serializable {

    companion object {
        private const val serialVersionUID = -1413074439402870648L
        const val TAG = "RemoteThumbnailByteArray"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as RemoteThumbnailByteArray

        if (mBitmapByteArray != null) {
            if (other.mBitmapByteArray == null) return false
            if (!mBitmapByteArray.contentEquals(other.mBitmapByteArray)) return false
        } else if (other.mBitmapByteArray != null) return false

        return true
    }

    /**
     * Matches equals: a null array hashes to 0, and any other array uses its content hash.
     */
    override fun hashCode(): Int {
        return mBitmapByteArray?.contentHashCode() ?: 0
    }
}
