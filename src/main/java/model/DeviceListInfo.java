/*
 * Carries one entry of a remote device list across a process boundary as a Parcelable. A Parcel
 * stores no field names, so writeToParcel and the Parcel constructor must move the same six fields
 * in the same order and with the same types. CREATOR is what Android calls to rebuild single
 * instances and arrays on the receiving side.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device of the remote control service's device list, as it travels over binder: its id, name,
 * connection status, type, whether it is on the same account, and its code.
 */
public class DeviceListInfo implements Parcelable {
    public String deviceId;
    public String deviceName;
    public int deviceStatus;
    public int deviceType;
    public int sameAccount;
    public String deviceCode;

    public DeviceListInfo() {
    }

    /**
     * Reads in the order writeToParcel writes: id, name, status, type, sameAccount, code. A new
     * field must go at the same position in both methods, or every later value is read from the
     * wrong place.
     */
    protected DeviceListInfo(Parcel in) {
        deviceId = in.readString();
        deviceName = in.readString();
        deviceStatus = in.readInt();
        deviceType = in.readInt();
        sameAccount = in.readInt();
        deviceCode = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeString(deviceName);
        dest.writeInt(deviceStatus);
        dest.writeInt(deviceType);
        dest.writeInt(sameAccount);
        dest.writeString(deviceCode);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public String toString() {
        return "DeviceListInfo(deviceId=" + deviceId + ", deviceName=" + deviceName + ", deviceStatus=" + deviceStatus
                + ", deviceType=" + deviceType + ", sameAccount=" + sameAccount + ")";
    }

    public static final Creator<DeviceListInfo> CREATOR = new Creator<DeviceListInfo>() {
        @Override
        public DeviceListInfo createFromParcel(Parcel in) {
            return new DeviceListInfo(in);
        }

        @Override
        public DeviceListInfo[] newArray(int size) {
            return new DeviceListInfo[size];
        }
    };
}
