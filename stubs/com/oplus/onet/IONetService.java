// Stand-in for the binder interface of the ONet service (outside code, not served by a registry),
// the system service that finds and links nearby devices. Only the members the client calls. A
// binder from elsewhere is answered as by a service with no device nearby or connected: empty
// lists, no ids, no abilities; registrations are taken and never called back.
package com.oplus.onet;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.oplus.onet.callback.IAbilityCallback;
import com.oplus.onet.callback.ILinkManager;
import com.oplus.onet.callback.INearbyDevicesCallback;

import java.util.ArrayList;
import java.util.List;

import device.ONetDevice;

/**
 * Declares the ONet service calls the client makes, and a Stub that attaches its descriptor so
 * that asInterface hands a Stub in the same process back as itself. The Stub does not override
 * onTransact, so a call arriving through its binder from another process reaches none of these
 * methods, unlike an AIDL-generated stub, which dispatches each transaction code.
 */
public interface IONetService extends IInterface {
    List getCachedDevices(Bundle config) throws RemoteException;

    List<ONetDevice> getCachedDevicesByAbility(int ability, List groupIDList, Bundle options) throws RemoteException;

    List getCachedDevicesByAbilityEx(int ability, Bundle options) throws RemoteException;

    void registerNearbyDevicesCallback(INearbyDevicesCallback callback) throws RemoteException;

    void unregisterNearbyDevices() throws RemoteException;

    void registerLinkManager(ILinkManager manager) throws RemoteException;

    void registerAbilityCallback(IAbilityCallback callback) throws RemoteException;

    void deInit() throws RemoteException;

    String getLocalDeviceId(Bundle options) throws RemoteException;

    int getLocalAppId(String sceneType, int uid) throws RemoteException;

    boolean checkRemoteAbility(byte[] bytes, String pkgName, int ability) throws RemoteException;

    boolean checkLocalAbility(String pkgName, int ability) throws RemoteException;

    Bundle getLocalServiceProfile(String pkgName, String versionName, String channelId, Bundle options) throws RemoteException;

    abstract class Stub extends Binder implements IONetService {
        private static final String DESCRIPTOR = "com.oplus.onet.IONetService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder, the local object in the same process, else the answer of a
         * service with nothing nearby.
         */
        public static IONetService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IONetService) {
                return (IONetService) local;
            }
            // An AIDL-generated proxy sends each call through the binder's transact, whereas
            // NoDeviceProxy never calls remote, so the other process is never reached.
            return new NoDeviceProxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    final class NoDeviceProxy implements IONetService {
        private final IBinder remote;

        NoDeviceProxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        @Override
        public List getCachedDevices(Bundle config) {
            return new ArrayList<ONetDevice>();
        }

        @Override
        public List<ONetDevice> getCachedDevicesByAbility(int ability, List groupIDList, Bundle options) {
            return new ArrayList<>();
        }

        @Override
        public List getCachedDevicesByAbilityEx(int ability, Bundle options) {
            return new ArrayList<ONetDevice>();
        }

        @Override
        public void registerNearbyDevicesCallback(INearbyDevicesCallback callback) {
        }

        @Override
        public void unregisterNearbyDevices() {
        }

        @Override
        public void registerLinkManager(ILinkManager manager) {
        }

        @Override
        public void registerAbilityCallback(IAbilityCallback callback) {
        }

        @Override
        public void deInit() {
        }

        @Override
        public String getLocalDeviceId(Bundle options) {
            return null;
        }

        @Override
        public int getLocalAppId(String sceneType, int uid) {
            return -1;
        }

        @Override
        public boolean checkRemoteAbility(byte[] bytes, String pkgName, int ability) {
            return false;
        }

        @Override
        public boolean checkLocalAbility(String pkgName, int ability) {
            return false;
        }

        @Override
        public Bundle getLocalServiceProfile(String pkgName, String versionName, String channelId, Bundle options) {
            return null;
        }
    }
}
