package com.oplus.remotecontrol.remotecontrolsdk.callback;

import java.util.List;

import model.DeviceListInfo;

/**
 * Local callback for a device-list query: a result code and the devices, the same pair
 * IDeviceListCallback carries over binder.
 */
public interface DeviceListCallback {
    void onResult(int code, List<DeviceListInfo> list);
}
