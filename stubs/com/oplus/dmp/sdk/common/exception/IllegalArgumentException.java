// Stand-in for the index and search (DMP) SDK's illegal-argument exception (outside code, not
// served by a registry): it carries the SDK's error code with the message.
package com.oplus.dmp.sdk.common.exception;

public class IllegalArgumentException extends java.lang.IllegalArgumentException {
    private final int errorCode;

    public IllegalArgumentException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }
}
