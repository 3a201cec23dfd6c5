// Stand-in for the cast service SDK's binder callback interface IConnectStateListener: the cast service calls
// it back in the app. The service is not on this device, so nothing ever calls it.
package com.oplus.cast.service.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IConnectStateListener extends IInterface {
    void onError(ErrorInfo errorInfo) throws RemoteException;

    void onConnect(DeviceInfo2 deviceInfo) throws RemoteException;

    void onDisconnect(DeviceInfo2 deviceInfo) throws RemoteException;

    void alterDeviceInfo(DeviceInfo2 deviceInfo) throws RemoteException;

    abstract class Stub extends Binder implements IConnectStateListener {
        public Stub() {
            attachInterface(this, "com.oplus.cast.service.sdk.IConnectStateListener");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
