/*
 * Presents an IONetService through the IONetServiceExtend interface by holding one service
 * reference and passing a small set of calls straight to it: local device ID, local app ID, local
 * and remote ability checks, local service profile, cached devices by ability, and
 * ability-callback registration. Every other override does nothing, only logs, or returns a fixed
 * value such as null, false, 0, an empty list, Bundle.EMPTY or a new default ONetDevice. The
 * wrapped service is the only state, so after construction calls may come in any order.
 */
package com.oplus.onet;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ResultReceiver;

import com.oplus.onet.callback.IAbilityCallback;
import com.oplus.onet.callback.IAbilityCallbackExtendImpl;
import com.oplus.onet.callback.IAccountStateCallback;
import com.oplus.onet.callback.IDeviceResourceCallback;
import com.oplus.onet.callback.ILinkManager;
import com.oplus.onet.callback.INearbyDevicesCallback;
import com.oplus.onet.callback.IONetAdvertiseCallback;
import com.oplus.onet.callback.IONetScanCallback;
import com.oplus.onet.callback.IONetServiceExtend;
import com.oplus.onet.callback.IP2pStateCallback;
import com.oplus.onet.callback.IPermissionCallback;
import com.oplus.onet.callback.IQosObserver;
import com.oplus.onet.callback.IQrCodeMessageCallback;
import com.oplus.onet.callback.ISenselessConnectionCallback;
import com.oplus.onet.dbr.IDbrEventCallback;
import com.oplus.onet.dbr.IFileTransferResultCallback;
import com.oplus.onet.dbr.IResultCallback;
import com.oplus.onet.dbs.DbsRequest;
import com.oplus.onet.dbs.IDbsEventCallback;
import com.oplus.onet.link.ONetConnectOption;
import com.oplus.onet.wrapper.ONetScanOption;
import qrcode.ONetAdvertiseOption;
import qrcode.QrCodeRequestOption;
import device.ONetDevice;
import response.ONetResponse;
import app.logging.Logger2;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapts an {@link IONetService} to the extended interface; only a few calls are
 * forwarded, the rest are unsupported no-ops.
 */
public class IONetServiceExtendImpl extends IONetServiceExtend {
    /**
     * Tag for every log line written here except the second line in registerAbilityCallback, which
     * uses its own tag.
     */
    private static final String TAG = "IONetServiceExtendImpl";
    /**
     * Each forwarding method reads this public, non-final field at call time, so assigning a new
     * service redirects all later forwarded calls.
     */
    public IONetService service;

    /**
     * Stores the given reference without checking it; forwarding methods dereference it later.
     */
    public IONetServiceExtendImpl(IONetService service) {
        this.service = service;
    }

    /**
     * Always returns null whatever the id and package, so callers of this interface must handle a
     * null response.
     */
    @Override
    public final ONetResponse queryResponse(int id, String pkgName) {
        return null;
    }

    @Override
    public final void updateServiceInfo(String serviceID, Bundle extras) {
    }

    /**
     * Forwards the options unchanged; a RemoteException from the service passes straight to the
     * caller.
     */
    @Override
    public final String getLocalDeviceId(Bundle options) throws RemoteException {
        return service.getLocalDeviceId(options);
    }

    @Override
    public final void transferFile(String serviceName, String profileId, Uri uri, IFileTransferResultCallback callback) {
    }

    /**
     * The caller's options are not passed on: getCachedDevices sends a new empty Bundle to the
     * service instead, and the result is never null.
     */
    @Override
    public final List getCachedDevicesByAbility(int ability, List groupID, Bundle options) throws RemoteException {
        Logger2.debug(TAG, "getCachedDevicesByAbility：3 parameters");
        return getCachedDevices(ability, groupID);
    }

    /**
     * Returns null, while getScanResults and getDevicesByAbility return empty lists, so callers
     * meet both conventions here.
     */
    @Override
    public final List getPairedDevices() {
        return null;
    }

