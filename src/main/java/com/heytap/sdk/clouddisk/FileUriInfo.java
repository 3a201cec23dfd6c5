/*
 * Pairs a file URI with an md5 string for sending over Binder; ICloudDisk takes lists of these in
 * filterExistingFiles and checkFileStatus. The URI goes first and the md5 second, and the parcel
 * constructor must read them in that order.
 */
package com.heytap.sdk.clouddisk;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class FileUriInfo implements Parcelable {
    public Uri fileUri;
    public String md5;
    public static final Creator<FileUriInfo> CREATOR = new Creator() { 
        @Override 
        public FileUriInfo createFromParcel(Parcel parcel) {
            return new FileUriInfo(parcel);
        }

        @Override 
        public FileUriInfo[] newArray(int size) {
            return new FileUriInfo[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * Also reached through CREATOR when the service unpacks typed lists.
     */
    public FileUriInfo(Parcel parcel) {
        this.fileUri = parcel.readParcelable(Uri.class.getClassLoader());
        this.md5 = parcel.readString();
    }

    


    public String toString() {
        return "fileUri = "+ this.fileUri +" md5 = "+ this.md5;
    }

    
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(this.fileUri, flags);
        parcel.writeString(this.md5);
    }
}
