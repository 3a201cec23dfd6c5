/*
 * Describes a remote cast device that can cross a Parcel: name, addresses, port, manufacturer,
 * capability flags, uid, type, display id and dpi. The Parcel constructor and writeToParcel must
 * keep the same eleven-field order. equals and hashCode take identity from the uid, addresses,
 * name and type. toString passes the name, both addresses and the uid through
 * SensitiveTextMasker.mask before printing them.
 */
package com.oplus.cast.service.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import util.SensitiveTextMasker;

import java.util.Arrays;
import java.util.Objects;

public class DeviceInfo2 implements Parcelable {
    public static final Parcelable.Creator<DeviceInfo2> CREATOR = new Parcelable.Creator<DeviceInfo2>() {
        @Override // android.os.Parcelable.Creator
        public DeviceInfo2 createFromParcel(Parcel parcel) {
            return new DeviceInfo2(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public DeviceInfo2[] newArray(int size) {
            return new DeviceInfo2[size];
        }
    };
    /**
     * These initializers run before the Parcel constructor body, which then assigns all eleven
     * fields, so none of these defaults survives into a constructed object.
     */
    public String deviceIp = null;
    public String deviceManufacturer = null;
    public String deviceName = null;
    public int devicePort = -1;
    public String deviceType;
    public int dpi = -1;
    public int displayId = -1;
    public String remoteIp = null;
    public boolean supportContext = false;
    public boolean supportMirror = false;
    public String uid = null;

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    /**
     * Hashes uid, deviceIp, deviceName and deviceType, with null elements allowed. Each of these
     * is also compared in equals, so two objects that are equal hash alike even though remoteIp is
     * left out here.
     */
    public int hashCode() {
        return Arrays.hashCode(new Object[]{this.uid, this.deviceIp, this.deviceName, this.deviceType});
    }

    public DeviceInfo2(Parcel parcel) {
        this.deviceName = parcel.readString();
        this.deviceIp = parcel.readString();
        this.remoteIp = parcel.readString();
        this.devicePort = parcel.readInt();
        this.deviceManufacturer = parcel.readString();
        // Any nonzero byte reads as true, while writeToParcel only ever emits 1 or 0.
        this.supportMirror = parcel.readByte() != 0;
        this.supportContext = parcel.readByte() != 0;
        this.uid = parcel.readString();
        this.deviceType = parcel.readString();
        this.displayId = parcel.readInt();
        this.dpi = parcel.readInt();
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.deviceName);
        parcel.writeString(this.deviceIp);
        parcel.writeString(this.remoteIp);
        parcel.writeInt(this.devicePort);
        parcel.writeString(this.deviceManufacturer);
        // b starts at 1 and drops to 0 when supportContext is false; for example, supportMirror
        // true with supportContext false writes the bytes 1 then 0.
        byte b = 1;
        parcel.writeByte(this.supportMirror ? (byte) 1 : 0);
        if (!this.supportContext) {
            b = 0;
        }
        parcel.writeByte(b);
        parcel.writeString(this.uid);
        parcel.writeString(this.deviceType);
        parcel.writeInt(this.displayId);
        parcel.writeInt(this.dpi);
    }

    /**
     * Each field must equal the other object's value, where null equals only null.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        DeviceInfo2 deviceInfo2 = (DeviceInfo2) obj;
        // Only uid, deviceIp, remoteIp, deviceName and deviceType are compared; port,
        // manufacturer, both capability flags, displayId and dpi don't affect equality.
        if (!Objects.equals(this.uid, deviceInfo2.uid)) {
            return false;
        }
        if (!Objects.equals(this.deviceIp, deviceInfo2.deviceIp)) {
            return false;
        }
        if (!Objects.equals(this.remoteIp, deviceInfo2.remoteIp)) {
            return false;
        }
        if (!Objects.equals(this.deviceName, deviceInfo2.deviceName)) {
            return false;
        }
        // Objects.equals treats two nulls as equal, so two devices that both lack a type still
        // match once the other four strings agree.
        if (Objects.equals(this.deviceType, deviceInfo2.deviceType)) {
            return true;
        }
        return false;
    }

    public String toString() {
        // Port, manufacturer, flags, type, displayId and dpi are printed as they are, without
        // masking.
        return "DeviceInfo{mDeviceName='" + SensitiveTextMasker.mask(this.deviceName) + "', mDeviceIp='" + SensitiveTextMasker.mask(this.deviceIp) + "', mRemoteIp='" + SensitiveTextMasker.mask(this.remoteIp) + "', mDevicePort=" + this.devicePort + ", mDeviceManufacturer='" + this.deviceManufacturer + "', mSupportMirror=" + this.supportMirror + ", mSupportContext=" + this.supportContext + ", mUid='" + SensitiveTextMasker.mask(this.uid) + "', mDeviceType='" + this.deviceType + "', mDisplayID=" + this.displayId + "', mDpi=" + this.dpi + "}";
    }
}
