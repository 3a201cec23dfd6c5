/*
 * Client listener for per-device connect, disconnect and error events, plus hooks that supply
 * pairing bytes and answer a pair type.
 */
package com.oplus.onet;

import android.os.Bundle;

import device.ONetDevice;

public interface LinkCallback {
    void onDeviceConnected(ONetDevice onetdevice, Bundle bundle);

    void onDeviceDisconnected(ONetDevice onetdevice, Bundle bundle);

    void onError(ONetDevice onetdevice, int errorCode, Bundle bundle);

    byte[] onPairData(int type, int size, Bundle bundle);

    int onPairTypeReceived(ONetDevice onetdevice, int id);
}
