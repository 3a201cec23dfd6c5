// Stand-in for the ONet SDK's device descriptor (outside code, not served by a registry): the
// parcelable the ONet service hands over for a nearby or connected device. Only the members called.
package device;

import android.os.Parcel;
import android.os.Parcelable;

public class ONetDevice implements Parcelable {
    public static final Creator<ONetDevice> CREATOR = new Creator<ONetDevice>() {
        @Override
        public ONetDevice createFromParcel(Parcel in) {
            return new ONetDevice();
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
    }
}
