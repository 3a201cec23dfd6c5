/*
 * Carries one cast window's state (package, component, size, task and stack ids, extras,
 * visibility, mode, flag and a callback name) across a Parcel. CREATOR rebuilds each instance
 * through the Parcel constructor, which reads the fields in exactly the order writeToParcel writes
 * them. The two methods must be changed together, or every later field is read from the wrong
 * position.
 */
package com.oplus.cast.service.sdk;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class CastModeFlagInfo implements Parcelable {
    /**
     * Parcelable looks for a static field with this exact name; newArray only allocates, leaving
     * every slot null.
     */
    public static final Parcelable.Creator<CastModeFlagInfo> CREATOR = new Parcelable.Creator<CastModeFlagInfo>() {
        @Override // android.os.Parcelable.Creator
        public CastModeFlagInfo createFromParcel(Parcel parcel) {
            return new CastModeFlagInfo(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public CastModeFlagInfo[] newArray(int size) {
            return new CastModeFlagInfo[size];
        }
    };
    public String callbackMethod;
    public int castFlag;
    public int castMode;
    public ComponentName cpnName;
    public Bundle extension;
    public int height;
    public String pkgName;
    public int stackId;
    public int taskId;
    public int width;
    public boolean windowShown;

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    /**
     * This is the only constructor, so every instance comes from a Parcel; ComponentName and
     * Bundle are read with their own class loaders so their contents can be resolved.
     */
    public CastModeFlagInfo(Parcel parcel) {
        this.pkgName = parcel.readString();
        this.cpnName = (ComponentName) parcel.readParcelable(ComponentName.class.getClassLoader());
        this.width = parcel.readInt();
        this.height = parcel.readInt();
        this.taskId = parcel.readInt();
        this.stackId = parcel.readInt();
        this.extension = parcel.readBundle(Bundle.class.getClassLoader());
        this.windowShown = parcel.readBoolean();
        this.castMode = parcel.readInt();
        this.castFlag = parcel.readInt();
        this.callbackMethod = parcel.readString();
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.pkgName);
        parcel.writeParcelable(this.cpnName, flags);
        parcel.writeInt(this.width);
        parcel.writeInt(this.height);
        parcel.writeInt(this.taskId);
        parcel.writeInt(this.stackId);
        parcel.writeBundle(this.extension);
        // windowShown uses the writeBoolean/readBoolean pair, so both sides must stay on the same
        // pair for the following ints to line up.
        parcel.writeBoolean(this.windowShown);
        parcel.writeInt(this.castMode);
        parcel.writeInt(this.castFlag);
        parcel.writeString(this.callbackMethod);
    }

    public String toString() {
        return "CastModeFlagInfo{pkgName='" + this.pkgName + "', cpnName=" + this.cpnName + ", width=" + this.width + ", height=" + this.height + ", taskId=" + this.taskId + ", stackId=" + this.stackId + ", extension=" + this.extension + ", windowShown=" + this.windowShown + ", castMode=" + this.castMode + ", castFlag=" + this.castFlag + ", callbackMethod='" + this.callbackMethod + "'}";
    }
}
