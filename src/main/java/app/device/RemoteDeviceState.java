/*
 * Keeps one lazily created, process-wide record of the remote display device: the device, its type
 * as the enum ordinal, its display name and a connected flag. shouldUpdateDevice stores an offered
 * device through setDevice when nothing is connected, and both steps return true. When a device is
 * connected, it returns true only if the name or type differs. updateDevice swaps the fields and
 * changes the flag only when it is cleared with null. reset clears all state and drops the shared
 * instance.
 */
package app.device;

import android.util.Log;

import com.oplus.pantaconnect.sdk.connectionservice.connection.DisplayDevice;

import java.util.concurrent.atomic.AtomicBoolean;

public class RemoteDeviceState {
    /**
     * Marked volatile so that the double-checked locking in getInstance publishes a fully built
     * object.
     */
    public static volatile RemoteDeviceState instance;
    public DisplayDevice device = null;
    public int deviceType;
    public String displayName;
    public AtomicBoolean isConnected = new AtomicBoolean(false);

    public static RemoteDeviceState getInstance() {
        if (null == instance) {
            synchronized (RemoteDeviceState.class) {
                if (null == instance) {
                    instance = new RemoteDeviceState();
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

    public boolean shouldUpdateDevice(DisplayDevice displayDevice) {
        synchronized (this) {
            if (isConnected.get()) {
                // The type is compared by ordinal, so both sides must come from the same enum
                // order. If displayName is null while connected, this line throws.
                if (this.displayName.equals(displayDevice.getDisplayName()) && this.deviceType == displayDevice.getDeviceType().ordinal()) {
                    Log.i("DfsManager RemoteDevice", "Not new connect device");
                } else {
                    Log.i("DfsManager RemoteDevice", "[Step2]: Find match DisplayDevice device");
                    // This reports a different device but leaves the stored one unchanged.
                    return true;
                }
            } else {
                setDevice(displayDevice);
                return true;
            }
            return false;
        }
    }

    public synchronized void updateDevice(DisplayDevice displayDevice) {
        if (null == displayDevice) {
            Log.i("DfsManager RemoteDevice", "reset DisplayDevice");
            this.device = null;
            this.deviceType = -1;
            this.isConnected.set(false);
            this.displayName = null;
        } else {
            this.device = displayDevice;
            // The stored type is the ordinal of the device's type enum.
            this.deviceType = displayDevice.getDeviceType().ordinal();
            this.displayName = this.device.getDisplayName();
        }
    }

    public synchronized void reset() {
        this.device = null;
        this.displayName = null;
        this.deviceType = -1;
        this.isConnected.set(false);
        // Nulling the shared instance makes the next getInstance create a new object, while
        // references taken earlier keep the cleared one.
        instance = null;
    }

    public synchronized void setDevice(DisplayDevice mDevice) {
        if (mDevice == null) {
            Log.e("DfsManager RemoteDevice", "DisplayDevice is null");
        } else {
            Log.i("DfsManager RemoteDevice", "[Step2]: Find match DisplayDevice device");
            this.device = mDevice;
            this.deviceType = mDevice.getDeviceType().ordinal();
            this.displayName = this.device.getDisplayName();
            this.isConnected.set(true);
        }
    }
}
