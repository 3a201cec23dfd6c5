package remotedevice;

/**
 * Part of the stand-in for the remote-device SDK: the manager of connected devices, as the
 * program asks it (an implementation is registered with Koin).
 */
public interface DeviceManager {
    /** The root folder of the device (the connected one for a null id); quick skips a refresh. */
    RootPath getRootDirInfo(String deviceId, boolean quick);
}
