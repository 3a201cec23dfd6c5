/*
 * Keeps photo scan state in static fields: the two scan result lists, a scanning flag, and lists
 * of files picked for cleaning. startScan launches a PhotoScanTask only while both result lists
 * are null, so clearResults must run before a rescan. stopScan halts the space manager's
 * similar-photo categorising and photo scan while scanning is set. buildCard merges the sizes of
 * all scanned photos and all similar-bucket entries into one card, and the two report methods send
 * the picked files to DeleteFilesTask and then drop their lists.
 */
package app.smart.card;

import android.content.Context;
import android.support.v4.app.Fragment;

import app.clean.fragment.PhotosFragment;
import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.smart.service.CardMaker;
import com.ixlalor.smart.service.PhotoScanTask;
import com.ixlalor.smart.ui.activity.CardDetailActivity;
import com.ixlalor.smart.ui.util.DeleteFilesTask;
import com.ixlalor.smart.ui.util.HighlightFormatter;
import com.ixlalor.smart.widget.SimpleListItemCardView;

import java.util.List;

import tmsdk.fg.module.spacemanager.PhotoScanResult;
import tmsdk.fg.module.spacemanager.PhotoSimilarResult;
import tmsdk.fg.module.spacemanager.SpaceManager;

public class PhotoCard extends BaseCard<SimpleListItemCardView.SimpleListItemViewHolder> {

    public static boolean enabled = true;
    public static List<PhotoSimilarResult> similarResults;
    public static List<PhotoScanResult.PhotoItem> photoItems;
    public static boolean scanning;
    public static List<FileItem> photoCleanItems;
    public static long cachedSize;
    public static List<FileItem> similarCleanItems;

    /**
     * Nulls the list after submitting it, so a second call submits nothing; an empty list is left
     * untouched and nothing is submitted.
     */
    public static void reportSimilarItems(Context app) {
        if (similarCleanItems != null && !similarCleanItems.isEmpty()) {
            new DeleteFilesTask(app, 109, similarCleanItems).executeOnExecutor(FilemanagerApplication.defaultExecutor);
            similarCleanItems = null;
        }
    }

    public static void reportPhotoItems(Context app) {
        if (photoCleanItems != null && !photoCleanItems.isEmpty()) {
            new DeleteFilesTask(app, 108, photoCleanItems).executeOnExecutor(FilemanagerApplication.defaultExecutor);
            photoCleanItems = null;
        }
    }

    /**
     * Acts only while scanning is true, and stops both the categorising and the scan regardless of
     * which one is running.
     */
    public static void stopScan() {
        if (scanning) {
            SpaceManager spaceManager = CardMaker.getSpaceManager();
            spaceManager.stopPhotoSimilarCategorise();
            spaceManager.stopPhotoScan();
        }
    }

    /**
     * Either result list alone is enough to create the card, and the size adds up across both. For
     * example, photo items of 2 MB and 1 MB plus one similar-bucket entry of 4 MB give 7 MB.
     * Returns null when both lists are null or empty.
     */
    public static PhotoCard buildCard() {
        long size = 0;
        PhotoCard result = null;

        if (photoItems != null && !photoItems.isEmpty()) {
            result = new PhotoCard();
            for (PhotoScanResult.PhotoItem photoItem : photoItems) {
                size += photoItem.mSize;
            }
        }

        if (similarResults != null && !similarResults.isEmpty()) {
            if (result == null) {
                result = new PhotoCard();
            }

            for (PhotoSimilarResult psr : similarResults) {
                for (PhotoSimilarResult.PhotoSimilarBucketItem psbi : psr.mItemList) {
                    size += psbi.mFileSize;
                }
            }
        }

        if (result != null) {
            result.setSize(size);
        }

        return result;
    }

    /**
     * Leaves the clean lists and the scanning flag as they are; nulling both result lists is what
     * lets startScan run again.
     */
    public static void clearResults() {
        similarResults = null;
        photoItems = null;
    }

    public static void startScan() {
        // A non-null list, even an empty one, counts as an existing result and blocks a new scan.
        if (similarResults == null && photoItems == null) {
            new PhotoScanTask().executeOnExecutor(FilemanagerApplication.defaultExecutor);
        }
    }

    @Override
    public String getDescription(Context context) {
        return context.getString(R.string.smart_card_description_photo);
    }

    @Override
    public void bindViewHolder(SimpleListItemCardView.SimpleListItemViewHolder target) {
        super.bindViewHolder(target);
        SimpleListItemCardView cardView = target.cardView;
        Context context = cardView.getContext();

        // title
        cardView.setTitle(this.getTitle(context));
        // info
        cardView.setInfo(this.getInfo(context));
        // desc
        cardView.setDescription(this.getDescription(context));
        cardView.setIcon(context.getDrawable(R.drawable.smart_avatar_mini_photo_collection));

        CardDetailActivity.start(context, cardView, this);
    }

    @Override
    public CardLayout getStyle() {
        return CardType.LIST_ITEM;
    }

    public CharSequence getInfo(Context context) {
        String size = FileOperations.formatSize(context, this.getSize());
        String desc = context.getString(R.string.smart_card_info_junk_files, size);

        return new HighlightFormatter(-1376216).highlight(size, desc);
    }

    @Override
    public int getCardId() {
        // With ids 0, 1, 3, 7, 8 and 10 among the cards shown, compareTo places this card third.
        return 3;
    }

    public String getTitle(Context context) {
        return context.getString(R.string.smart_card_title_photo);
    }

    @Override
    public Fragment getDetailFragment() {
        return PhotosFragment.newInstance(this);
    }
}
