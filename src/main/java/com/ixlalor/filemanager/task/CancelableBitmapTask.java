/*
 * Base for the bitmap tasks, pairing AsyncTask cancellation with a CancellationSignal that
 * subclasses poll and pass on to their loaders.
 */
package com.ixlalor.filemanager.task;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CancellationSignal;

public abstract class CancelableBitmapTask extends AsyncTask<Uri, Void, Bitmap> {
    public final CancellationSignal cancellationSignal = new CancellationSignal();

    public void cancelLoad() {
        cancel(true);
        this.cancellationSignal.cancel();
    }
}
