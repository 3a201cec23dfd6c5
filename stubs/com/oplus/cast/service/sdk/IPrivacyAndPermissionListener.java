// Stand-in for the cast service SDK's binder callback interface IPrivacyAndPermissionListener: the cast service calls
// it back in the app. The service is not on this device, so nothing ever calls it.
package com.oplus.cast.service.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import java.util.List;

public interface IPrivacyAndPermissionListener extends IInterface {
    void onPermissionsGranted(List permissions) throws RemoteException;

    void onPermissionsRevoked(List permissions) throws RemoteException;

    void onAllPermissionsGranted() throws RemoteException;

    void onPermissionsDenied(List permissions) throws RemoteException;

    void onPrivacyDeclined() throws RemoteException;

    void onPrivacyAccepted() throws RemoteException;

    void onPrivacyItemsChanged(List items) throws RemoteException;

    abstract class Stub extends Binder implements IPrivacyAndPermissionListener {
        public Stub() {
            attachInterface(this, "com.oplus.cast.service.sdk.IPrivacyAndPermissionListener");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