    @Override
    public final void unregisterProfile(String profileId, String pkgName) {
    }

    /**
     * Only logs; the observer is never stored, so it is not released from anything.
     */
    @Override
    public final void unregisterQosObserver(IQosObserver qosObserver) {
        Logger2.info(TAG, "unregisterQosObserver");
    }

    @Override
    public final void registerDbrEventCallback(IDbrEventCallback callback) {
    }

    @Override
    public final void stopScan(IONetScanCallback callback) {
    }

    @Override
    public final void connectDevice(ONetDevice device, ONetConnectOption option) {
    }

    @Override
    public final void sendData(byte[] data, IResultCallback callback) {
    }

    @Override
    public final void unsubscribeDbsServices(List list, Bundle bundle, IDbsEventCallback callback) {
    }

    /**
     * Always false, matching startAdvertise, which also reports false without advertising.
     */
    @Override
    public final boolean stopAdvertise(IONetAdvertiseCallback callback) {
        return false;
    }

    @Override
    public final void sendCommand(int i, String str, ResultReceiver resultReceiver) {
    }

    /**
     * Each call builds a new wrapper, so registering the same callback twice passes two distinct
     * wrapper objects to the service.
     */
    @Override
    public final void registerAbilityCallback(IAbilityCallback callback) throws RemoteException {
        Logger2.debug(TAG, "getCachedDevicesByAbilityEx：2 parameters");
        Logger2.debug("SdkONetCompatibleEvent", "getIAbilityCallbackExtend :abilityCallback=" + callback);
        // Wrap the callback for the extended interface; a null callback is passed on as null.
        IAbilityCallbackExtendImpl iAbilityCallbackExtend = null;
        if (callback != null) {
            iAbilityCallbackExtend = new IAbilityCallbackExtendImpl(callback);
        }
        service.registerAbilityCallback(iAbilityCallbackExtend);
    }

    @Override
    public final void subscribeDbsServices(List list, Bundle bundle, IDbsEventCallback callback) {
    }

    /**
     * Returns 0 for any device and any group ID.
     */
    @Override
    public final int getConnectionState(ONetDevice device, int groupID) {
        return 0;
    }

    @Override
    public final void setDeviceName(String deviceName) {
    }

    @Override
    public final void disconnectAll() {
    }

    @Override
    public final void resetConnection() {
    }

    @Override
    public final List queryDevices(Bundle options) {
        return null;
    }

    @Override
    public final void release() {
    }

    /**
     * Forwards the scene type and uid as given and returns the service's value unchanged.
     */
    @Override
    public final int getLocalAppId(String sceneType, int uid) throws RemoteException {
        Logger2.debug(TAG, "getLocalAppId");
        return service.getLocalAppId(sceneType, uid);
    }

    @Override
    public final boolean isEnabled() {
        return false;
    }

    @Override
    public final void startDiscovery(ONetScanOption scanOption, IONetScanCallback callback) {
    }

    @Override
    public final void removeDeviceFromGroup(ONetDevice onetDevice, int groupID) {
    }

    @Override
    public final void sendDbsRequest(DbsRequest request, Bundle options, IDbsEventCallback callback) {
    }

    @Override
    public final void publishDbsServices(List list, Bundle bundle, IDbsEventCallback callback) {
    }

    @Override
    public final void addDeviceToGroup(ONetDevice onetDevice, int groupID) {
    }

    /**
     * Logs a warning and returns null; there is no intent for callers to launch.
     */
    @Override
    public final Intent getAccountLoginIntent() {
        Logger2.warn(TAG, "getAccountLoginIntent() not supported!");
        return null;
    }

    @Override
    public final void sendDataToDevices(List list, int transferIndex, byte[] data, IResultCallback callback) {
    }

    /**
     * The byte array is passed through without copying or checking, so its contents are read by
     * the service.
     */
    @Override
    public final boolean checkRemoteAbility(byte[] bytes, String pkgName, int ability) throws RemoteException {
        Logger2.debug(TAG, "checkRemoteAbility");
        return service.checkRemoteAbility(bytes, pkgName, ability);
    }

