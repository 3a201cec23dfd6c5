/*
 * Two presenters drive the photo-cleaning screens from scan results held in static PhotoCard
 * fields. The outer presenter turns the scanned photos and the similar-photo buckets into File
 * lists sorted by ModifiedTimeComparator. Its startClean and refresh open the next screen with an
 * intent tagged by the card's serial number. The nested PhotoCleanPresenter2 builds a day-grouped
 * list of header and file rows once, then tracks the checked rows and their byte total. When the
 * user confirms, it hands the checked files to CleanProgressActivity through
 * PhotoCard.similarCleanItems. Each constructor registers the presenter with its view, so the view
 * can call back as soon as construction ends.
 */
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
import app.clean.contract.SummaryPresenter;
import app.clean.contract.SummaryView;
import app.clean.model.FileItem;
import app.clean.model.ListItem;
import app.clean.model.SizeItem;
import android.app.Activity;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.smart.ui.activity.CleanProgressActivity;
import com.ixlalor.smart.ui.util.DateFormatter;
import com.ixlalor.smart.ui.util.ViewHelper;

/**
 * Keeps no state besides the view, so every call reads PhotoCard again.
 */
public class PhotoCleanPresenter implements FileListPresenter {
    private FileView view;

    public PhotoCleanPresenter(@NonNull FileView view) {
        Preconditions.requireNonNull(view);
        this.view = view;
        this.view.setPresenter(this);
    }

    @Override
    public void onPause() {

    }

    @Override
    public List<File> getFiles() {
        // Stays null, not empty, when PhotoCard.photoItems is null or empty, so callers must check
        // for null.
        List<File> files = null;
        if (PhotoCard.photoItems != null && !PhotoCard.photoItems.isEmpty()) {
            files = new ArrayList<>();
            for (PhotoScanResult.PhotoItem item : PhotoCard.photoItems) {
                files.add(new File(item.mPath));
            }
            // Only this new list is sorted, and PhotoCard.photoItems keeps its own order.
            Collections.sort(files, new ModifiedTimeComparator());
        }

        return files;
    }

    @Override
    public void onResume() {

    }

    @Override
    public void startClean() {
        // startClean and refresh attach the same card data, so both screens they open receive the
        // same serial number.
        Intent intent = new Intent(view.getContext(), SimilarPhotosActivity.class);
        IntentSerialNumber.setSerialNumber(intent, view.getCardData());
        view.startActivity(intent);
    }

    @Override
    public void refresh() {
        // refresh reloads nothing here; it opens ScreenshotActivity and tags the intent the same
        // way startClean does.
        Intent intent = new Intent(view.getContext(), ScreenshotActivity.class);
        IntentSerialNumber.setSerialNumber(intent, view.getCardData());
        view.startActivity(intent);
    }

