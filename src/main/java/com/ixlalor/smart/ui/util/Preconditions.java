/*
 * Returns its argument unchanged, or throws a NullPointerException with no message when it is
 * null.
 */
package com.ixlalor.smart.ui.util;

public final class Preconditions {

    public static <T> T requireNonNull(T object) {
        if (object == null) {
            throw new NullPointerException();
        }
        return object;
    }

}
