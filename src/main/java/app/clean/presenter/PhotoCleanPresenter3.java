/*
 * Turns the static PhotoCard.similarResults into one flat row list at construction, so results set
 * later are not shown here. Selection lives in the PhotoBucketItem rows themselves. setSelectAll
 * walks the rows to recompute the size to clean, the clean button and the select-all box, and
 * every selection change ends there. startClean then stores the selected files in
 * PhotoCard.photoCleanItems and opens the progress screen with the size last computed.
 */
package app.clean.presenter;

import app.clean.contract.GroupCleanPresenter;
import app.clean.contract.GroupCleanView;
import app.clean.model.EmptyItem;
import app.clean.model.ListItem;
import app.clean.model.PhotoBucketItem;
import app.clean.model.SizeItem;
import app.smart.card.PhotoCard;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.smart.ui.activity.CleanProgressActivity;
import com.ixlalor.smart.ui.util.IntentSerialNumber;
import com.ixlalor.smart.ui.util.Preconditions;
import com.ixlalor.smart.ui.util.ViewHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tmsdk.fg.module.spacemanager.PhotoSimilarResult;

/**
 * Lists PhotoCard.similarResults: each group of same-content photos gets a date header (the first
 * photo's modification day), its photos and a split row. The first photo of a group is kept as the
 * best one; the others start selected. The clean deletes the selected photos (clean type 108).
 */
public class PhotoCleanPresenter3 implements GroupCleanPresenter {
    private final GroupCleanView view;
    private final List<ListItem> items = new ArrayList<>();
    private long totalSize = 0;

    public PhotoCleanPresenter3(@NonNull GroupCleanView groupCleanView) {
        Preconditions.requireNonNull(groupCleanView);
        view = groupCleanView;
        view.setPresenter(this);
        if (PhotoCard.similarResults != null) {
            for (PhotoSimilarResult result : PhotoCard.similarResults) {
                boolean primary = true;
                // Results of 3 and 2 photos give header, 3 photos, split, header, 2 photos, split:
                // 9 rows. A result with no photos adds only a split row.
                for (PhotoSimilarResult.PhotoSimilarBucketItem bucket : result.mItemList) {
                    if (primary) {
                        // The day comes from the file on disk; a missing file gives 0 through
                        // File.lastModified.
                        items.add(new SizeItem(new File(bucket.mPath).lastModified()));
                    }
                    items.add(new PhotoBucketItem(bucket, primary, !primary));
                    primary = false;
                }
                items.add(new EmptyItem());
            }
        }
    }

    @Override
    public List<ListItem> getItems() {
        // The list itself is returned, so the view sees selection changes made on its rows.
        return items;
    }

    @Override
    public void refresh() {
        // Leaving edit mode: the selection made there stays, only the totals are shown again.
        setSelectAll(false);
    }

    @Override
    public void startClean() {
        if (view.getContext() == null) {
            return;
        }
        ViewHelper.confirmThen(view.getContext(), R.string.smart_photo_clean_message, () -> {
            // Only photo rows can be selected; headers and split rows are passed over.
            List<FileItem> cleanItems = new ArrayList<>();
            for (ListItem item : items) {
                if (item instanceof PhotoBucketItem && ((PhotoBucketItem) item).isSelected()) {
                    cleanItems.add(FileOperations.createItem(new File(((PhotoBucketItem) item).getBucket().mPath)));
                }
            }
            // Stored before startActivity, so the list is already set when the progress screen is
            // launched.
            PhotoCard.photoCleanItems = cleanItems;
            Intent intent = new Intent(view.getContext(), CleanProgressActivity.class);
            intent.putExtra("clean_type", 108);
            intent.putExtra("total_clean_size", totalSize);
            IntentSerialNumber.setSerialNumber(intent, view.getCardData());
            view.getContext().startActivity(intent);
            if (view.getContext() instanceof Activity) {
                ((Activity) view.getContext()).finish();
            }
        });
    }

    private boolean isAllSelected() {
        for (ListItem item : items) {
            // With no photo rows this returns true, so a toggle selects nothing and the box still
            // shows checked.
            if (item instanceof PhotoBucketItem && !((PhotoBucketItem) item).isSelected()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void toggleSelectAll() {
        // This covers the kept first photos too. In one group of 3 with the last two selected, not
        // all rows are selected, so all three become selected, the kept one included.
        boolean selectAll = !isAllSelected();
        for (ListItem item : items) {
            if (item instanceof PhotoBucketItem) {
                ((PhotoBucketItem) item).setSelected(selectAll);
            }
        }
        setSelectAll(true);
    }

    @Override
    public void setSelectAll(boolean refresh) {
        long size = 0;
        boolean allSel = true;
        boolean anySel = false;
        for (ListItem item : items) {
            if (item instanceof PhotoBucketItem) {
                PhotoBucketItem bucketItem = (PhotoBucketItem) item;
                if (bucketItem.isSelected()) {
                    size += bucketItem.getBucket().mFileSize;
                    anySel = true;
                } else {
                    allSel = false;
                }
            }
        }
        totalSize = size;
        // With refresh true, the view's finishClean runs before the button and box are updated;
        // refresh and setSelectedItem pass false.
        if (refresh) {
            view.finishClean();
        }
        view.updateCleanButton(anySel, totalSize);
        view.setSelectAll(allSel);
    }

    @Override
    public void setSelectedItem(PhotoBucketItem item) {
        setSelectAll(false);
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }
}
