/*
 * Checked exception that carries the integer code given to its constructor, read back through
 * getErrorCode.
 */
package com.ixlalor.filemanager.operation;

public class OperationException extends Exception {
    private int errorCode = 0;
    public OperationException(int code) {
        errorCode = code;
    }

    public int getErrorCode() {
        return errorCode;
    }

}
