package remotedevice;

import java.util.List;

import remote.device2.RemoteDeviceInfo;

/** Part of the stand-in for the remote-device SDK: told when devices come, change or go. */
public interface DeviceStatusListener {
    void onDeviceAdded(List<RemoteDeviceInfo> list);

    void onDeviceRemoved(List<RemoteDeviceInfo> list);

    void onDeviceUpdate(List<RemoteDeviceInfo> list);
}
