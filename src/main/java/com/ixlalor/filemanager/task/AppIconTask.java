/*
 * Builds an icon on a background thread for either an apk file or a folder, chosen by the isFile
 * flag. Apk icons come from FileThumbnails. Folder icons come from FolderIconLoader, given the
 * path relative to external storage, after the shared installed-package list has been filled if it
 * was still null. A non-null bitmap is cached in BitmapCache under the file uri, and onPostExecute
 * draws it only while the view's tag is still this task, scaling file icons but not folder icons.
 */
package com.ixlalor.filemanager.task;

import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.ixlalor.filemanager.common.OPPackageHelper;
import com.ixlalor.filemanager.scan.FolderIconLoader;
import com.ixlalor.filemanager.selection.BitmapCache;
import com.ixlalor.filemanager.util.FileThumbnails;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.util.StorageUtil;

import java.io.File;

public class AppIconTask extends CancelableBitmapTask {
    private final ImageView imageView;
    private final boolean isFile;
    private final String filePath;

    public AppIconTask(String path, ImageView image, boolean isFile) {
        this.imageView = image;
        this.filePath = path;
        this.isFile = isFile;
        Logger.logInfoIfEnabled("AppiconAsyncTask", "AppiconAsyncTask mIsFile = " + isFile);
    }

    @Override
    protected Bitmap doInBackground(Uri... params) {
        if (this.cancellationSignal.isCanceled()) {
            return null;
        }
        Uri uri = Uri.fromFile(new File(this.filePath));
        Bitmap result = null;
        if (!this.isFile) {
            // Fills the shared installed-package list, on this background thread, the first time a
            // folder icon is requested while it is still null.
            if ((OPPackageHelper.mPakageinfos == null)) {
                OPPackageHelper.getInstalledApkList(this.imageView.getContext().getApplicationContext());
            }
            // FolderIconLoader receives the folder path relative to external storage, not the
            // absolute filePath.
            result = FolderIconLoader.loadFolderIcon(this.imageView.getContext(), StorageUtil.getRelativePathInExternal(this.imageView.getContext(), this.filePath), this.cancellationSignal);
        } else {
            // strips the "file:///" prefix of the file uri
            String packageName = Uri.decode(uri.toString().substring(8));
            result = FileThumbnails.getApkIcon(this.imageView.getContext(), packageName, this.cancellationSignal);
        }
        if (result != null) {
            BitmapCache.getInstance().put(uri, result);
        }
        // Logs whether the package list is still null after the load.
        Logger.logInfoIfEnabled("AppiconAsyncTask", "doInBackground result = " + result + " OPPackageHelper.nullOfPackageList() = " + (OPPackageHelper.mPakageinfos == null));
        return result;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        Logger.logInfoIfEnabled("AppiconAsyncTask", "onPostExecute");
        if (this.imageView.getTag() == this && result != null) {
            this.imageView.setTag(null);
            // Apk icons are shrunk with scaleToThumbnail at 8.0f, while folder icons are set as
            // they were loaded.
            if (this.isFile) {
                this.imageView.setImageBitmap(FileThumbnails.scaleToThumbnail(result, 8.0f));
            } else {
                this.imageView.setImageBitmap(result);
            }
        }
    }
}
