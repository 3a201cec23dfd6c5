/*
 * Holds the result of a match lookup in seven public fields and carries it across processes as a
 * Parcelable, built from a parcel through CREATOR and written back by writeToParcel.
 */
package com.coloros.encryption;

import android.os.Parcel;
import android.os.Parcelable;

public class FileMatchInfo implements Parcelable {
    public int match;
    public int delete;
    public String path;
    public String md5;
    public String source;
    public String gid;
    public long fileLength;

    public FileMatchInfo(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Reads match, delete, path, md5, gid, fileLength, then source last, which is not field order
     * but is writeToParcel's order; any change must be made to both methods.
     */
    public void readFromParcel(Parcel in) {
        match = in.readInt();
        delete = in.readInt();
        path = in.readString();
        md5 = in.readString();
        gid = in.readString();
        fileLength = in.readLong();
        source = in.readString();
    }

    public static final Parcelable.Creator<FileMatchInfo> CREATOR = new Parcelable.Creator<FileMatchInfo>() {
        public FileMatchInfo createFromParcel(Parcel in) {
            return new FileMatchInfo(in);
        }

        @Override
        public FileMatchInfo[] newArray(int size) {
            return new FileMatchInfo[size];
        }
    };

    @Override
    public int describeContents() {

        // No file descriptors among these fields, so no content flags are reported.
        return 0;
    }

    public String toString() {
        return "match=" + match +
                ", delete=" + delete +
                ", path=" + path +
                ", md5=" + md5 +
                ", mSource=" + source +
                ", gid=" + gid +
                ", file length=" + fileLength;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(match);
        dest.writeInt(delete);
        dest.writeString(path);
        dest.writeString(md5);
        dest.writeString(gid);
        dest.writeLong(fileLength);
        dest.writeString(source);
    }
}
