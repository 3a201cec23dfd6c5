/*
 * Base preview view that tracks a timestamp. clearInfo stamps it with SystemClock.uptimeMillis,
 * and setLoading resets it to null whatever the flag. bindFile and setItems fall back to
 * PreviewInfoView.DefaultImpls.
 */
package com.oplus.filemanager.preview.core;

import android.os.SystemClock;

import app.filelist.FileItem2;

import java.util.Collection;

public abstract class PreviewBase implements PreviewInfoView {
    public Long timestamp;

    @Override
    public void bindFile(FileItem2 fileItem) {
        PreviewInfoView.DefaultImpls.bindFile(this, fileItem);
    }

    @Override
    public void clearInfo() {
        setTimestamp(SystemClock.uptimeMillis());
    }

    @Override
    public Long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public void setItems(Collection collection) {
        PreviewInfoView.DefaultImpls.setItems(this, collection);
    }

    @Override
    public void setLoading(boolean isPlaceholder) {
        setTimestamp(null);
    }
}
