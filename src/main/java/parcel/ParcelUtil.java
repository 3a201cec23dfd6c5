package parcel;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Writes a parcelable under a name and reads it back only under that name, so a reader expecting
 * another name fails instead of misreading the rest of the parcel.
 */
public final class ParcelUtil {
    private ParcelUtil() {
    }

    public static void writeNamedParcelable(Parcel dest, Parcelable value, String name, int flags) {
        dest.writeString(name);
        dest.writeParcelable(value, flags);
    }

    public static Parcelable readNamedParcelable(Parcel in, ClassLoader loader, String name) {
        String written = in.readString();
        if (!TextUtils.equals(written, name)) {
            throw new BadParcelableException("expected " + name + " but found " + written);
        }
        return in.readParcelable(loader);
    }
}
