// Stand-in for the accessory framework SDK's exception for a device whose framework does not
// support the SDK (outside code, not served by a registry).
package com.heytap.accessory.bean;

public class SdkUnsupportedException extends Exception {
    public SdkUnsupportedException(String message) {
        super(message);
    }
}
