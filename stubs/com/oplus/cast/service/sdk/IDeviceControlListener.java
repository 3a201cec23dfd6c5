// Stand-in for the cast service SDK's binder callback interface IDeviceControlListener: the cast service calls
// it back in the app. The service is not on this device, so nothing ever calls it.
package com.oplus.cast.service.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.Bundle;

public interface IDeviceControlListener extends IInterface {
    void onInfo(Bundle bundle) throws RemoteException;

    void onError(ErrorInfo errorInfo) throws RemoteException;

    void onPlayMediaTypeChange(int type) throws RemoteException;

    void onLoading() throws RemoteException;

    void onPositionUpdate(long position, long duration) throws RemoteException;

    void onStart() throws RemoteException;

    void onCompletion() throws RemoteException;

    void onSeekComplete(int position) throws RemoteException;

    void onPause() throws RemoteException;

    void onStop() throws RemoteException;

    abstract class Stub extends Binder implements IDeviceControlListener {
        public Stub() {
            attachInterface(this, "com.oplus.cast.service.sdk.IDeviceControlListener");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
