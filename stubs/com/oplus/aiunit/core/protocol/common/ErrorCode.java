// Stand-in for the AI unit SDK's error codes (outside code, not served by a registry): the code a
// task fails with for a bad parameter, and for a device without the AI unit service.
package com.oplus.aiunit.core.protocol.common;

public final class ErrorCode {
    public static final int kErrorInvalidParam = 1;
    public static final int kErrorNoService = 2;

    private ErrorCode() {
    }
}
