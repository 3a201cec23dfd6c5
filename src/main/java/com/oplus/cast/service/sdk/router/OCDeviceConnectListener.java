/*
 * Connection-state callback object for errors, connect, disconnect and device-info changes. Each
 * method writes one debug line, built from a null reference that prints as "null" plus this
 * object's toString, and one fixed error line, then returns. No ErrorInfo or DeviceInfo2 argument
 * is read, and the class keeps no state.
 */
package com.oplus.cast.service.sdk.router;

import android.util.Log;

import com.oplus.cast.service.sdk.DeviceInfo2;
import com.oplus.cast.service.sdk.ErrorInfo;
import com.oplus.cast.service.sdk.IConnectStateListener;

public class OCDeviceConnectListener extends IConnectStateListener.Stub {
    @Override // com.oplus.cast.service.sdk.IConnectStateListener
    public void onError(ErrorInfo errorInfo) {
        // There is no space after "onError" (nor after "alterDeviceInfo"), so the message runs
        // straight into "null".
        Log.d("OCDeviceConnectListener", "onError" + ((IConnectStateListener) null) + "/" + this);
        Log.e("OCDeviceConnectListener", "mDeviceConnectListener is NULL");
    }

    @Override // com.oplus.cast.service.sdk.IConnectStateListener
    public void onConnect(DeviceInfo2 deviceInfo2) {
        Log.d("OCDeviceConnectListener", "onConnect " + ((IConnectStateListener) null) + "/" + this);
        Log.e("OCDeviceConnectListener", "mDeviceConnectListener is NULL");
    }

    @Override // com.oplus.cast.service.sdk.IConnectStateListener
    public void onDisconnect(DeviceInfo2 deviceInfo2) {
        Log.d("OCDeviceConnectListener", "onDisconnect " + ((IConnectStateListener) null) + "/" + this);
        Log.e("OCDeviceConnectListener", "mDeviceConnectListener is NULL");
    }

    @Override // com.oplus.cast.service.sdk.IConnectStateListener
    public void alterDeviceInfo(DeviceInfo2 deviceInfo2) {
        Log.d("OCDeviceConnectListener", "alterDeviceInfo" + ((IConnectStateListener) null) + "/" + this);
        Log.e("OCDeviceConnectListener", "mDeviceConnectListener is NULL");
    }
}
