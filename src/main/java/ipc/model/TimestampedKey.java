/*
 * Parcelable pair of a string key and a long timestamp. writeToParcel writes the key and then the
 * timestamp, and the Parcel constructor reads them back in that same order. The two must stay
 * aligned, or the fields decode wrongly.
 */
package ipc.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TimestampedKey implements Parcelable {
    public static final Parcelable.Creator<TimestampedKey> CREATOR = new Parcelable.Creator<TimestampedKey>() {
        @Override // android.os.Parcelable.Creator
        public TimestampedKey createFromParcel(Parcel p) {
            return new TimestampedKey(p);
        }

        @Override // android.os.Parcelable.Creator
        public TimestampedKey[] newArray(int p) {
            return new TimestampedKey[p];
        }
    };
    public String key;
    public long timestamp;

    /**
     * This is the only constructor, so every instance is built from a parcel.
     */
    public TimestampedKey(Parcel in) {
        this.key = in.readString();
        this.timestamp = in.readLong();
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.key);
        dest.writeLong(this.timestamp);
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }
}