    @Override
    public final boolean checkLocalAbility(String pkgName, int ability) throws RemoteException {
        Logger2.debug(TAG, "checkLocalAbility");
        return service.checkLocalAbility(pkgName, ability);
    }

    /**
     * All four arguments go to the service unchanged; a null Bundle from the service is returned
     * as is, with no empty fallback.
     */
    @Override
    public final Bundle getLocalServiceProfile(String pkgName, String versionName, String channelId, Bundle options) throws RemoteException {
        Logger2.debug(TAG, "getLocalServiceProfile");
        return service.getLocalServiceProfile(pkgName, versionName, channelId, options);
    }

    /**
     * Unlike the three-argument getCachedDevicesByAbility, this keeps the caller's options and
     * returns the service's list without replacing null.
     */
    @Override
    public final List getCachedDevicesByAbilityEx(int ability, Bundle options) throws RemoteException {
        Logger2.debug(TAG, "getCachedDevicesByAbilityEx：2 parameters");
        return service.getCachedDevicesByAbilityEx(ability, options);
    }

    @Override
    public final boolean isGroupAvailable(int groupID) {
        return false;
    }

    @Override
    public final void getModelIdResource(int groupID, String str, String str2, IDeviceResourceCallback callback) {
        Logger2.warn(TAG, "getModelIdResource() not supported!");
    }

    @Override
    public final void registerProfile(String profileId, String pkgName) {
    }

    @Override
    public final void cancelConnect() {
    }

    @Override
    public final void setIdTypesEnabled(int[] idType, boolean enabled, Bundle option) {
    }

    /**
     * A new ArrayList on each call, so callers may add to it without affecting later results.
     */
    @Override
    public final List getScanResults(ONetScanOption option) {
        return new ArrayList();
    }

    /**
     * Never null: a new default ONetDevice comes back for any connection type, so callers cannot
     * use null to detect that no device exists.
     */
    @Override
    public final ONetDevice getDeviceByConnectionType(int connectionType) {
        return new ONetDevice();
    }

    @Override
    public final void sendUri(String str, Uri uri) {
    }

    /**
     * Public helper rather than an override; it asks the service with an empty Bundle, logs the
     * result, and replaces null with an empty list. For example, if the service returns null for
     * ability 5, the log reads "getCachedDevicesByAbility：ability=5, deviceList=null" and the
     * caller gets an empty ArrayList.
     */
    public final List getCachedDevices(int ability, List groupIDList) throws RemoteException {
        List<ONetDevice> deviceList = service.getCachedDevicesByAbility(ability, groupIDList, new Bundle());
        StringBuilder sb = new StringBuilder();
        sb.append("getCachedDevicesByAbility：ability=");
        sb.append(ability);
        sb.append(", deviceList=");
        sb.append(deviceList);
        Logger2.debug(TAG, sb.toString());
        // Converts null to an empty list so getCachedDevicesByAbility callers can iterate without
        // a null check.
        return deviceList != null ? deviceList : new ArrayList();
    }

    @Override
    public final int checkAppPermission(int uid, String packageName) {
        return 0;
    }

    /**
     * Returns the shared Bundle.EMPTY instance for every package and service ID, so callers must
     * not modify the result.
     */
    @Override
    public final Bundle getServiceProfile(String packageName, String serviceID, Bundle extras) {
        return Bundle.EMPTY;
    }

    @Override
    public final void requestQrCode(QrCodeRequestOption qrCodeRequest, IQrCodeMessageCallback callback) {
    }

    /**
     * Each call creates a separate default device, so two results are never the same object.
     */
    @Override
    public final ONetDevice getLocalDevice() {
        return new ONetDevice();
    }

    @Override
    public final void setFeatureEnabled(int id, boolean enable) {
    }

