// Stand-in for the AI unit SDK's AiTaskParam (outside code, not served by a registry): a parcelable
// request object carried by com.oplus.rensalia.core binder calls. Only the members called.
package rensalia;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class AiTaskParam implements Parcelable {
    public static final Creator<AiTaskParam> CREATOR = new Creator<AiTaskParam>() {
        @Override
        public AiTaskParam createFromParcel(Parcel in) {
            AiTaskParam value = new AiTaskParam();
            value.readFromParcel(in);
            return value;
        }

        @Override
        public AiTaskParam[] newArray(int size) {
            return new AiTaskParam[size];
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
