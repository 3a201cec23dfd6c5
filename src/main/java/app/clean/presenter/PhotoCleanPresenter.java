package app.clean.presenter;

import app.clean.contract.FileListPresenter;
import app.clean.contract.FileView;
import app.smart.card.PhotoCard;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.ixlalor.smart.ui.activity.ScreenshotActivity;
import com.ixlalor.smart.ui.activity.SimilarPhotosActivity;
import com.ixlalor.smart.ui.util.IntentSerialNumber;
import com.ixlalor.smart.ui.util.ModifiedTimeComparator;
import com.ixlalor.smart.ui.util.Preconditions;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tmsdk.fg.module.spacemanager.PhotoScanResult;
import tmsdk.fg.module.spacemanager.PhotoSimilarResult;

/**
 * Reads the static scan results on PhotoCard each time it is asked and keeps no file list of its
 * own.
 */
public class PhotoCleanPresenter implements FileListPresenter {
    private FileView view;

    public PhotoCleanPresenter(@NonNull FileView view) {
        Preconditions.requireNonNull(view);
        this.view = view;
        this.view.setPresenter(this);
    }

    @Override
    public void hasChildren() {

    }

    @Override
    public List<File> getFiles() {
        // Returns null, not an empty list, when there are no scan results, so callers must handle
        // null.
        List<File> files = null;
        if (PhotoCard.photoItems != null && !PhotoCard.photoItems.isEmpty()) {
            files = new ArrayList<>();
            for (PhotoScanResult.PhotoItem item : PhotoCard.photoItems) {
                files.add(new File(item.mPath));
            }
            Collections.sort(files, new ModifiedTimeComparator());
        }

        return files;
    }

    @Override
    public void onHide() {

    }

    @Override
    public void startClean() {
        Intent intent = new Intent(view.getContext(), SimilarPhotosActivity.class);
        // The card data is attached so the opened screen receives it with the intent.
        IntentSerialNumber.setSerialNumber(intent, view.getCardData());
        view.startActivity(intent);
    }

    @Override
    public void refresh() {
        // Refresh opens the screenshot screen rather than reloading this list.
        Intent intent = new Intent(view.getContext(), ScreenshotActivity.class);
        IntentSerialNumber.setSerialNumber(intent, view.getCardData());
        view.startActivity(intent);
    }

    @Override
    public List<File> getSelectedFiles() {
        List<File> files = null;
        // Flattens every similar-photo bucket. A path found in more than one bucket is added once
        // per bucket.
        if (PhotoCard.similarResults != null && !PhotoCard.similarResults.isEmpty()) {
            files = new ArrayList<>();
            for (PhotoSimilarResult item : PhotoCard.similarResults) {
                for (PhotoSimilarResult.PhotoSimilarBucketItem photoSimilarBucketItem : item.mItemList) {
                    files.add(new File(photoSimilarBucketItem.mPath));
                }
            }
            Collections.sort(files, new ModifiedTimeComparator());
        }

        return files;
    }
}
