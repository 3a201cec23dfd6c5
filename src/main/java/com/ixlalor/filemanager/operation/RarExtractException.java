/*
 * Checked exception that carries only a message resource id, read back through
 * getDetailMessageResId, instead of a text message.
 */
package com.ixlalor.filemanager.operation;

public class RarExtractException extends Exception {

    private static final long serialVersionUID = -3712845411791931673L;
    private int mDetailMessageResId = 0;

    public RarExtractException(int msgId) {
        mDetailMessageResId = msgId;
    }
    
    public int getDetailMessageResId() {
        return mDetailMessageResId;
    }

}
