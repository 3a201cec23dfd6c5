// Stand-in for the cast service SDK's binder callback interface IDeviceSearchListener: the cast service calls
// it back in the app. The service is not on this device, so nothing ever calls it.
package com.oplus.cast.service.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import java.util.List;

public interface IDeviceSearchListener extends IInterface {
    void onDeviceSearched(int state, List devices) throws RemoteException;

    abstract class Stub extends Binder implements IDeviceSearchListener {
        public Stub() {
            attachInterface(this, "com.oplus.cast.service.sdk.IDeviceSearchListener");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
