/*
 * Parcelable that carries a list of keys, a result code, a DragDataInfo callback and an optional
 * binder across processes. writeToParcel and the Parcel constructor must handle the fields in the
 * same order: key list, int code, named DragDataInfo, strong binder. The callback is written under
 * the tag when one is set, otherwise under DragDataInfo's class name. The tag itself is not
 * parcelled.
 */
package ipc.model;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.List;

public class SessionParcel implements Parcelable {
    /**
     * Lets the platform rebuild instances from a parcel and allocate typed arrays of them.
     */
    public static final Parcelable.Creator<SessionParcel> CREATOR = new Parcelable.Creator<SessionParcel>() {
        @Override // android.os.Parcelable.Creator
        public SessionParcel createFromParcel(Parcel p) {
            return new SessionParcel(p);
        }

        @Override // android.os.Parcelable.Creator
        public SessionParcel[] newArray(int p) {
            return new SessionParcel[p];
        }
    };
    public DragDataInfo callback;
    public IBinder mBinder;
    public List mKeys;
    public int resultCode;
    public String tag;

    public SessionParcel(List keys, int code, DragDataInfo callback2) {
        // Leaves the binder null.
        this(keys, code, callback2, null);
    }

    public SessionParcel(List keys, int code, DragDataInfo callback2, IBinder binder) {
        this.mKeys = keys;
        this.resultCode = code;
        this.callback = callback2;
        this.mBinder = binder;
    }

    public SessionParcel(Parcel in) {
        // List elements are loaded with TimestampedKey's class loader.
        this.mKeys = in.readArrayList(TimestampedKey.class.getClassLoader());
        this.resultCode = in.readInt();
        // tag is still null at this point in a new object, so the name looked up here is
        // DragDataInfo's class name.
        this.callback = (DragDataInfo) parcel.ParcelUtil.readNamedParcelable(in, DragDataInfo.class.getClassLoader(), TextUtils.isEmpty(this.tag) ? DragDataInfo.class.getName() : this.tag);
        this.mBinder = in.readStrongBinder();
    }

    public IBinder getBinder() {
        return this.mBinder;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(this.mKeys);
        dest.writeInt(this.resultCode);
        // The name written here must match the one the reading constructor looks up, or the
        // callback will not be found.
        parcel.ParcelUtil.writeNamedParcelable(dest, this.callback, TextUtils.isEmpty(this.tag) ? DragDataInfo.class.getName() : this.tag, 0);
        dest.writeStrongBinder(this.mBinder);
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        // 0 flags no special contents such as file descriptors.
        return 0;
    }

    public int getCode() {
        return this.resultCode;
    }

    public DragDataInfo getCallback() {
        return this.callback;
    }
}
