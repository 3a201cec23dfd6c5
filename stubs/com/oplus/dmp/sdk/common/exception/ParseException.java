// Stand-in for the index and search (DMP) SDK's exception for a value that does not parse as its
// field's type (outside code, not served by a registry).
package com.oplus.dmp.sdk.common.exception;

public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }

    public ParseException(Throwable cause) {
        super(cause);
    }
}
