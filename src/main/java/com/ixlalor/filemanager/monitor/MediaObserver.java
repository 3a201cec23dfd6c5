/*
 * Content observer that forwards every change delivered on its handler to one listener, dropping
 * the selfChange flag and the URI.
 */
package com.ixlalor.filemanager.monitor;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

public class MediaObserver extends ContentObserver {

    private final MediaChangeListener listener;

    public MediaObserver(Handler handler, MediaChangeListener listener) {
        super(handler);
        this.listener = listener;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // Called without a null check, so a listener must be supplied.
        listener.onChanged();
    }

    public interface MediaChangeListener {
        void onChanged();
    }
}