    @Override
    public List<File> getSelectedFiles() {
        // Flattens every bucket of every similar result into one list, so results holding 3 and 2
        // photos yield 5 files. The list is null when PhotoCard.similarResults is null or empty.
        List<File> files = null;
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

    /**
     * Summary presenter whose row list is fixed at construction. totalSize changes only in
     * setSelectAll, so startClean sends the total from the last setSelectAll call.
     */
    public static class PhotoCleanPresenter2 implements SummaryPresenter {

        /**
         * ui view.
         */
        private SummaryView view;

        /**
         * the view data.
         */
        private final List<ListItem> items;

        /**
         * the size prepare to clean.
         */
        private long totalSize = 0;

        /**
         * PhotoCleanPresenter2.
         *
         * @param summaryView view
         */
        public PhotoCleanPresenter2(@NonNull SummaryView summaryView) {
            Preconditions.requireNonNull(summaryView);
            view = summaryView;
            view.setPresenter(this);
            // getItems runs while items is still null, so it builds the list here; getItems never
            // returns null, so items is never null after this.
            items = getItems();
        }

        @Override
        public void startClean() {
            if (view.getContext() == null || items == null) {
                return;
            }
            ViewHelper.confirmThen(view.getContext(), R.string.smart_photo_clean_message, () -> {
                // Only checked FileItem rows are converted, and SizeItem headers are skipped.
                List<com.ixlalor.filemanager.item.FileItem> cleanItems = new ArrayList<>();
                for (ListItem item : items) {
                    if (item instanceof app.clean.model.FileItem) {
                        app.clean.model.FileItem fileItem = (app.clean.model.FileItem) item;
                        if (fileItem.isChecked()) {
                            com.ixlalor.filemanager.item.FileItem f = FileOperations.createItem(fileItem.getFile());
                            cleanItems.add(f);
                        }
                    }
                }
                // The checked files reach the progress screen through this static field, not the
                // intent, so it must be set before the activity starts.
                PhotoCard.similarCleanItems = cleanItems;
                final Intent intent = new Intent(view.getContext(), CleanProgressActivity.class);
                intent.putExtra("clean_type", 109);
                intent.putExtra("total_clean_size", totalSize);
                IntentSerialNumber.setSerialNumber(intent, view.getCardData());
                view.getContext().startActivity(intent);
                // The current screen is closed only when the context is an Activity.
                if (view.getContext() instanceof Activity) {
                    ((Activity) view.getContext()).finish();
                }
            });
        }

        public boolean isAllSelected() {
            // Header rows are ignored, so a list with no file rows reports true.
            for (ListItem item : items) {
                if (item instanceof FileItem) {
                    if (!((FileItem) item).isChecked()) {
                        return false;
                    }
                }
            }
            return true;
        }

        @Override
        public void refresh() {
            // Unchecks every file row; setSelectAll(true) then calls view.finishClean and passes
            // false and 0 to the clean button.
            for (ListItem item : items) {
                if (item instanceof FileItem) {
                    ((FileItem) item).setChecked(false);
                }
            }
            setSelectAll(true);
        }

        @Override
        public List<ListItem> getItems() {
            // the list is built once, later calls return the same list.
            if (items != null) {
                return items;
            }
            // Each photo becomes a FileItem, preceded by a SizeItem header when the list is empty
            // or when the previous file was modified on another day. For photos on days A, A, B
            // the rows are [header A, A1, A2, header B, B1]. Days are compared only with the
            // preceding photo in PhotoCard.photoItems order, so that order decides the grouping.
            List<ListItem> result = new ArrayList<>();
            if (PhotoCard.photoItems == null) {
                return result;
            }
            for (PhotoScanResult.PhotoItem photoItem : PhotoCard.photoItems) {
                File file = new File(photoItem.mPath);
                SizeItem groupItem = null;
                if (result.isEmpty()) {
                    groupItem = new SizeItem(file.lastModified());
                    result.add(groupItem);
                } else {
                    ListItem item = result.get(result.size() - 1);
                    // After the first pass the last row is the FileItem added at the end of the
                    // previous pass.
                    if (item instanceof app.clean.model.FileItem) {
                        app.clean.model.FileItem fileItem = (app.clean.model.FileItem) item;
                        if (!DateFormatter.isSameDay(fileItem.getFile().lastModified(), file.lastModified())) {
                            groupItem = new SizeItem(file.lastModified());
                            result.add(groupItem);
                        }
                    }
                }
                result.add(new app.clean.model.FileItem(file));
            }
            return result;
        }

        @Override
        public void toggleSelectAll() {
            // Inverts the overall state: when every file row is checked all become unchecked,
            // otherwise all become checked, so 2 of 3 checked turns into 3 of 3.
            boolean allSelected = !isAllSelected();
            for (ListItem item : items) {
                if (item instanceof FileItem) {
                    ((app.clean.model.FileItem) item).setChecked(allSelected);
                }
            }
            setSelectAll(true);
        }

        @Override
        public void onPause() {

        }

        @Override
        public void onResume() {

        }


        @Override
        public void setSelectAll(boolean refresh) {
            // Reads each checked file's current length on disk. Checked files of 100 and 200 bytes
            // plus one unchecked file give totalSize 300, anySel true and allSel false. With no
            // file rows the result is 0, false and true.
            long size = 0;
            boolean allSel = true;
            boolean anySel = false;
            for (ListItem item : items) {
                if (item instanceof app.clean.model.FileItem) {
                    app.clean.model.FileItem fileItem = (app.clean.model.FileItem) item;
                    if (fileItem.isChecked()) {
                        size += fileItem.getFile().length();
                        anySel = true;
                    } else {
                        allSel = false;
                    }
                }
            }
            this.totalSize = size;
            // refresh and toggleSelectAll pass true, so view.finishClean runs before the button
            // and select-all state are updated.
            if (refresh) {
                view.finishClean();
            }
            view.updateCleanButton(anySel, totalSize);
            view.setSelectAll(allSel);
        }

        @Override
        public void setSelectedItem(FileItem item) {
            // The item argument is not read; this only recomputes the totals from all rows, and
            // passes false so finishClean is not called.
            setSelectAll(false);
        }
    }
}
