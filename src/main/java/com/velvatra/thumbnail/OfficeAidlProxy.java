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
        Parcel parcelObtain = Parcel.obtain();
        Parcel parcelObtain2 = Parcel.obtain();
        try {
            // The token must match the descriptor the remote side enforces, or the call fails
            // there.
            parcelObtain.writeInterfaceToken("com.yozo.aidl.IOfficeAidlInterface");
            parcelObtain.writeStrongInterface(officeCallback);
            this.binder.transact(1, parcelObtain, parcelObtain2, 0);
            // This rethrows any exception sent back by the remote side. It must come before
            // readInt, because the reply starts with the exception header.
            parcelObtain2.readException();
            return parcelObtain2.readInt() != 0;
        } finally {
            // Both parcels are pooled and are recycled even when transact or readException throws.
            parcelObtain2.recycle();
            parcelObtain.recycle();
        }
    }
}
