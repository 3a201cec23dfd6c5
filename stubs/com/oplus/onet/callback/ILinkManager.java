// Stand-in for the ONet SDK's link manager binder interface (outside code, not served by a
// registry), through which the ONet service reports link events to the client: ready, device
// connected and disconnected, pairing and errors. The Stub is the binder the client registers.
package com.oplus.onet.callback;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import device.ONetDevice;

public interface ILinkManager extends IInterface {
    void reset() throws RemoteException;

    void unregister(ONetDevice device, Bundle payload) throws RemoteException;

    void register(ONetDevice device, Bundle payload) throws RemoteException;

    void setEnabled(ONetDevice device, boolean success, Bundle payload) throws RemoteException;

    int registerWithId(ONetDevice device, int id) throws RemoteException;

    void sendCommand(ONetDevice device, int errorCode, Bundle payload) throws RemoteException;

    byte[] getPayload(int type, int size, Bundle salt) throws RemoteException;

    abstract class Stub extends Binder implements ILinkManager {
        private static final String DESCRIPTOR = "com.oplus.onet.callback.ILinkManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
