package com.ixlalor.filemanager.compression;

import com.ixlalor.filemanager.operation.ProgressListener;

import com.github.junrar.UnrarCallback;
import com.github.junrar.volume.Volume;

/**
 * Measures progress against the size given to setTotalSize, ignoring the per-call total.
 */
public final class SizedProgressForwarder implements UnrarCallback {

    private final ProgressListener listener;
    /**
     * Stays 0 until setTotalSize is called.
     */
    private long totalSize;

    /**
     * Creates a new forwarder that reports progress against a known total size
     * to {@code listener}.
     *
     * @param listener the underlying listener for progress changes
     */
    public SizedProgressForwarder(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the total amount of data that will be processed.
     *
     * @param totalSize the total amount of data, in bytes
     */
    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    /**
     * Forwards a progress update to the wrapped progress listener, relative to the total size
     * set with {@link #setTotalSize(long)}; reports 0 while that size is 0.
     *
     * @param progress the current byte progress
     * @param total    the total byte size
     *
     * @see #setTotalSize(long)
     */
    @Override
    public void volumeProgressChanged(long progress, long total) {
        // For example, 3000 bytes done with totalSize 12000 reports 0.25.
        listener.onProgress(totalSize == 0 ? 0 : (float) ((double) progress / totalSize));
    }

    /**
     * Always returns true, whatever the resource.
     */
    @Override
    public boolean isNextVolumeReady(Volume resource) {
        return true;
    }
}
