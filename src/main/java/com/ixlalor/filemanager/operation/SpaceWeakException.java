/*
 * Checked exception that carries an int id for its detail text in place of a message string.
 */
package com.ixlalor.filemanager.operation;

public class SpaceWeakException extends Exception {

    private static final long serialVersionUID = -3712845411791931672L;

    /**
     * Resource id of detail message.
     */
    private int mDetailMessageResId = 0;

    /**
     * No superclass message is set, so getMessage returns null and callers must read the stored
     * id.
     */
    public SpaceWeakException(int resId) {
        mDetailMessageResId = resId;
    }

    public int getDetailMessageResId() {
        return mDetailMessageResId;
    }
}
