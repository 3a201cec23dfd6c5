/*
 * Holds one album set's fields for Gson. Each field carries @Expose and @SerializedName, so Gson
 * reads and writes it under the quoted JSON key even when Gson is set to skip unannotated fields.
 * The getters and setters only store and return values, and toString gives a one-line summary.
 */
package album2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class WebAlbumSetBean extends BaseBean {
    @SerializedName(value = "bucketName")
    @Expose
    private String bucketName;
    /**
     * The Long is boxed, so a JSON object with no count leaves it null rather than 0. The
     * primitive dataModified and type fall back to 0 instead.
     */
    @SerializedName(value = "count")
    @Expose
    private Long count;
    @SerializedName(value = "coverPath")
    @Expose
    private String coverPath;
    @SerializedName(value = "key")
    @Expose
    private String key;
    /**
     * This field is stored under the JSON key bucketId even though the Java name has an m prefix.
     * It has a setter but no getter, and toString is its only reader here.
     */
    @SerializedName(value = "bucketId")
    @Expose
    private String mBucketId;
    @SerializedName(value = "dataModified")
    @Expose
    private long dataModified;
    /**
     * By default Gson writes a byte array as a JSON array of numbers, one per byte. toString
     * leaves this field out.
     */
    @SerializedName(value = "thumbnailData")
    @Expose
    private byte[] mThumbnailData;
    @SerializedName(value = "type")
    @Expose
    private int type;

    public WebAlbumSetBean() {
        super(null);
    }

    public final String getBucketName() {
        return this.bucketName;
    }

    public final Long getCount() {
        return this.count;
    }

    public final String getCoverPath() {
        return this.coverPath;
    }

    public final long getDataModified() {
        return this.dataModified;
    }

    public final String getKey() {
        return this.key;
    }

    public final int getType() {
        return this.type;
    }

    public final void setBucketId(String value) {
        this.mBucketId = value;
    }

    public final byte[] getMThumbnailData() {
        return this.mThumbnailData;
    }

    public final void setBucketName(String value) {
        this.bucketName = value;
    }

    public final void setCount(Long value) {
        this.count = value;
    }

    public final void setCoverPath(String value) {
        this.coverPath = value;
    }

    public final void setDataModified(long value) {
        this.dataModified = value;
    }

    public final void setKey(String value) {
        this.key = value;
    }

    public final void setType(int value) {
        this.type = value;
    }

    public final void setMThumbnailData(byte[] value) {
        this.mThumbnailData = value;
    }

    /**
     * Copies each field into a local, then appends them in a fixed order. A null string or a null
     * count prints as the word null, and the thumbnail bytes are skipped, so the output stays
     * short whatever their size.
     */
    public String toString() {
        String name = this.bucketName;
        Long total = this.count;
        String cover = this.coverPath;
        String keyValue = this.key;
        String bucketId = this.mBucketId;
        int typeValue = this.type;
        long modified = this.dataModified;
        StringBuilder builder = new StringBuilder("WebAlbumSetBean(bucketName=");
        builder.append(name);
        builder.append(", count=");
        builder.append(total);
        builder.append(", coverPath=");
        builder.append(cover);
        builder.append(", key=");
        builder.append(keyValue);
        builder.append(", bucketId=");
        builder.append(bucketId);
        builder.append(", type=");
        builder.append(typeValue);
        builder.append(", dataModified=");
        builder.append(modified);
        builder.append(")");
        return builder.toString();
    }
}
