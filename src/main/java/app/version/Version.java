/*
 * Represents a three-part major.minor.patch version that orders by its parts, prints as dotted
 * text and travels through an Android Parcel as three ints.
 */
package app.version;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A major.minor.patch version that can be written to a parcel.
 */
public final class Version implements Comparable, Parcelable {

    public static final Creator<Version> CREATOR = new Creator<Version>() {
        @Override
        public Version createFromParcel(Parcel parcel) {
            return new Version(parcel);
        }

        @Override
        public Version[] newArray(int i) {
            return new Version[i];
        }
    };

    public final int major;

    public final int minor;

    public final int patch;

    /**
     * Reads the version from a parcel.
     */
    public Version(Parcel parcel) {
        // Reads major, minor and patch in the same order writeToParcel writes them; reordering
        // either side would swap the parts.
        major = parcel.readInt();
        minor = parcel.readInt();
        patch = parcel.readInt();
    }

    /**
     * Compares by major, then minor, then patch.
     */
    public int compareVersion(Version other) {
        // Returns the first non-zero difference: 1.4.0 against 1.2.9 gives 0 for major, then 4 - 2
        // = 2, so patch is never compared.
        int diff = major - other.major;
        if (diff == 0) {
            diff = minor - other.minor;
            if (diff == 0) {
                diff = patch - other.patch;
            }
        }
        return diff;
    }

    @Override
    public int compareTo(Object o) {
        // The unchecked cast means a non-Version argument throws ClassCastException, and null
        // leads to a NullPointerException in compareVersion.
        return compareVersion((Version) o);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || Version.class != obj.getClass()) {
            return false;
        }
        Version that = (Version) obj;
        return major == that.major && minor == that.minor && patch == that.patch;
    }

    @Override
    public int hashCode() {
        // Example: 1.2.3 gives (31 * 1 + 2) * 31 + 3 = 1026.
        int result = major;
        result = 31 * result + minor;
        result = 31 * result + patch;
        return result;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(major);
        parcel.writeInt(minor);
        parcel.writeInt(patch);
    }
}
