// Stand-in for the cast service SDK's binder callback interface IContextDataSource: the cast service calls
// it back in the app. The service is not on this device, so nothing ever calls it.
package com.oplus.cast.service.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IContextDataSource extends IInterface {
    CastConfig queryContextData(CastConfig config, boolean refresh) throws RemoteException;

    CastConfig syncContextData(CastConfig config, boolean refresh) throws RemoteException;

    abstract class Stub extends Binder implements IContextDataSource {
        public Stub() {
            attachInterface(this, "com.oplus.cast.service.sdk.IContextDataSource");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
