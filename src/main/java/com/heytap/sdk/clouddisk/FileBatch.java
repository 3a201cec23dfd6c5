/*
 * Carries a batch description and a list of file URIs across Binder as a Parcelable. writeToParcel
 * writes the description and then the list, and CREATOR reads them back in that same order, so the
 * two must change together. ICloudDisk.submitBatch sends lists of these.
 */
package com.heytap.sdk.clouddisk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class FileBatch implements Parcelable {
    public String batchDescription;
    public List fileUris = new ArrayList();
    public static final Creator<FileBatch> CREATOR = new Creator() { 
        @Override 
        public FileBatch createFromParcel(Parcel parcel) {
            FileBatch batch = new FileBatch();
            batch.batchDescription = parcel.readString();
            // List elements are resolved with the class loader of the anonymous Creator class.
            parcel.readList(batch.fileUris, getClass().getClassLoader());
            return batch;
        }
        @Override 
        public FileBatch[] newArray(int size) {
            return new FileBatch[size];
        }
    };

    @Override 
    public int describeContents() {
        return 0;
    }

    @Override 
    public String toString() {
        return "fileUris.size() = "+ this.fileUris.size() +" batchDes = "+ this.batchDescription;
    }

    @Override 
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.batchDescription);
        parcel.writeList(this.fileUris);
    }
}
