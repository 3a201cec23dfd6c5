/*
 * Holds an integer code and a name that travel between processes as a Parcelable, and is what
 * ICloudDisk.getFileInfo returns. The parcel constructor and writeToParcel must keep the same
 * order, code first and name second; CREATOR simply delegates to that constructor.
 */
package com.heytap.sdk.clouddisk;

import android.os.Parcel;
import android.os.Parcelable;

public class FileEntry implements Parcelable {
    public static final Creator<FileEntry> CREATOR = new Creator() { // from class: com.heytap.sdk.clouddisk.FileEntry.1
        @Override // android.os.Parcelable.Creator
        public FileEntry createFromParcel(Parcel parcel) {
            return new FileEntry(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public FileEntry[] newArray(int size) {
            return new FileEntry[size];
        }
    };
    public int code;
    public String name;

    /**
     * Reads the fields in the order writeToParcel wrote them; a swapped order would misread the
     * stream.
     */
    public FileEntry(Parcel parcel) {
        this.code = parcel.readInt();
        this.name = parcel.readString();
    }

    public int getCode() {
        return this.code;
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return this.name;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.code);
        parcel.writeString(this.name);
    }

    public FileEntry(int code, String name) {
        this.code = code;
        this.name = name;
    }
}
