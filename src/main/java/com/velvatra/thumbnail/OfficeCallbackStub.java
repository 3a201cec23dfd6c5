package com.velvatra.thumbnail;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class OfficeCallbackStub extends Binder implements OfficeCallback {
    @Override
    public final IBinder asBinder() {
        return this;
    }

    public OfficeCallbackStub() {
        attachInterface(this, "com.yozo.aidl.IOfficeCallbackAidlInterface");
    }

    @Override
    public final boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        // Calls with user codes must start with the matching descriptor token. On a mismatch,
        // enforceInterface throws before any argument is read.
        if (i >= 1 && i <= 16777215) {
            parcel.enforceInterface("com.yozo.aidl.IOfficeCallbackAidlInterface");
        }
        // This code asks for the descriptor, so reply with it and nothing more.
        if (i == 1598968902) {
            parcel2.writeString("com.yozo.aidl.IOfficeCallbackAidlInterface");
            return true;
        }
        if (i == 1) {
            // Fields must be read in the order the sender wrote them: an int, then three strings.
            int code = parcel.readInt();
            String first = parcel.readString();
            // The second string is read but not passed on.
            parcel.readString();
            String third = parcel.readString();
            ((OfficeCallbackHandler) this).onCallback(code, first, third);
            parcel2.writeNoException();
            return true;
        }
        return super.onTransact(i, parcel, parcel2, i2);
    }
}
