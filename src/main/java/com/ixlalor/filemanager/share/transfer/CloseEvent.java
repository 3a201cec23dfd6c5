package com.ixlalor.filemanager.share.transfer;

/**
 * Posted on the event bus when the FileDash screens are to close.
 */
public class CloseEvent {

    /** 0: the transfer state changed, the screens refresh; 1: FileDash ends, they close. */
    public int type;

    public CloseEvent(int type) {
        this.type = type;
    }
}
