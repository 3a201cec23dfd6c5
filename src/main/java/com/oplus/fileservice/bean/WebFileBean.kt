/*
 * Gson data holder for one file or folder entry. Each exposed field is written and read under its
 * SerializedName key, and with an Expose-only Gson, mLocalType is skipped in both directions.
 */
package com.oplus.fileservice.bean

import album2.BaseBean
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

open class WebFileBean constructor() : BaseBean() {
    @Expose
    @SerializedName("fileName")
    var mFileName: String? = null

    @Expose
    @SerializedName("lastModifyDate")
    var mLastModifyDate: String? = null

    /**
     * Serialized under the key dataModified, not dateModified, and stays 0 until set.
     */
    @Expose @SerializedName("dataModified") var mDateModified: Long = 0

    /**
     * Holds "other" until a type is assigned.
     */
    @Expose @SerializedName("fileType") var mFileType: String = "other"

    @Expose @SerializedName("fileFormat") var mFileFormat: String? = null

    @Expose @SerializedName("fileSize") var mFileSize: Long? = null

    @Expose @SerializedName("filePath") var mFilePath: String? = null

    @Expose @SerializedName("fileId") open var mFileId: Int? = null

    /**
     * 本地文件类型
     */
    @Expose(serialize = false, deserialize = false) var mLocalType: Int = 1

    /**
     * 缩略图数据
     */
    @Expose @SerializedName("thumbnailData") var mThumbnailData: ByteArray? = null

    @Expose @SerializedName("folderItem") var mFolderItem: Int = 0

    /**
     * Lists every field except mThumbnailData, so logging an entry never prints the raw thumbnail
     * bytes.
     */
    override fun toString(): String =
        "WebFileBean(mFileName=$mFileName," +
            "mLastModifyDate=$mLastModifyDate," +
            "mDateModified=$mDateModified,mFileType=$mFileType,mFileFormat=$mFileFormat," +
            "mFileSize=$mFileSize,mFilePath=$mFilePath," +
            "mFileId=$mFileId,mLocalType=$mLocalType,mFolderItem=$mFolderItem)"

    companion object {
        const val TAG = "WebFileBean"
    }
}
