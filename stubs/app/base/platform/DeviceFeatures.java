package app.base.platform;

/**
 * Stand-in for the vendor compat library's device check (outside code, can't be had): whether the
 * vendor framework's inner wrappers (com.ixlalor.inner) serve this device. A stock device has no
 * vendor framework, so callers take their reflection path.
 */
public final class DeviceFeatures {
    private DeviceFeatures() {
    }

    public static boolean isSupported() {
        return false;
    }
}
