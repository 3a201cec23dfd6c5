/*
 * Reports one file's upload state as a URI, an md5 string and an integer status, delivered in
 * lists through IFileStatusCallback.onFileStatusUpdate. The parcel constructor reads the fields in
 * the order writeToParcel writes them.
 */
package com.heytap.sdk.clouddisk;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class FileUploadStatus implements Parcelable {
    public static final Creator<FileUploadStatus> CREATOR = new Creator() { 
        @Override 
        public FileUploadStatus createFromParcel(Parcel parcel) {
            return new FileUploadStatus(parcel);
        }

        @Override 
        public FileUploadStatus[] newArray(int size) {
            return new FileUploadStatus[size];
        }
    };
    public Uri fileUri;
    public String md5;
    public int uploadStatus;

    @Override 
    public int describeContents() {
        return 0;
    }

    public FileUploadStatus(Parcel parcel) {
        // Uri's own class loader is passed so the Parcelable written by writeParcelable can be
        // resolved.
        this.fileUri = parcel.readParcelable(Uri.class.getClassLoader());
        this.md5 = parcel.readString();
        this.uploadStatus = parcel.readInt();
    }

    


    public String toString() {
        return "fileUri = "+ this.fileUri +" md5 = "+ this.md5 +" uploadStatus = "+ this.uploadStatus;
    }

    
    public void writeToParcel(Parcel parcel, int flags) {
        // Flags are forwarded unchanged to the nested Uri.
        parcel.writeParcelable(this.fileUri, flags);
        parcel.writeString(this.md5);
        parcel.writeInt(this.uploadStatus);
    }
}
