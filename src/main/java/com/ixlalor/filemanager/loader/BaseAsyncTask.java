/*
 * Base for the bitmap-loading tasks: it ties AsyncTask cancellation to a CancellationSignal that
 * subclasses poll and pass into decoding helpers.
 */
package com.ixlalor.filemanager.loader;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CancellationSignal;

public abstract class BaseAsyncTask extends AsyncTask<Uri, Void, Bitmap> {
	public final CancellationSignal mSignal = new CancellationSignal();

	/**
	 * cancel(true) may interrupt the worker thread, and the signal stops loops that poll it.
	 */
	public void cancelExcutor() {
		cancel(true);
		mSignal.cancel();
	}
}
