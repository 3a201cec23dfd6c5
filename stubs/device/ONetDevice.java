// Stand-in for the ONet SDK's device descriptor (outside code, not served by a registry): the
// parcelable the ONet service hands over for a nearby or connected device. Only the members called.
package device;

import android.os.Parcel;
import android.os.Parcelable;

public class ONetDevice implements Parcelable {
    /** The name the device is shown under. */
    public String deviceName;
    /** The device's kind, as the ONet service numbers it. */
    public int deviceType;

    public static final Creator<ONetDevice> CREATOR = new Creator<ONetDevice>() {
        @Override
        public ONetDevice createFromParcel(Parcel in) {
            ONetDevice device = new ONetDevice();
            device.deviceName = in.readString();
            device.deviceType = in.readInt();
            return device;
        }

        @Override
        public ONetDevice[] newArray(int size) {
            return new ONetDevice[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceName);
        dest.writeInt(deviceType);
    }
}
