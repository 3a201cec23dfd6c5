// Stand-in for the cast service SDK's binder callback interface ICastModeFlagChangeListener: the cast service calls
// it back in the app. The service is not on this device, so nothing ever calls it.
package com.oplus.cast.service.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ICastModeFlagChangeListener extends IInterface {
    void onMirageWindowShow(CastModeFlagInfo info) throws RemoteException;

    void onMirageWindowConfigChanged(CastModeFlagInfo info) throws RemoteException;

    void onMirageWindowExit(CastModeFlagInfo info) throws RemoteException;

    void onMirageWindowDied(String reason) throws RemoteException;

    abstract class Stub extends Binder implements ICastModeFlagChangeListener {
        public Stub() {
            attachInterface(this, "com.oplus.cast.service.sdk.ICastModeFlagChangeListener");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
