// Stand-in for the AI unit SDK's AiResultInfo (outside code, not served by a registry): a parcelable
// request object carried by com.oplus.rensalia.core binder calls. Only the members called.
package rensalia;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class AiResultInfo implements Parcelable {
    public static final Creator<AiResultInfo> CREATOR = new Creator<AiResultInfo>() {
        @Override
        public AiResultInfo createFromParcel(Parcel in) {
            AiResultInfo value = new AiResultInfo();
            value.readFromParcel(in);
            return value;
        }

        @Override
        public AiResultInfo[] newArray(int size) {
            return new AiResultInfo[size];
        }
    };

    private Bundle data = new Bundle();

    public void readFromParcel(Parcel in) {
        data = in.readBundle(getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(data);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