    @Override
    public final void setProperty(String propertyName, String newValue) {
    }

    /**
     * Always false; the callback is never invoked.
     */
    @Override
    public final boolean startAdvertise(ONetAdvertiseOption advertiseOption, IONetAdvertiseCallback callback) {
        return false;
    }

    @Override
    public final void setLinkManager(ILinkManager manager) {
    }

    @Override
    public final boolean isConnected() {
        return false;
    }

    @Override
    public final void disconnectDevice(ONetDevice onetDevice, ONetConnectOption option) {
    }

    @Override
    public final void setLteConnected(boolean connectedLte) {
    }

    @Override
    public final void registerSenselessConnectionCallback(ISenselessConnectionCallback callback) {
    }

    @Override
    public final void queryAccountLoginStatusOnline(IAccountStateCallback callback) {
        // Only logs; the account-state callback is never invoked, so a caller waiting on it
        // receives nothing.
        Logger2.info(TAG, "queryAccountLoginStatusOnline");
    }

    @Override
    public final void registerNearbyDevicesCallback(INearbyDevicesCallback callback) {
    }

    @Override
    public final void registerQosObserver(IQosObserver observer) {
        Logger2.info(TAG, "registerQosObserver");
    }

    @Override
    public final void stopDiscovery() {
    }

    /**
     * Only logs; the package string, int and flag are ignored.
     */
    @Override
    public final void enableConnectionHolding(String str, int i, boolean z) {
        Logger2.info(TAG, "enableConnectionHolding");
    }

    @Override
    public final void reconnectDevice(ONetDevice device, ONetConnectOption option) {
    }

    /**
     * Logs a warning only, mirroring registerP2pStateChanged, which also stores nothing.
     */
    @Override
    public final void unRegisterP2pStateChanged() {
        Logger2.warn(TAG, "unRegisterP2pStateChanged() not supported!");
    }

    @Override
    public final void registerP2pStateChanged(IP2pStateCallback callback) {
        Logger2.warn(TAG, "registerP2pStateChanged() not supported!");
    }

    /**
     * Returns null rather than an empty list.
     */
    @Override
    public final List getConnectedDevices() {
        return null;
    }

    @Override
    public final void unpublishDbsServices(List list, Bundle bundle, IDbsEventCallback callback) {
    }

    /**
     * Delegates to the superclass, so binder identity comes from IONetServiceExtend.
     */
    @Override
    public final IBinder asBinder() {
        return super.asBinder();
    }

    /**
     * The message bytes are not read; a new default device comes back for any input, including
     * null.
     */
    @Override
    public final ONetDevice parseDevice(byte[] treatyMessage) {
        return new ONetDevice();
    }

    @Override
    public final List getDevicesByAbility(int ability) {
        return new ArrayList();
    }

    @Override
    public final String getModelId() {
        // Logs a warning, then returns null.
        Logger2.warn(TAG, "getModelId() not supported!");
        return null;
    }

    @Override
    public final void registerServiceInfo(String serviceID, Bundle extras) {
    }

    /**
     * Logs, then reports 0 regardless of any real peer-to-peer state.
     */
    @Override
    public final int getLocalP2pStatus() {
        Logger2.info(TAG, "getLocalP2pStatus");
        return 0;
    }

    @Override
    public final void requestPermission(IPermissionCallback callback) {
    }

    /**
     * A new default device on each call, like getLocalDevice and parseDevice.
     */
    @Override
    public final ONetDevice getCurrentDevice() {
        return new ONetDevice();
    }

    /**
     * Always false for every group ID, consistent with isConnected and isGroupAvailable.
     */
    @Override
    public final boolean isGroupConnected(int groupID) {
        return false;
    }

    @Override
    public final void clearCache() {
    }

    /**
     * Does nothing: the scan callback is never called, so no results or completion reach the
     * caller.
     */
    @Override
    public final void startScan(ONetScanOption option, IONetScanCallback callback) {
    }
}
