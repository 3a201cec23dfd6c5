/*
 * Receives plain Java notifications of device list additions, changes and removals, each carrying
 * the affected DeviceListInfo entries.
 */
package com.oplus.remotecontrol.remotecontrolsdk.callback;

import java.util.List;

import model.DeviceListInfo;

public interface DeviceListObserver {

    void onDevicesAdded(List<DeviceListInfo> devicesList);

    void onDevicesChanged(List<DeviceListInfo> devicesList);

    void onDevicesRemoved(List<DeviceListInfo> devicesList);
}
