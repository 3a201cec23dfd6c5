package com.ixlalor.filemanager.share.transfer;

/**
 * Where the FileDash sending service is: waiting for a peer, sending, done, failed, or shutting
 * down.
 */
public enum TransferState {
    IDLE,
    TRANSMISSION,
    COMPLETED,
    FAILURE,
    IDLE_EXIT
}
