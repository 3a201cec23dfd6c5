// Stand-in for the ONet SDK's extended service interface (outside code, not served by a registry):
// the newer ONet service API, which the client offers over an older service through an adapter.
// Only the members the adapter implements.
package com.oplus.onet.callback;

import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.ResultReceiver;

import com.oplus.onet.dbr.IDbrEventCallback;
import com.oplus.onet.dbr.IFileTransferResultCallback;
import com.oplus.onet.dbr.IResultCallback;
import com.oplus.onet.dbs.DbsRequest;
import com.oplus.onet.dbs.IDbsEventCallback;
import com.oplus.onet.link.ONetConnectOption;
import com.oplus.onet.wrapper.ONetScanOption;

import java.util.List;

import device.ONetDevice;
import qrcode.ONetAdvertiseOption;
import qrcode.QrCodeRequestOption;
import response.ONetResponse;

/**
 * Gathers the calls of the newer ONet service as abstract methods on a Binder, so a subclass
 * supplies every answer and is itself the binder handed over. The class attaches no interface
 * descriptor and does not override onTransact, so queryLocalInterface on it gives null and a call
 * arriving through the binder from another process reaches none of these methods.
 */
public abstract class IONetServiceExtend extends Binder implements IInterface {
    @Override
    public IBinder asBinder() {
        return this;
    }

