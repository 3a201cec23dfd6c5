/*
 * Wraps one integer error code so it can pass over a Parcel. The Parcel constructor reads back the
 * single int that writeToParcel writes, and toString prints "error = " followed by the code.
 */
package com.oplus.cast.service.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class ErrorInfo implements Parcelable {
    public static final Parcelable.Creator<ErrorInfo> CREATOR = new Parcelable.Creator<ErrorInfo>() {
        @Override // android.os.Parcelable.Creator
        public ErrorInfo createFromParcel(Parcel parcel) {
            return new ErrorInfo(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public ErrorInfo[] newArray(int size) {
            return new ErrorInfo[size];
        }
    };
    /**
     * The 0 default is always overwritten, because the Parcel constructor is the only one.
     */
    public int errorCode = 0;

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    public ErrorInfo(Parcel parcel) {
        this.errorCode = parcel.readInt();
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.errorCode);
    }

    public String toString() {
        return "error = " + this.errorCode;
    }
}
