/*
 * Pairs a thumbnail with the remote file path it belongs to and a result code, compared and hashed
 * over all three fields.
 */
package remote.device2

class ThumbnailInfo(
    var thumbnail: String?,
    var remoteFilePath: String?,
    var resultCode: Int
) {


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ThumbnailInfo) return false

        if (thumbnail != other.thumbnail) return false
        if (remoteFilePath != other.remoteFilePath) return false
        if (resultCode != other.resultCode) return false

        return true
    }

    override fun hashCode(): Int {
        // A null thumbnail or path contributes 0 to the hash; because the fields are var, changing
        // one while the object is a hash key changes its hash.
        var result = thumbnail.hashCode()
        result = 31 * result + remoteFilePath.hashCode()
        result = 31 * result + Integer.hashCode(resultCode)
        return result
    }

    override fun toString(): String {
        return "ThumbnailInfo(thumbnail=$thumbnail, remoteFilePath=$remoteFilePath, resultCode=$resultCode)"
    }
}