    public abstract ONetResponse queryResponse(int id, String pkgName) throws RemoteException;
    public abstract void updateServiceInfo(String serviceID, Bundle extras) throws RemoteException;
    public abstract String getLocalDeviceId(Bundle options) throws RemoteException;
    public abstract void transferFile(String serviceName, String profileId, Uri uri, IFileTransferResultCallback callback) throws RemoteException;
    public abstract List getCachedDevicesByAbility(int ability, List groupID, Bundle options) throws RemoteException;
    public abstract List getPairedDevices() throws RemoteException;
    public abstract void unregisterProfile(String profileId, String pkgName) throws RemoteException;
    public abstract void unregisterQosObserver(IQosObserver qosObserver) throws RemoteException;
    public abstract void registerDbrEventCallback(IDbrEventCallback callback) throws RemoteException;
    public abstract void stopScan(IONetScanCallback callback) throws RemoteException;
    public abstract void connectDevice(ONetDevice device, ONetConnectOption option) throws RemoteException;
    public abstract void sendData(byte[] data, IResultCallback callback) throws RemoteException;
    public abstract void unsubscribeDbsServices(List list, Bundle bundle, IDbsEventCallback callback) throws RemoteException;
    public abstract boolean stopAdvertise(IONetAdvertiseCallback callback) throws RemoteException;
    public abstract void sendCommand(int i, String str, ResultReceiver resultReceiver) throws RemoteException;
    public abstract void registerAbilityCallback(IAbilityCallback callback) throws RemoteException;
    public abstract void subscribeDbsServices(List list, Bundle bundle, IDbsEventCallback callback) throws RemoteException;
    public abstract int getConnectionState(ONetDevice device, int groupID) throws RemoteException;
    public abstract void setDeviceName(String deviceName) throws RemoteException;
    public abstract void disconnectAll() throws RemoteException;
    public abstract void resetConnection() throws RemoteException;
    public abstract List queryDevices(Bundle options) throws RemoteException;
    public abstract void release() throws RemoteException;
    public abstract int getLocalAppId(String sceneType, int uid) throws RemoteException;
    public abstract boolean isEnabled() throws RemoteException;
    public abstract void startDiscovery(ONetScanOption scanOption, IONetScanCallback callback) throws RemoteException;
    public abstract void removeDeviceFromGroup(ONetDevice onetDevice, int groupID) throws RemoteException;
    public abstract void sendDbsRequest(DbsRequest request, Bundle options, IDbsEventCallback callback) throws RemoteException;
    public abstract void publishDbsServices(List list, Bundle bundle, IDbsEventCallback callback) throws RemoteException;
    public abstract void addDeviceToGroup(ONetDevice onetDevice, int groupID) throws RemoteException;
    public abstract Intent getAccountLoginIntent() throws RemoteException;
    public abstract void sendDataToDevices(List list, int transferIndex, byte[] data, IResultCallback callback) throws RemoteException;
    public abstract boolean checkRemoteAbility(byte[] bytes, String pkgName, int ability) throws RemoteException;
    public abstract boolean checkLocalAbility(String pkgName, int ability) throws RemoteException;
    public abstract Bundle getLocalServiceProfile(String pkgName, String versionName, String channelId, Bundle options) throws RemoteException;
    public abstract List getCachedDevicesByAbilityEx(int ability, Bundle options) throws RemoteException;
    public abstract boolean isGroupAvailable(int groupID) throws RemoteException;
    public abstract void getModelIdResource(int groupID, String str, String str2, IDeviceResourceCallback callback) throws RemoteException;
    public abstract void registerProfile(String profileId, String pkgName) throws RemoteException;
    public abstract void cancelConnect() throws RemoteException;
    public abstract void setIdTypesEnabled(int[] idType, boolean enabled, Bundle option) throws RemoteException;
    public abstract List getScanResults(ONetScanOption option) throws RemoteException;
    public abstract ONetDevice getDeviceByConnectionType(int connectionType) throws RemoteException;
    public abstract void sendUri(String str, Uri uri) throws RemoteException;
    public abstract int checkAppPermission(int uid, String packageName) throws RemoteException;
    public abstract Bundle getServiceProfile(String packageName, String serviceID, Bundle extras) throws RemoteException;
    public abstract void requestQrCode(QrCodeRequestOption qrCodeRequest, IQrCodeMessageCallback callback) throws RemoteException;
    public abstract ONetDevice getLocalDevice() throws RemoteException;
    public abstract void setFeatureEnabled(int id, boolean enable) throws RemoteException;
    public abstract void setProperty(String propertyName, String newValue) throws RemoteException;
    public abstract boolean startAdvertise(ONetAdvertiseOption advertiseOption, IONetAdvertiseCallback callback) throws RemoteException;
    public abstract void setLinkManager(ILinkManager manager) throws RemoteException;
    public abstract boolean isConnected() throws RemoteException;
    public abstract void disconnectDevice(ONetDevice onetDevice, ONetConnectOption option) throws RemoteException;
    public abstract void setLteConnected(boolean connectedLte) throws RemoteException;
    public abstract void registerSenselessConnectionCallback(ISenselessConnectionCallback callback) throws RemoteException;
    public abstract void queryAccountLoginStatusOnline(IAccountStateCallback callback) throws RemoteException;
    public abstract void registerNearbyDevicesCallback(INearbyDevicesCallback callback) throws RemoteException;
    public abstract void registerQosObserver(IQosObserver observer) throws RemoteException;
    public abstract void stopDiscovery() throws RemoteException;
    public abstract void enableConnectionHolding(String str, int i, boolean z) throws RemoteException;
    public abstract void reconnectDevice(ONetDevice device, ONetConnectOption option) throws RemoteException;
    public abstract void unRegisterP2pStateChanged() throws RemoteException;
    public abstract void registerP2pStateChanged(IP2pStateCallback callback) throws RemoteException;
    public abstract List getConnectedDevices() throws RemoteException;
    public abstract void unpublishDbsServices(List list, Bundle bundle, IDbsEventCallback callback) throws RemoteException;
    public abstract ONetDevice parseDevice(byte[] treatyMessage) throws RemoteException;
    public abstract List getDevicesByAbility(int ability) throws RemoteException;
    public abstract String getModelId() throws RemoteException;
    public abstract void registerServiceInfo(String serviceID, Bundle extras) throws RemoteException;
    public abstract int getLocalP2pStatus() throws RemoteException;
    public abstract void requestPermission(IPermissionCallback callback) throws RemoteException;
    public abstract ONetDevice getCurrentDevice() throws RemoteException;
    public abstract boolean isGroupConnected(int groupID) throws RemoteException;
    public abstract void clearCache() throws RemoteException;
    public abstract void startScan(ONetScanOption option, IONetScanCallback callback) throws RemoteException;
}
