package ipc.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The callback entry a SessionParcel carries; it holds no fields of its own, so its parcel form is
 * empty.
 */
public class DragDataInfo implements Parcelable {
    public static final Parcelable.Creator<DragDataInfo> CREATOR = new Parcelable.Creator<DragDataInfo>() {
        @Override // android.os.Parcelable.Creator
        public DragDataInfo createFromParcel(Parcel p) {
            return new DragDataInfo();
        }

        @Override // android.os.Parcelable.Creator
        public DragDataInfo[] newArray(int p) {
            return new DragDataInfo[p];
        }
    };

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }
}
