package vendor;

/**
 * Stand-in for the vendor framework's check of which vendor platform the device runs (outside code,
 * can't be had). A stock device runs neither vendor's framework: it answers false.
 */
public final class DeviceVendor {
    private DeviceVendor() {
    }

    public static boolean isOplus() {
        return false;
    }

    public static boolean isNewPlatform() {
        return false;
    }
}
