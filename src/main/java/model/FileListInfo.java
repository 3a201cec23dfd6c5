/*
 * Parcelable record of one entry of a remote folder. Its fields travel in a fixed order between
 * writeToParcel and the Parcel constructor, and CREATOR rebuilds the record on the receiving side.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file of a folder listed on a remote device: name, path, size, modification time and whether it
 * is a folder.
 */
public class FileListInfo implements Parcelable {
    public String name;
    public String path;
    public long size;
    public long modifyTime;
    public boolean isDirectory;

    public FileListInfo() {
    }

    /**
     * Must match writeToParcel field for field: two strings, two longs, then the folder flag.
     */
    protected FileListInfo(Parcel in) {
        name = in.readString();
        path = in.readString();
        size = in.readLong();
        modifyTime = in.readLong();
        // The flag travels as an int, 1 for a folder and 0 otherwise. Any nonzero value reads back
        // as true.
        isDirectory = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(path);
        dest.writeLong(size);
        dest.writeLong(modifyTime);
        dest.writeInt(isDirectory ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "FileListInfo(name=" + name + ", path=" + path + ", size=" + size + ", dir=" + isDirectory + ")";
    }

    public static final Creator<FileListInfo> CREATOR = new Creator<FileListInfo>() {
        @Override
        public FileListInfo createFromParcel(Parcel in) {
            return new FileListInfo(in);
        }

        @Override
        public FileListInfo[] newArray(int size) {
            return new FileListInfo[size];
        }
    };
}
