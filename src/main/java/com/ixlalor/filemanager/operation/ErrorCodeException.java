/*
 * Checked exception whose only payload is the integer code passed to its constructor.
 */
package com.ixlalor.filemanager.operation;

public class ErrorCodeException extends Exception {
    private int errorCode = 0;

    public ErrorCodeException(int code) {
        this.errorCode = code;
    }

    public int getErrorCode() {
        return this.errorCode;
    }
}
