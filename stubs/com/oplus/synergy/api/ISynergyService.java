// Stand-in for the synergy SDK's service interface (outside code: the binder interface of the car /
// PC synergy service in another app). That service is not on this device, so no binder ever
// converts to it: asInterface answers null for a binder that is not a local ISynergyService.
package com.oplus.synergy.api;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.heytap.synergy.api.ISynergyFileTransferCallback;
import com.heytap.synergy.api.ISynergyResponseCallback;
import com.heytap.synergy.api.SynergyFileInfo;

import java.util.List;

public interface ISynergyService extends IInterface {
    void registerFileTransferCallback(ISynergyFileTransferCallback callback) throws RemoteException;

    void unregisterFileTransferCallback(ISynergyFileTransferCallback callback) throws RemoteException;

    void registerResponseCallback(ISynergyResponseCallback callback) throws RemoteException;

    void unregisterResponseCallback(ISynergyResponseCallback callback) throws RemoteException;

    int openFile(SynergyFileInfo info) throws RemoteException;

    int dragFiles(List files) throws RemoteException;

    abstract class Stub {
        public static ISynergyService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface("com.oplus.synergy.api.ISynergyService");
            return local instanceof ISynergyService ? (ISynergyService) local : null;
        }
    }
}
