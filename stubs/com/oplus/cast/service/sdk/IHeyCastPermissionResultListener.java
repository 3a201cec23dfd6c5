// Stand-in for the cast service SDK's binder callback interface IHeyCastPermissionResultListener: the cast service calls
// it back in the app. The service is not on this device, so nothing ever calls it.
package com.oplus.cast.service.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IHeyCastPermissionResultListener extends IInterface {
    void onPermissionDenied() throws RemoteException;

    void onPermissionGranted() throws RemoteException;

    void onPermissionCanceled() throws RemoteException;

    abstract class Stub extends Binder implements IHeyCastPermissionResultListener {
        public Stub() {
            attachInterface(this, "com.oplus.cast.service.sdk.IHeyCastPermissionResultListener");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
