// Stand-in for the ONet SDK's version reporter (outside code, not served by a registry): created
// once, it logs the SDK version the client speaks.
package version;

import app.logging.Logger2;

public final class SdkVersionReporter {
    private static final String SDK_VERSION = "14.4.60";
    private static volatile SdkVersionReporter instance;

    private SdkVersionReporter() {
        Logger2.info("SdkVersionReporter", "ONetSdkVersion=" + SDK_VERSION);
    }

    public static SdkVersionReporter getInstance() {
        if (instance == null) {
            synchronized (SdkVersionReporter.class) {
                if (instance == null) {
                    instance = new SdkVersionReporter();
                }
            }
        }
        return instance;
    }
}
