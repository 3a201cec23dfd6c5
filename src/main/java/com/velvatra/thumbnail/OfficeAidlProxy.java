/*
 * Sends calls on the office service interface to another process through a Binder;
 * registerCallback writes the interface token and the callback's binder, runs transaction 1
 * synchronously and reads back a boolean.
 */
package com.velvatra.thumbnail;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class OfficeAidlProxy implements OfficeAidlInterface {
    public final IBinder binder;

    public OfficeAidlProxy(IBinder iBinder) {
        this.binder = iBinder;
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }

    public final boolean registerCallback(OfficeCallback officeCallback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.yozo.aidl.IOfficeAidlInterface");
            data.writeStrongInterface(officeCallback);
            this.binder.transact(1, data, reply, 0);
            // Rethrows any exception the remote side recorded before the result int is read; a
            // nonzero int becomes true, zero becomes false.
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
