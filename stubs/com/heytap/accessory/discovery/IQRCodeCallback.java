// Stand-in for the accessory framework SDK's QR-code binder callback (outside code, not served by a
// registry): the binder the app hands to the framework for the answer to a QR-code request.
package com.heytap.accessory.discovery;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public abstract class IQRCodeCallback extends Binder implements IInterface {
    public abstract void onSuccess(String message) throws RemoteException;

    public abstract void onFailure(int errorId) throws RemoteException;

    @Override
    public IBinder asBinder() {
        return this;
    }
}
