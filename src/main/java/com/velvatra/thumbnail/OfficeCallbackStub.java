/*
 * Receives callback transactions from the remote office service and passes them to a handler in
 * this process. The constructor registers this object under the callback descriptor so local
 * lookups find it; onTransact checks the token on call codes and answers descriptor queries.
 */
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
    public final boolean onTransact(int transactionCode, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (transactionCode >= IBinder.FIRST_CALL_TRANSACTION && transactionCode <= IBinder.LAST_CALL_TRANSACTION) {
            data.enforceInterface("com.yozo.aidl.IOfficeCallbackAidlInterface");
        }
        if (transactionCode == IBinder.INTERFACE_TRANSACTION) {
            reply.writeString("com.yozo.aidl.IOfficeCallbackAidlInterface");
            return true;
        }
        // Reads must follow the sender's write order, an int then three strings, or later fields
        // come out shifted.
        if (transactionCode == 1) {
            int code = data.readInt();
            String first = data.readString();
            // The second string is read but not passed on.
            data.readString();
            String third = data.readString();
            ((OfficeCallbackHandler) this).onCallback(code, first, third);
            reply.writeNoException();
            return true;
        }
        return super.onTransact(transactionCode, data, reply, flags);
    }
}
