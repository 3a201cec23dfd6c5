package com.oplus.compat.utils.util;

/**
 * Stand-in for the vendor compat library's exception: a platform call not available on this
 * API version.
 */
public class UnSupportedApiVersionException extends RuntimeException {
    public UnSupportedApiVersionException(String message) {
        super(message);
    }
}
