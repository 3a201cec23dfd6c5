/*
 * Turns the shared selection into content URIs in the background, hands them to
 * FeatureStubs.notifyUrisChanged, and then tells the listener the upload step is done. Items with
 * a media-store id get an external files URI, and other items with a path get a FileProvider URI.
 * Items with neither are logged and left out, so the list can be shorter than the selection.
 */
package com.ixlalor.filemanager.operation;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.util.FeatureStubs;
import com.ixlalor.filemanager.util.Logger;

import java.io.File;
import java.util.ArrayList;

public final class UploadCloudTask extends AsyncTask<Void, Integer, ArrayList<Uri>> {

    private final CancellationSignal cancellationSignal = new CancellationSignal();

    private final Context context;
    private final OperationListener callback;

    public UploadCloudTask(@NonNull Context context, @NonNull OperationListener callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected ArrayList<Uri> doInBackground(Void... voids) {
        // A cancel before the start returns null, so onPostExecute skips the notify but still
        // calls onOperationDone; the loop below never checks the signal.
        if (cancellationSignal.isCanceled()) {
            Logger.logInfo("UploadCloudTask doInBackground mCancellationSignal.isCanceled ");
            return null;
        }

        ArrayList<Uri> uris = new ArrayList<>();
        ArrayList<FileItem> files = FileSelectionSet.getInstance().getList();

        Logger.logInfo("UploadCloudTask doInBackground context = " + context + " mCallback = "
                + callback + " files size = " + files.size());

        for (FileItem fileItem : files) {
            Uri uri = null;
            // -1 marks an item without a media-store row, and such an item falls through to its
            // file path.
            if (fileItem.mediaId != -1L) {
                uri = MediaStore.Files.getContentUri("external", fileItem.mediaId);
            } else if (!TextUtils.isEmpty(fileItem.path)) {
                File file = new File(fileItem.path);
                // getUriForFile needs this authority to name a FileProvider the app declares, and
                // the file to lie under one of that provider's configured paths.
                uri = FileProvider.getUriForFile(context, "com.ixlalor.filemanager.safefiles", file);
            }

            if (uri != null) {
                uris.add(uri);
            } else {
                Logger.logErrorTagged("UploadCloudTask", "upload failed unknown uri " + fileItem.name);
            }
        }
        Logger.logInfo("UploadCloudTask doInBackground paths = " + uris.size());
        return uris;
    }

    public void cancelTask() {
        cancellationSignal.cancel();
    }

    @Override
    protected void onPostExecute(ArrayList<Uri> uris) {
        Logger.logInfo("UploadCloudTask onPostExecute ");
        if (uris != null) {
            FeatureStubs.notifyUrisChanged(context, uris);
        }
        // Called with an empty path whether or not any URIs were produced.
        callback.onOperationDone("", OperationListener.OperationType.UploadCloud);
    }
}
