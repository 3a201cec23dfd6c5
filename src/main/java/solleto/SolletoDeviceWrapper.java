/*
 * Wraps a device from one of two vendor SDKs and forwards equals, hashCode and toString to
 * whichever field DeviceVendor.isOplus selects at call time, so hashCode stays consistent with
 * equals only while that answer does not change.
 */
package solleto;

import com.color.solleto.ColorSolletoDevice;
import com.oplus.oshare.OplusOshareDevice;

import vendor.DeviceVendor;

public class SolletoDeviceWrapper {
    public ColorSolletoDevice colorDevice;
    public OplusOshareDevice oplusDevice;

    /**
     * Sets only oplusDevice; colorDevice stays null until assigned through its public field, and
     * must be set before these methods run when isOplus is false.
     */
    public SolletoDeviceWrapper(OplusOshareDevice oplusSolletoDevice) {
        this.oplusDevice = oplusSolletoDevice;
    }

    /*
     * Compares through the device of the active vendor.
     */
    @Override
    public boolean equals(Object device) {
        // A wrapper argument is unwrapped; others are passed to the wrapped device's own equals.
        if (device instanceof SolletoDeviceWrapper) {
            SolletoDeviceWrapper other = (SolletoDeviceWrapper) device;
            device = DeviceVendor.isOplus() ? other.oplusDevice : other.colorDevice;
        }
        if (DeviceVendor.isOplus()) {
            return this.oplusDevice.equals(device);
        } else {
            return this.colorDevice.equals(device);
        }
    }

    @Override
    public int hashCode() {
        if (DeviceVendor.isOplus()) {
            return this.oplusDevice.hashCode();
        } else {
            return this.colorDevice.hashCode();
        }
    }

    @Override
    public String toString() {
        if (DeviceVendor.isOplus()) {
            return this.oplusDevice.toString();
        } else {
            return this.colorDevice.toString();
        }
    }
}
