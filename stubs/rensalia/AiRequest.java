// Stand-in for the AI unit SDK's AiRequest (outside code, not served by a registry): a parcelable
// request object carried by com.oplus.rensalia.core binder calls. Only the members called.
package rensalia;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class AiRequest implements Parcelable {
    public static final Creator<AiRequest> CREATOR = new Creator<AiRequest>() {
        @Override
        public AiRequest createFromParcel(Parcel in) {
            AiRequest value = new AiRequest();
            value.readFromParcel(in);
            return value;
        }

        @Override
        public AiRequest[] newArray(int size) {
            return new AiRequest[size];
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
