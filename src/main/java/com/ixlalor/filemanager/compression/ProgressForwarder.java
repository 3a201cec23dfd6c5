package com.ixlalor.filemanager.compression;

import com.ixlalor.filemanager.operation.ProgressListener;

import com.github.junrar.UnrarCallback;
import com.github.junrar.volume.Volume;

/**
 * Forwards progress updates to a wrapped {@link ProgressListener}.
 */
public final class ProgressForwarder implements UnrarCallback {

    private final ProgressListener listener;

    /**
     * Creates a new forwarder that will forward progress to {@code listener}.
     *
     * @param listener the underlying listener for progress changes
     */
    public ProgressForwarder(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Forwards a progress update to the wrapped progress listener.
     *
     * @param progress the current byte progress
     * @param total    the total byte size
     */
    @Override
    public void volumeProgressChanged(long progress, long total) {
        // The result is a fraction from 0 to 1, so 512 of 2048 gives 0.25. With a total of 0,
        // double division yields NaN or Infinity, so no update is forwarded then.
        if (total == 0) {
            return;
        }
        listener.onProgress((float) ((double) progress / total));
    }

    /**
     * Always returns true, whatever the resource.
     */
    @Override
    public boolean isNextVolumeReady(Volume resource) {
        return true;
    }
}
