/*
 * Keeps one lazily created, process-wide record of the ONet device in use: the device, its type,
 * its display name and a connected flag. shouldUpdateDevice decides whether an offered device
 * counts as new. When nothing is connected, it stores the device through setDevice, which also
 * sets the flag. updateDevice replaces the fields but leaves the flag as it is, unless it is given
 * null. reset clears everything and drops the shared instance.
 */
package app.device;

import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

import device.ONetDevice;

public class OnetDeviceState {
    /**
     * The field is volatile so the double-checked locking in getInstance never hands out a partly
     * built object.
     */
    public static volatile OnetDeviceState instance;

    public ONetDevice device;

    public int deviceType;

    public String displayName;

    public AtomicBoolean isConnected = new AtomicBoolean(false);

    public static OnetDeviceState getInstance() {
        if (null == instance) {
            synchronized (OnetDeviceState.class) {
                if (null == instance) {
                    instance = new OnetDeviceState();
                }
            }
        }
        return instance;
    }

    public synchronized boolean hasDevice() {
        return null != device;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public int getDeviceType() {
        return this.deviceType;
    }

    public boolean shouldUpdateDevice(ONetDevice oNetDevice) {
        synchronized (this) {
            // When connected, the check returns true only if the offered device's name or type
            // differs, and it does not store that device.
            if (isConnected.get()) {
                // Throws if displayName is null while connected, or if oNetDevice is null.
                if (this.displayName.equals(oNetDevice.deviceName) && this.deviceType == oNetDevice.deviceType) {
                    Log.i("DFSManager RemoteONetDeviceInfo", "Not new connect device");
                } else {
                    Log.i("DFSManager RemoteONetDeviceInfo", "[Step2]: Find match ONet device");
                    return true;
                }
            } else {
                setDevice(oNetDevice);
                return true;
            }
            return false;
        }
    }

    public synchronized void updateDevice(ONetDevice oNetDevice) {
        if (null == oNetDevice) {
            Log.i("DFSManager RemoteONetDeviceInfo", "reset ONetDevice");
            this.device = null;
            // Type -1 stands for no device.
            this.deviceType = -1;
            this.isConnected.set(false);
            this.displayName = null;
        } else {
            this.device = oNetDevice;
            this.deviceType = oNetDevice.deviceType;
            this.displayName = this.device.deviceName;
        }
    }

    public synchronized void reset() {
        Log.i("DFSManager RemoteONetDeviceInfo", "reset: reset device status.");
        this.device = null;
        this.displayName = null;
        this.deviceType = -1;
        this.isConnected.set(false);
        // After reset, the next getInstance builds a fresh object, and any reference taken before
        // it still points to the cleared one.
        instance = null;
    }

    public synchronized void setDevice(ONetDevice dve) {
        if (dve == null) {
            Log.e("DFSManager RemoteONetDeviceInfo", "ONetDevice is null");
        } else {
            Log.i("DFSManager RemoteONetDeviceInfo", "[Step2]: Find match ONet device");
            this.device = dve;
            this.deviceType = dve.deviceType;
            this.displayName = this.device.deviceName;
            this.isConnected.set(true);
        }
    }
}
